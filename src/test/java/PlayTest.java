/*
 * Each test starts a headless phone on empty record stores through Phone, presses keys on the
 * canvas and reads or sets the game's statics by reflection. Boards are set by hand so that each
 * fire has a known outcome rather than a random one. Together the tests cover group removal with
 * its squared score, falling cells, level complete, re-deals and game over.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class PlayTest {
    @Test
    public void startShowsIntroThenMenu() throws Exception {
        Phone phone = Phone.start();
        assertSame(phone.canvas, Display.getDisplay(phone.midlet).getCurrent());
        assertEquals(0, phone.screen());
        assertEquals(176, phone.get("PuzzleCanvas", "screenWidth"));
        assertEquals("New game", ((String[])phone.get("GameAssets", "texts"))[1]);
        phone.press(Canvas.FIRE, 1);
        assertEquals(1, phone.screen());
        // No game is in progress, so the menu offers New game first, without Continue.
        assertEquals(true, phone.get("PuzzleCanvas", "startup"));
    }

    @Test
    public void wideScreenFrameKeepsItsRightEdge() throws Exception {
        Phone phone = Phone.start("--resizableDevice", "320", "240");
        Image frame = (Image)phone.get("GameAssets", "headerBar");
        int[] edges = new int[2];
        frame.getRGB(edges, 0, 1, 0, frame.getHeight() / 2, 1, 1);
        // One pixel is taken from the middle of the frame's left edge and one from its right edge.
        frame.getRGB(edges, 1, 1, frame.getWidth() - 1, frame.getHeight() / 2, 1, 1);
        assertEquals(edges[0], edges[1]);
    }

    @Test
    public void newGameDealsBoardAndGroupsBreakAndFall() throws Exception {
        Phone phone = Phone.start().newGame();
        assertEquals(2, phone.screen());
        short[][] panel = (short[][])phone.get("PuzzleCanvas", "spriteGrid");
        // Level 0 gets 3 colours, so panel rows 0 to 2 hold kinds 0 to 2 and row 3 stays empty.
        assertEquals(2, panel[2][2]);
        assertEquals(-1, panel[3][2]);
        byte[][] grid = (byte[][])phone.get("PuzzleCanvas", "grid");
        for(int col = 0; col < grid.length; ++col) {
            for(int row = 0; row < grid[col].length; ++row) {
                assertTrue(grid[col][row] >= 0 && grid[col][row] < 3);
            }
        }

        phone.stripes();
        byte[] column = grid[0].clone();
        int last = column.length - 1;
        // Colour 5 matches no striped neighbour, so this bottom pair is the only group.
        grid[0][last - 1] = 5;
        grid[0][last] = 5;
        phone.press(Canvas.DOWN, last - 1);
        phone.press(Canvas.FIRE, 1);
        assertEquals(4, phone.get("PuzzleCanvas", "score"));
        assertEquals((byte)2, phone.get("PuzzleCanvas", "points"));
        byte[] fallen = new byte[column.length];
        // The cells above the pair fall two rows, and the top two cells become empty.
        System.arraycopy(column, 0, fallen, 2, last - 1);
        fallen[0] = -1;
        fallen[1] = -1;
        assertArrayEquals(fallen, grid[0]);
        // Column 0 row r now holds (r - 2) % 3, which equals column 1's (r + 1) % 3, so groups
        // remain and play goes on without a re-deal.
        assertEquals(2, phone.screen());
    }

    @Test
    public void playRules() throws Exception {
        Phone phone = Phone.start().newGame();
        byte[][] grid = phone.stripes();
        int last = grid[0].length - 1;
        phone.set("PuzzleCanvas", "cursorRow", (byte)last);

        // a group of one stays
        phone.press(Canvas.FIRE, 1);
        assertEquals(0, phone.get("PuzzleCanvas", "score"));
        // A lone cell is counted as 1 and put back.
        assertEquals((byte)(last % 3), grid[0][last]);

        // a cleared board completes the level; the next key starts the next one, score kept
        phone.completeLevel();
        assertEquals(3, phone.screen());
        phone.press(Canvas.FIRE, 1);
        assertEquals(2, phone.screen());
        assertEquals((byte)1, phone.get("PuzzleCanvas", "level"));
        assertEquals(4, phone.get("PuzzleCanvas", "score"));
        // Level 1 has 3 + 1 colours, so panel row 3 now holds kind 3.
        assertEquals(3, ((short[][])phone.get("PuzzleCanvas", "spriteGrid"))[3][2]);

        // no group left: the cells left are dealt again from the panel, then the game is over
        grid = phone.lastGroup((byte)1);
        assertEquals(2, phone.screen());
        assertEquals(0, grid[2][last]);
        assertEquals((byte)0, phone.get("PuzzleCanvas", "shuffleCount"));
        grid = phone.lastGroup((byte)0);
        assertEquals(4, phone.screen());
        // With no re-deals left, the cells stay unmatched and the game is over.
        assertEquals(1, grid[2][last]);
        assertEquals(true, phone.get("PuzzleCanvas", "startup"));
    }
}
