import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * The game screen: intro, menu and the board. Everything happens in keyPressed and paint, so
 * run() only loads the assets and returns.
 */
public class PuzzleCanvas extends Canvas implements PlayerListener {
    // screen and board geometry; buildBackground sets the cell and grid sizes
    public static int screenWidth;
    public static int screenHeight;
    public static int cellWidth;
    public static int cellHeight;
    public static byte gridRows;
    public static byte gridCols;
    public static byte lastRow;
    public static byte lastCol;

    // the game in progress, saved by GameAssets.saveSettings
    public static byte gameMode = 0;
    public static byte level = 0;
    public static byte points = 0;          // size of the last group removed
    public static byte cursorRow = 0;
    public static byte cursorCol = 0;
    public static byte shuffleCount = 0;    // re-deals left before the game is over
    public static int score = 0;
    public static boolean soundEnabled = true;
    public static boolean startup = true;   // true while no game is in progress
    public static boolean paused = false;
    /**
     * Indexed column first: grid[col][row], with row 0 at the top.
     */
    public static byte[][] grid;            // [col][row] colour, -1 for an empty cell
    public static short[][] items;          // [panel row][11]
    public static short[][] spriteGrid;     // [panel row]: x, y and kind (-1 for an empty row)

    public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static Random random = new Random();

    // screens
    private static final byte INTRO = 0;
    private static final byte MENU = 1;
    private static final byte PLAY = 2;
    private static final byte LEVEL_DONE = 3;
    private static final byte GAME_OVER = 4;
    private static final byte NAME = 5;
    private static final byte SCORES = 6;

    // ids of /textResources.dat
    private static final byte T_CONTINUE = 0;
    private static final byte T_NEW_GAME = 1;
    private static final byte T_MODE = 2;
    private static final byte T_EXIT = 3;
    private static final byte T_LEVEL = 4;
    private static final byte T_SCORE = 5;
    private static final byte T_LEVEL_DONE = 6;
    private static final byte T_GAME_OVER = 7;
    private static final byte T_PAUSED = 8;
    private static final byte T_SCORES = 9;
    private static final byte T_RESET = 10;
    private static final byte T_NAME = 11;
    private static final byte T_SOUND = 12;
    private static final byte T_MUSIC = 13;
    private static final byte T_EFFECTS = 14;
    private static final byte T_ON = 15;
    private static final byte T_OFF = 16;

    private static final byte[] MENU_ITEMS = {T_CONTINUE, T_NEW_GAME, T_MODE, T_SCORES, T_RESET, T_SOUND, T_MUSIC, T_EFFECTS, T_EXIT};
    private static final byte SCORE_ROWS = 5;

    private final Game midlet;
    private byte screen = INTRO;
    private byte menuIndex = 0;
    private Image background;
    private byte[] name;                    // letters of GameAssets.alphabet, 0 a blank
    private byte nameCursor;
    private byte markedRow;                 // the new row of the table shown, or -1

    public PuzzleCanvas(Game game) {
        midlet = game;
        setFullScreenMode(true);
        screenWidth = getWidth();
        screenHeight = getHeight();
    }

    /**
     * Loads everything the screens draw. The background is built before the saved game is read,
     * so rowCount is known when loadSettings sizes items.
     */
    public void run() throws Exception {
        // The images and sprites are loaded before buildBackground, because it builds from them.
        GameAssets.loadImages();
        GameAssets.loadSprites();
        background = GameAssets.buildBackground(gameMode);
        GameAssets.initScores("gamescores", SCORE_ROWS);
        GameAssets.loadSounds(this);
        GameAssets.loadSettings(this);
        music();
        repaint();
    }

    /**
     * Sets up the board of a level: the mode's background, an empty panel that gets 3 + level
     * colours (6 at most), and every cell dealt from them. The score is kept.
     */
    public void startLevel(byte mode, byte level) throws IOException {
        gameMode = mode;
        PuzzleCanvas.level = level;
        background = GameAssets.buildBackground(mode);
        // The board is built after buildBackground, because that call sets gridCols and gridRows
        // for the mode.
        grid = new byte[gridCols][gridRows];
        items = new short[GameAssets.rowCount][11];
        initAllSprites();
        // Level 0 gets colours 0 to 2 and level 3 or higher gets all six. A colour finds no place
        // when the panel has fewer rows.
        for(byte kind = 0; kind < 3 + level && kind < 6; ++kind) {
            placeSprite(kind);
        }

        // The panel must be filled first. deal draws from its colours, and random.nextInt(0)
        // throws on an empty panel.
        deal(true);
        cursorRow = 0;
        cursorCol = 0;
        shuffleCount = 3;
        points = 0;
        // Clearing startup brings Continue back into the menu.
        startup = false;
        paused = false;
    }

