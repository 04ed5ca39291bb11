/*
 * Checks GameAssets' sound handling against the stub media players: music starts at launch and
 * moves on when a track ends, menu switches silence music and effects, a later effect cuts an
 * earlier one but not the reverse, and stopSounds fades a clip out before restoring its level.
 * Private GameAssets methods are reached by reflection through call.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

import org.junit.Test;

public class SoundTest {
    @Test
    public void musicPlaysAtStartAndAnotherTrackFollowsItsEnd() throws Exception {
        Phone phone = Phone.start();
        Player[] players = (Player[])phone.get("GameAssets", "players");
        int first = (Integer)phone.get("GameAssets", "currentTrack");
        // Players 0 to 3 hold the music tracks in this test; the effects used below sit at 4, 11
        // and 12.
        assertTrue(first >= 0 && first < 4);
        assertEquals(Player.STARTED, players[first].getState());
        // the placeholder tracks last 3 s
        Thread.sleep(3500);
        int next = (Integer)phone.get("GameAssets", "currentTrack");
        assertTrue(next < 4);
        assertEquals(Player.STARTED, players[next].getState());
    }

    @Test
    public void effectsKeepTheirPrioritiesTheMenuGatesThemAndStopFades() throws Exception {
        Phone phone = Phone.start();
        final Player[] players = (Player[])phone.get("GameAssets", "players");
        // Music off stops the music and keeps it off
        phone.press(Canvas.FIRE, 1);
        phone.press(Canvas.DOWN, 5);
        phone.press(Canvas.FIRE, 1);
        play(phone, 20);
        for(int track = 0; track < 4; ++track) {
            assertEquals(Player.PREFETCHED, players[track].getState());
        }

        // a break plays in a new game; the lose effect cuts it, and it can't cut that one
        phone.press(Canvas.UP, 5);
        phone.press(Canvas.FIRE, 1);
        byte[][] grid = phone.stripes();
        int last = grid[0].length - 1;
        // The last two cells of column 0 set to 5, with the cursor on that row, make the next FIRE
        // start the break effect on player 4.
        grid[0][last - 1] = 5;
        grid[0][last] = 5;
        phone.set("PuzzleCanvas", "cursorRow", (byte)last);
        phone.press(Canvas.FIRE, 1);
        assertEquals(Player.STARTED, players[4].getState());
        play(phone, 12);
        assertEquals(Player.PREFETCHED, players[4].getState());
        play(phone, 4);
        assertEquals(Player.PREFETCHED, players[4].getState());
        assertEquals(Player.STARTED, players[12].getState());

        // stopSounds fades the clip to 0, stops it and puts back its table level
        final VolumeControl volume = (VolumeControl)players[12].getControl("VolumeControl");
        // In the stub the listener runs inside stop on the caller's thread, so levelAtStop holds
        // the volume at the moment the stop event fires, before stopSounds puts the level back.
        final int[] levelAtStop = {-1};
        players[12].addPlayerListener(new PlayerListener() {
            public void playerUpdate(Player player, String event, Object data) {
                levelAtStop[0] = volume.getLevel();
            }
        });
        call(phone, "stopSounds");
        assertEquals(0, levelAtStop[0]);
        assertEquals(Player.PREFETCHED, players[12].getState());
        // 80 is the table level of player 12, restored after the fade to 0.
        assertEquals(80, volume.getLevel());

        // Effects off
        phone.key(-6);
        phone.press(Canvas.DOWN, 7);
        phone.press(Canvas.FIRE, 1);
        play(phone, 11);
        assertEquals(Player.PREFETCHED, players[11].getState());
    }

    private static void play(Phone phone, int track) throws Exception {
        call(phone, "playSound", track);
    }

    /**
     * Invokes every declared method with that name as a static method with args, so an overload
     * with other parameters would make invoke throw.
     */
    private static void call(Phone phone, String name, Object... args) throws Exception {
        for(Method method : phone.midlet.getClass().getClassLoader().loadClass("GameAssets").getDeclaredMethods()) {
            if(method.getName().equals(name)) {
                method.setAccessible(true);
                method.invoke(null, args);
            }
        }
    }
}
