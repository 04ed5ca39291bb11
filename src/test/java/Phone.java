import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the game in MicroEmulator's headless phone from target/classes, as the start does, and
 * reaches the game's statics through the MIDlet's class loader.
 */
final class Phone {
    /**
     * The MIDlet and canvas of the phone started last.
     */
    final MIDlet midlet;
    final Canvas canvas;

    private Phone() throws Exception {
        midlet = MIDletBridge.getCurrentMIDlet();
        // The canvas comes from Game's static field "canvas", not from the display, which may not
        // show it yet.
        canvas = (Canvas)get("Game", "canvas");
        // The phone shows the canvas on its own thread.
        for(int i = 0; i < 100 && Display.getDisplay(midlet).getCurrent() != canvas; ++i) {
            Thread.sleep(20);
        }
    }

    /** Starts the game on empty record stores, on a phone with the options given, such as its size. */
    static Phone start(String... device) throws Exception {
        // Removing MicroEmulator's home folder empties its record stores, and with them the saved
        // game and the scores.
        delete(new File(System.getProperty("user.home"), ".microemulator"));
        return restart(device);
    }

    /** Starts the game again on the record stores the last one left. */
    static Phone restart(String... device) throws Exception {
        if(device.length == 0) {
            device = new String[]{"--device", "org/microemu/device/default/device.xml"};
        }
        // "--rms file" keeps the record stores on disk, so restart finds what the last run saved.
        String[] args = {"--quiet", "--rms", "file", "--appclasspath", "target/classes", "Game"};
        String[] all = new String[device.length + args.length];
        System.arraycopy(device, 0, all, 0, device.length);
        System.arraycopy(args, 0, all, device.length, args.length);
        Headless.main(all);
        return new Phone();
    }

    private static void delete(File file) {
        File[] files = file.listFiles();
        for(int i = 0; files != null && i < files.length; ++i) {
            delete(files[i]);
        }
        file.delete();
    }

    Object get(String className, String name) throws Exception {
        return field(className, name).get(null);
    }

    void set(String className, String name, Object value) throws Exception {
        field(className, name).set(null, value);
    }

    private Field field(String className, String name) throws Exception {
        // The game's classes are loaded by the MIDlet's class loader. The same name loaded by the
        // test's own loader would be another class with separate statics.
        Field field = midlet.getClass().getClassLoader().loadClass(className).getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** The canvas's screen: 0 intro, 1 menu, 2 play, 3 level complete, 4 game over, 5 name, 6 table. */
    int screen() throws Exception {
        return canvasByte("screen");
    }

    byte canvasByte(String name) throws Exception {
        Field field = canvas.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.getByte(canvas);
    }

    /** Presses the key of a game action, such as Canvas.FIRE. */
    void press(int gameAction, int times) throws Exception {
        for(int i = 0; i < times; ++i) {
            key(canvas.getKeyCode(gameAction));
        }
    }

    void key(int keyCode) throws Exception {
        // keyPressed is protected, so it is called by reflection on the test's thread and runs
        // before the next line.
        Method method = Canvas.class.getDeclaredMethod("keyPressed", int.class);
        method.setAccessible(true);
        method.invoke(canvas, keyCode);
    }

    /** Fills the board with three colours so that no two neighbours match. */
    byte[][] stripes() throws Exception {
        byte[][] grid = (byte[][])get("PuzzleCanvas", "grid");
        for(int col = 0; col < grid.length; ++col) {
            for(int row = 0; row < grid[col].length; ++row) {
                // Neighbours across or down differ by 1 in (col + row), so their colours mod 3
                // never match.
                grid[col][row] = (byte)((col + row) % 3);
            }
        }
        return grid;
    }

    /** From the menu: its last entry, Exit. */
    void exit() throws Exception {
        // 20 is more than the nine entries, and DOWN stops at the last.
        press(Canvas.DOWN, 20);
        press(Canvas.FIRE, 1);
    }

    /**
     * Breaks the last group of a board that keeps two cells of other colours at the bottom, and of
     * a panel that keeps only its first colour, with the re-deals given.
     */
    byte[][] lastGroup(byte shuffles) throws Exception {
        byte[][] grid = (byte[][])get("PuzzleCanvas", "grid");
        short[][] panel = (short[][])get("PuzzleCanvas", "spriteGrid");
        // With only row 0 left, a re-deal can give only colour 0.
        for(int row = 1; row < panel.length; ++row) {
            panel[row][2] = -1;
        }
        empty(grid);
        int last = grid[0].length - 1;
        // Two 4s make the only group. The 1 and the 2 next to it are left alone, with no group
        // among them.
        grid[0][last] = 4;
        grid[1][last] = 4;
        grid[2][last] = 1;
        grid[3][last] = 2;
        set("PuzzleCanvas", "shuffleCount", shuffles);
        set("PuzzleCanvas", "cursorCol", (byte)0);
        set("PuzzleCanvas", "cursorRow", (byte)last);
        press(Canvas.FIRE, 1);
        return grid;
    }

    /** Breaks a last pair at the bottom left of an otherwise empty board: Level complete. */
    void completeLevel() throws Exception {
        byte[][] grid = (byte[][])get("PuzzleCanvas", "grid");
        empty(grid);
        int last = grid[0].length - 1;
        // The pair scores 4 and leaves the board empty.
        grid[0][last] = 1;
        grid[1][last] = 1;
        set("PuzzleCanvas", "cursorCol", (byte)0);
        set("PuzzleCanvas", "cursorRow", (byte)last);
        press(Canvas.FIRE, 1);
    }

    static void empty(byte[][] grid) {
        for(int col = 0; col < grid.length; ++col) {
            java.util.Arrays.fill(grid[col], (byte)-1);
        }
    }

    /** Intro, menu, New game: a board of the first level. */
    Phone newGame() throws Exception {
        // The first FIRE leaves the intro. The menu then opens on New game, since no game is in
        // progress.
        press(Canvas.FIRE, 2);
        return this;
    }
}