    /**
     * One panel row per GameAssets.rowCount, each at its place in the panel and empty.
     */
    public void initAllSprites() {
        // Each row holds x, y and kind. A kind of -1 leaves the row empty and undrawn.
        spriteGrid = new short[GameAssets.rowCount][3];
        for(int row = 0; row < spriteGrid.length; ++row) {
            spriteGrid[row][0] = GameAssets.panelX;
            // Rows stack down from panelY, one rowHeight apart. With panelY 40 and rowHeight 20,
            // row 2 sits at y 80.
            spriteGrid[row][1] = (short)(GameAssets.panelY + row * GameAssets.rowHeight);
            spriteGrid[row][2] = -1;
        }
    }

    /**
     * Puts a colour into the first empty panel row.
     */
    public void placeSprite(byte kind) {
        // Filled rows stay contiguous from row 0, which deal relies on. A full panel drops the
        // kind.
        for(int row = 0; row < spriteGrid.length; ++row) {
            if(spriteGrid[row][2] == -1) {
                spriteGrid[row][2] = kind;
                return;
            }
        }
    }

    /**
     * Only the music tracks have the canvas as listener: when one ends, another plays.
     */
    public void playerUpdate(Player player, String event, Object eventData) {
        if(soundEnabled && event.equals(END_OF_MEDIA)) {
            GameAssets.playSound(20);
        }
    }

    // Starts the music, or stops what plays while sound or music is off.
    private static void music() {
        if(soundEnabled && GameAssets.musicOn) {
            GameAssets.playSound(20);
        } else {
            GameAssets.stopSounds();
        }
    }

    private static void sound(int track) {
        if(soundEnabled) {
            GameAssets.playSound(track);
        }
    }

    /**
     * Game.pauseApp calls it, and so does the phone whenever the canvas is hidden: a game in play
     * pauses and the sounds stop.
     */
    public void hideNotify() {
        // Other screens are left as they are; only a game in play gets the pause overlay.
        if(screen == PLAY) {
            paused = true;
            GameAssets.stopSounds();
        }
    }

    protected void keyPressed(int keyCode) {
        int action = getGameAction(keyCode);
        // Star and pound change the volume on every screen, and the key still goes on to the
        // screen below.
        if(keyCode == KEY_STAR || keyCode == KEY_POUND) {
            GameAssets.adjustVolume(keyCode == KEY_STAR ? -10 : 10);
        }
        // An exception, such as an IOException from startLevel, drops the key, and the screen is
        // still repainted.
        try {
            switch(screen) {
                case INTRO:
                case SCORES:
                    openMenu();
                    break;
                case GAME_OVER:
                    // A score that makes the table gets a name first.
                    markedRow = (byte)GameAssets.findRank(score, gameMode);
                    screen = markedRow < 0 ? SCORES : NAME;
                    // A fresh name is eight blanks, and an all-blank name is refused.
                    name = new byte[8];
                    nameCursor = 0;
                    break;
                case NAME:
                    nameKey(action);
                    break;
                case MENU:
                    menuKey(action);
                    break;
                case PLAY:
                    playKey(keyCode, action);
                    break;
                case LEVEL_DONE:
                    // Any key starts the next level. startLevel keeps the score.
                    startLevel(gameMode, (byte)(level + 1));
                    screen = PLAY;
                    break;
            }
        } catch (Exception e) {
            // ignore
        }
        repaint();
    }

    private void openMenu() {
        screen = MENU;
        menuIndex = menuFirst();
    }

    // Continue is offered only while a game is in progress.
    private byte menuFirst() {
        // Returns the index of the first entry shown in MENU_ITEMS. menuIndex never goes below it.
        return (byte)(startup ? 1 : 0);
    }

