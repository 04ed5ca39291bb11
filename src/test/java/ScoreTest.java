/*
 * Drives the game through the Phone helper and reads GameAssets' private score tables by
 * reflection: a qualifying score must pass the name entry screen into its group's table, survive a
 * restart and be cleared by the reset entry, while a low score skips entry and a tie lands above
 * the equal score.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class ScoreTest {
    private static final int[] DEFAULTS = {200, 160, 120, 80, 40};

    @Test
    public void qualifyingScoreTakesTheTypedNameAndStaysUntilReset() throws Exception {
        Phone phone = Phone.start().newGame();
        // 166 is written straight into the canvas; the table checked after the restart holds it as
        // 170, between 200 and 160.
        phone.set("PuzzleCanvas", "score", 166);
        phone.lastGroup((byte)0);
        phone.press(Canvas.FIRE, 1);
        assertEquals(5, phone.screen());
        // "_B_A": blanks are dropped
        phone.press(Canvas.RIGHT, 1);
        phone.press(Canvas.UP, 2);
        phone.press(Canvas.RIGHT, 2);
        phone.press(Canvas.DOWN, 36);
        phone.press(Canvas.FIRE, 1);
        assertEquals(6, phone.screen());
        assertEquals(1, phone.canvasByte("markedRow"));
        phone.press(Canvas.FIRE, 1);
        phone.exit();

        phone = Phone.restart();
        int[][] scores = (int[][])phone.get("GameAssets", "scores");
        assertArrayEquals(new int[]{200, 170, 160, 120, 80}, scores[0]);
        assertEquals("BA", ((String[][])phone.get("GameAssets", "scoreNames"))[0][1]);
        assertArrayEquals(DEFAULTS, scores[1]);

        // Reset scores
        phone.press(Canvas.FIRE, 1);
        phone.press(Canvas.DOWN, 3);
        phone.press(Canvas.FIRE, 1);
        assertArrayEquals(DEFAULTS, ((int[][])phone.get("GameAssets", "scores"))[0]);
    }

    @Test
    public void lowScoreLeavesTheTableAndTiesGoAbove() throws Exception {
        Phone phone = Phone.start().newGame();
        phone.lastGroup((byte)0);
        phone.press(Canvas.FIRE, 1);
        assertEquals(6, phone.screen());
        int[][] scores = (int[][])phone.get("GameAssets", "scores");
        assertArrayEquals(DEFAULTS, scores[0]);

        java.lang.reflect.Method addScore = phone.midlet.getClass().getClassLoader().loadClass("GameAssets")
                .getDeclaredMethod("addScore", int.class, String.class, byte.class);
        addScore.setAccessible(true);
        assertEquals((byte)1, addScore.invoke(null, 160, "TIE", (byte)2));
        // scores was fetched before the call, so addScore changes the table arrays in place; the
        // returned row 1 puts TIE above the old 160.
        assertArrayEquals(new int[]{200, 160, 160, 120, 80}, scores[2]);
        assertArrayEquals(new String[]{"ALPHA", "TIE", "BRAVO", "CHARLIE", "DELTA"}, ((String[][])phone.get("GameAssets", "scoreNames"))[2]);
    }
}
