/*
 * Each test plays, leaves the game through Exit or the MIDlet's destroyApp, then restarts on the
 * record stores it left and presses fire twice: once for the intro, once for the menu's first
 * entry. That entry is Continue only when the saved game restored startup as false. Otherwise it
 * is New game, which would reset the level and the score, so the assertions show the game was
 * resumed.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class SaveTest {
    @Test
    public void exitSavesTheGameAndContinueResumesIt() throws Exception {
        Phone phone = Phone.start();
        // intro, then Mode (mode 2) and New game
        phone.press(Canvas.FIRE, 1);
        // The menu starts on New game; Down and fire pick Mode, which moves to mode 1, and Up
        // returns to New game.
        phone.press(Canvas.DOWN, 1);
        phone.press(Canvas.FIRE, 1);
        phone.press(Canvas.UP, 1);
        phone.press(Canvas.FIRE, 1);
        phone.set("PuzzleCanvas", "score", 77);
        phone.set("PuzzleCanvas", "level", (byte)2);
        byte[][] grid = (byte[][])phone.get("PuzzleCanvas", "grid");
        // Key -6 opens the menu from the board, and twenty Downs then stop on its last entry,
        // Exit.
        phone.key(-6);
        phone.exit();

        phone = Phone.restart();
        phone.press(Canvas.FIRE, 2);
        assertEquals(2, phone.screen());
        assertEquals((byte)1, phone.get("PuzzleCanvas", "gameMode"));
        assertEquals((byte)2, phone.get("PuzzleCanvas", "level"));
        assertEquals(77, phone.get("PuzzleCanvas", "score"));
        assertArrayEquals(grid, (byte[][])phone.get("PuzzleCanvas", "grid"));
        // the saved panel of three colours, not the five of a new level 3
        short[][] panel = (short[][])phone.get("PuzzleCanvas", "spriteGrid");
        // Level 2 would get 3 + 2 colours, so an empty fourth row shows the panel was restored
        // rather than rebuilt.
        assertEquals(2, panel[2][2]);
        assertEquals(-1, panel[3][2]);
    }

    @Test
    public void pauseCoversTheBoardAndTheClosedPhoneKeepsCursorAndShuffles() throws Exception {
        Phone phone = Phone.start().newGame();
        phone.press(Canvas.DOWN, 2);
        phone.press(Canvas.RIGHT, 1);
        phone.set("PuzzleCanvas", "shuffleCount", (byte)2);
        phone.midlet.getClass().getMethod("pauseApp").invoke(phone.midlet);
        assertEquals(true, phone.get("PuzzleCanvas", "paused"));
        // While paused, any key but fire only keeps the pause, so the cursor stays in column 1.
        phone.press(Canvas.RIGHT, 1);
        assertEquals((byte)1, phone.get("PuzzleCanvas", "cursorCol"));
        phone.midlet.getClass().getMethod("destroyApp", boolean.class).invoke(phone.midlet, true);

        phone = Phone.restart();
        phone.press(Canvas.FIRE, 2);
        assertEquals(true, phone.get("PuzzleCanvas", "paused"));
        assertEquals((byte)2, phone.get("PuzzleCanvas", "cursorRow"));
        assertEquals((byte)1, phone.get("PuzzleCanvas", "cursorCol"));
        assertEquals((byte)2, phone.get("PuzzleCanvas", "shuffleCount"));
        // Fire only lifts the pause and removes no group, so the score stays 0.
        phone.press(Canvas.FIRE, 1);
        assertEquals(false, phone.get("PuzzleCanvas", "paused"));
        assertEquals(0, phone.get("PuzzleCanvas", "score"));
    }

    @Test
    public void phoneClosedAtLevelCompleteContinuesToTheNextLevel() throws Exception {
        Phone phone = Phone.start().newGame();
        phone.completeLevel();
        phone.midlet.getClass().getMethod("destroyApp", boolean.class).invoke(phone.midlet, true);

        phone = Phone.restart();
        phone.press(Canvas.FIRE, 2);
        // Continue finds the saved board empty and shows Level complete again.
        assertEquals(3, phone.screen());
        phone.press(Canvas.FIRE, 1);
        assertEquals((byte)1, phone.get("PuzzleCanvas", "level"));
        // The next level begins with the 4 points of the broken pair kept.
        assertEquals(4, phone.get("PuzzleCanvas", "score"));
    }
}