    private void menuKey(int action) throws IOException {
        if(action == UP && menuIndex > menuFirst()) {
            --menuIndex;
        } else if(action == DOWN && menuIndex < MENU_ITEMS.length - 1) {
            ++menuIndex;
        } else if(action == FIRE) {
            switch(MENU_ITEMS[menuIndex]) {
                case T_CONTINUE:
                    // A game saved at "Level complete" comes back with its board cleared.
                    screen = isEmpty() ? LEVEL_DONE : PLAY;
                    break;
                case T_NEW_GAME:
                    // The score is reset only here; levels carry it on.
                    score = 0;
                    startLevel(gameMode, (byte)0);
                    screen = PLAY;
                    break;
                case T_MODE:
                    // The next New game plays the next mode; a game in progress ends.
                    gameMode = (byte)((gameMode + 1) % 5);
                    startup = true;
                    break;
                case T_SCORES:
                    markedRow = -1;
                    screen = SCORES;
                    break;
                case T_RESET:
                    GameAssets.deleteStore();
                    GameAssets.loadScores();
                    break;
                case T_SOUND:
                    soundEnabled = !soundEnabled;
                    music();
                    break;
                case T_MUSIC:
                    GameAssets.musicOn = !GameAssets.musicOn;
                    music();
                    break;
                case T_EFFECTS:
                    GameAssets.sfxOn = !GameAssets.sfxOn;
                    break;
                case T_EXIT:
                    midlet.quit();
                    break;
            }
        }
    }

    /**
     * Up and down change the letter under the name cursor, left and right move it, and fire takes
     * the name with its blanks dropped, unless nothing is left of it.
     */
    private void nameKey(int action) {
        int letters = GameAssets.alphabet.length;
        if(action == UP || action == DOWN) {
            // Down adds letters - 1 rather than subtracting 1, which keeps the remainder from
            // going negative. With 27 letters, Down on 0 gives 26.
            name[nameCursor] = (byte)((name[nameCursor] + (action == UP ? 1 : letters - 1)) % letters);
        } else if(action == LEFT && nameCursor > 0) {
            --nameCursor;
        } else if(action == RIGHT && nameCursor < name.length - 1) {
            ++nameCursor;
        } else if(action == FIRE) {
            String typed = typedName(false);
            // An empty name keeps the NAME screen up.
            if(typed.length() > 0) {
                markedRow = GameAssets.addScore(score, typed, gameMode);
                screen = SCORES;
            }
        }
    }

    // The name without its blanks, or as shown, with the letter under the cursor in brackets.
    private String typedName(boolean shown) {
        StringBuffer out = new StringBuffer();
        for(int i = 0; i < name.length; ++i) {
            if(shown && i == nameCursor) {
                out.append('[').append(GameAssets.alphabet[name[i]]).append(']');
            } else if(shown || name[i] != 0) {
                out.append(GameAssets.alphabet[name[i]]);
            }
        }
        return out.toString();
    }

    private void playKey(int keyCode, int action) {
        if(paused) {
            // Only fire plays on.
            paused = action != FIRE;
        } else if(keyCode == KEY_NUM0 || keyCode == -6 || keyCode == -7) {
            openMenu();
        } else if(action == FIRE) {
            fire();
        } else if(action == UP && cursorRow > 0) {
            --cursorRow;
            sound(14);
        } else if(action == DOWN && cursorRow < lastRow) {
            ++cursorRow;
            sound(14);
        } else if(action == LEFT && cursorCol > 0) {
            --cursorCol;
            sound(14);
        } else if(action == RIGHT && cursorCol < lastCol) {
            ++cursorCol;
            sound(14);
        }
    }

    /**
     * Removes the cursor cell's group when it has two or more cells and scores its size squared.
     * With no group of two left, an empty board completes the level; else the cells left are
     * dealt new colours while re-deals remain, and the game is over when none do.
     */
    private void fire() {
        byte colour = grid[cursorCol][cursorRow];
        if(colour < 0) {
            return;
        }

        // removeGroup empties even a lone cell, so a group of one is put back.
        int size = removeGroup(cursorCol, cursorRow, colour);
        if(size < 2) {
            grid[cursorCol][cursorRow] = colour;
            return;
        }

        points = (byte)size;
        // A group scores its size squared: 2 cells give 4 and 5 cells give 25.
        score += size * size;
        sound(4);
        // The cells fall before the checks, which only hold on a settled board.
        dropCells();
        // A re-deal can leave no group again, so the loop repeats and spends a re-deal each time
        // until a group appears or none are left.
        while(!hasGroup()) {
            if(isEmpty()) {
                screen = LEVEL_DONE;
                sound(13);
                return;
            }
            if(shuffleCount == 0) {
                // The game is over, so Continue is hidden.
                startup = true;
                screen = GAME_OVER;
                sound(12);
                return;
            }
            --shuffleCount;
            deal(false);
            sound(11);
        }
    }

    // Empties the cells of the colour joined side by side to (col, row) and counts them.
    private static int removeGroup(int col, int row, byte colour) {
        // Outside the board or another colour ends the search. Empty cells hold -1, which never
        // equals a colour of 0 or more.
        if(col < 0 || row < 0 || col > lastCol || row > lastRow || grid[col][row] != colour) {
            return 0;
        }

        // The cell is emptied before its neighbours are visited, so no cell is counted twice.
        // Recursion goes as deep as the group is big.
        grid[col][row] = -1;
        return 1 + removeGroup(col - 1, row, colour) + removeGroup(col + 1, row, colour)
                + removeGroup(col, row - 1, colour) + removeGroup(col, row + 1, colour);
    }

    // The cells of each column fall to its bottom.
    private static void dropCells() {
        for(int col = 0; col < gridCols; ++col) {
            // to is the lowest free row of the column. Cells keep their order: with lastRow 3 and
            // A at row 0 and B at row 2, B lands on row 3 and A on row 2.
            int to = lastRow;
            for(int row = lastRow; row >= 0; --row) {
                byte colour = grid[col][row];
                if(colour >= 0) {
                    // The cell is cleared before the write, so a cell that stays where it is (row
                    // == to) keeps its colour.
                    grid[col][row] = -1;
                    grid[col][to--] = colour;
                }
            }
        }
    }

    /**
     * Checking only the right and lower neighbours is enough, because every adjacent pair is seen
     * from its left or upper cell.
     */
    private static boolean hasGroup() {
        for(int col = 0; col < gridCols; ++col) {
            for(int row = 0; row < gridRows; ++row) {
                byte colour = grid[col][row];
                if(colour >= 0 && (col < lastCol && grid[col + 1][row] == colour
                        || row < lastRow && grid[col][row + 1] == colour)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Only the bottom row is checked. After dropCells, any column with a cell has one there.
     */
    private static boolean isEmpty() {
        for(int col = 0; col < gridCols; ++col) {
            if(grid[col][lastRow] >= 0) {
                return false;
            }
        }
        return true;
    }

    // Deals the panel's colours to every cell, or with all false to the cells left.
    private static void deal(boolean all) {
        int colours = 0;
        // Counts the filled panel rows from the top. Filled rows are contiguous, and with none the
        // nextInt below throws.
        while(colours < spriteGrid.length && spriteGrid[colours][2] >= 0) {
            ++colours;
        }

        for(int col = 0; col < gridCols; ++col) {
            for(int row = 0; row < gridRows; ++row) {
                // With all false, empty cells stay empty, so the shape of the board is kept.
                if(all || grid[col][row] >= 0) {
                    grid[col][row] = (byte)spriteGrid[random.nextInt(colours)][2];
                }
            }
        }
    }

    protected void paint(Graphics g) {
        g.setFont(font);
        if(screen == INTRO) {
            g.drawImage(GameAssets.images[14], 0, 0, Graphics.LEFT | Graphics.TOP);
            return;
        }

        if(screen == MENU) {
            g.drawImage(GameAssets.images[13], 0, 0, Graphics.LEFT | Graphics.TOP);
            // Continue is left out while startup is set, so the highlight is shifted by the same
            // menuFirst.
            String[] lines = new String[MENU_ITEMS.length - menuFirst()];
            for(int i = 0; i < lines.length; ++i) {
                lines[i] = menuLabel(MENU_ITEMS[i + menuFirst()]);
            }
            drawBox(g, GameAssets.headerBar, lines, menuIndex - menuFirst());
            return;
        }

        if(screen == NAME) {
            g.drawImage(GameAssets.images[13], 0, 0, Graphics.LEFT | Graphics.TOP);
            drawBox(g, GameAssets.headerBar, new String[]{GameAssets.getText(T_NAME), typedName(true), String.valueOf(score)}, 1);
            return;
        }

        if(screen == SCORES) {
            // The mode's table: its names and scores line by line, under a title.
            g.drawImage(GameAssets.images[13], 0, 0, Graphics.LEFT | Graphics.TOP);
            String names = GameAssets.nameText(gameMode);
            String scores = GameAssets.scoreText(gameMode);
            // nameText and scoreText must each hold at least SCORE_ROWS lines ending in '\n'.
            // Otherwise indexOf gives -1 and substring throws.
            String[] lines = new String[SCORE_ROWS + 1];
            lines[0] = GameAssets.getText(T_SCORES) + " " + (gameMode + 1);
            for(int row = 0, n = 0, s = 0; row < SCORE_ROWS; ++row) {
                int nameEnd = names.indexOf('\n', n);
                int scoreEnd = scores.indexOf('\n', s);
                lines[row + 1] = names.substring(n, nameEnd) + "  " + scores.substring(s, scoreEnd);
                n = nameEnd + 1;
                s = scoreEnd + 1;
            }
            drawBox(g, GameAssets.headerBar, lines, markedRow < 0 ? -1 : markedRow + 1);
            return;
        }

        g.drawImage(background, 0, 0, Graphics.LEFT | Graphics.TOP);
        // The side bar is tiled down the board's height, one image height at a time.
        for(int y = GameAssets.topMargin; y < GameAssets.topMargin + GameAssets.boardHeight; y += GameAssets.sideBar.getHeight()) {
            g.drawImage(GameAssets.sideBar, 0, y, Graphics.LEFT | Graphics.TOP);
        }

        for(int col = 0; col < gridCols; ++col) {
            for(int row = 0; row < gridRows; ++row) {
                if(grid[col][row] >= 0) {
                    GameAssets.drawSprite(g, GameAssets.images[grid[col][row]], (byte)25, (byte)0,
                            GameAssets.leftMargin + col * cellWidth, GameAssets.topMargin + row * cellHeight, Graphics.LEFT | Graphics.TOP);
                }
            }
        }

        GameAssets.drawSprite(g, GameAssets.cursorImage, (byte)19, (byte)0,
                GameAssets.leftMargin + cursorCol * cellWidth, GameAssets.topMargin + cursorRow * cellHeight, Graphics.LEFT | Graphics.TOP);
        for(int row = 0; row < spriteGrid.length; ++row) {
            if(spriteGrid[row][2] >= 0) {
                g.drawImage(GameAssets.symbols[spriteGrid[row][2]], spriteGrid[row][0], spriteGrid[row][1], Graphics.LEFT | Graphics.TOP);
            }
        }

        g.setColor(0xFFFFFF);
        g.drawString(GameAssets.getText(T_LEVEL) + " " + (level + 1), GameAssets.panelTextX, GameAssets.panelTextY, Graphics.LEFT | Graphics.TOP);
        g.drawString(GameAssets.getText(T_SCORE), GameAssets.panelTextX, GameAssets.panelTextY + font.getHeight(), Graphics.LEFT | Graphics.TOP);
        g.drawString(String.valueOf(score), GameAssets.panelTextX, GameAssets.panelTextY + 2 * font.getHeight(), Graphics.LEFT | Graphics.TOP);
        if(paused) {
            g.drawImage(GameAssets.overlayImage, GameAssets.leftMargin, GameAssets.topMargin, Graphics.LEFT | Graphics.TOP);
            drawBox(g, GameAssets.footerBar, new String[]{GameAssets.getText(T_PAUSED)}, -1);
        } else if(screen == LEVEL_DONE) {
            drawBox(g, GameAssets.footerBar, new String[]{GameAssets.getText(T_LEVEL_DONE)}, -1);
        } else if(screen == GAME_OVER) {
            drawBox(g, GameAssets.footerBar, new String[]{GameAssets.getText(T_GAME_OVER)}, -1);
        }
    }

    private String menuLabel(byte item) {
        if(item == T_MODE) {
            return GameAssets.getText(item) + " " + (gameMode + 1);
        }
        // Sound, Music and Effects have the highest ids of the menu items. T_ON and T_OFF are
        // never menu items.
        if(item >= T_SOUND) {
            boolean on = item == T_SOUND ? soundEnabled : item == T_MUSIC ? GameAssets.musicOn : GameAssets.sfxOn;
            return GameAssets.getText(item) + " " + GameAssets.getText(on ? T_ON : T_OFF);
        }
        return GameAssets.getText(item);
    }

    /**
     * Draws a framed box in the middle of the screen with its lines centred, the marked one in
     * yellow; lines beyond the box scroll so the marked one shows.
     */
    private static void drawBox(Graphics g, Image box, String[] lines, int marked) {
        int x = (screenWidth - box.getWidth()) / 2;
        int y = (screenHeight - box.getHeight()) / 2;
        g.drawImage(box, x, y, Graphics.LEFT | Graphics.TOP);
        // 4 pixels of frame are kept out. A 60-pixel box with a 14-pixel font shows 4 lines.
        int visible = (box.getHeight() - 4) / font.getHeight();
        int first = Math.max(0, marked - visible + 1);
        for(int i = first; i < lines.length && i < first + visible; ++i) {
            g.setColor(i == marked ? 0xFFFF00 : 0xFFFFFF);
            g.drawString(lines[i], screenWidth / 2, y + 3 + (i - first) * font.getHeight(), Graphics.HCENTER | Graphics.TOP);
        }
    }
}
