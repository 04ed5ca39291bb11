/*
 * Stand-in for a player of the phone's media system: it keeps the state, loop count, listeners and
 * volume of a clip, and in place of a speaker prints a line when the clip starts, stops or ends.
 */
package javax.microedition.media;

import java.io.ByteArrayInputStream;
import java.util.Vector;

import javax.microedition.media.control.VolumeControl;
import javax.sound.midi.MidiSystem;

final class ClipPlayer implements Player, VolumeControl {
    // bytes of an AMR frame's speech data by its frame type; each frame is 20 ms
    private static final int[] AMR_FRAME_BYTES = {12, 13, 15, 17, 19, 20, 26, 31, 5, 0, 0, 0, 0, 0, 0, 0};

    private final String type;
    private final long millis;
    private final Vector listeners = new Vector();
    private int state = UNREALIZED;
    private int loops = 1;
    private int level = 100;
    private int runs;

    ClipPlayer(String type, long millis) {
        this.type = type;
        this.millis = millis;
    }

    static long length(String type, byte[] data) throws MediaException {
        try {
            if(type.equals("audio/midi")) {
                return MidiSystem.getSequence(new ByteArrayInputStream(data)).getMicrosecondLength() / 1000;
            }
            if(type.equals("audio/amr") && new String(data, 0, 6, "ISO-8859-1").equals("#!AMR\n")) {
                long frames = 0;
                for(int i = 6; i < data.length; i += 1 + AMR_FRAME_BYTES[(data[i] >> 3) & 15]) {
                    ++frames;
                }
                return frames * 20;
            }
        } catch (Exception e) {
            throw new MediaException(e.toString());
        }
        throw new MediaException("cannot play " + type);
    }

    public synchronized void realize() {
        if(state == UNREALIZED) {
            state = REALIZED;
        }
    }

    public synchronized void prefetch() {
        if(state < PREFETCHED) {
            state = PREFETCHED;
        }
    }

    /**
     * A real player also sends listeners a STARTED event and makes sound; this stub does neither.
     */
    public void start() {
        final int run;
        synchronized(this) {
            if(state == STARTED) {
                return;
            }
            state = STARTED;
            run = ++runs;
        }
        print("starts");
        if(loops > 0) {
            new Thread() {
                public void run() {
                    try {
                        Thread.sleep(millis * loops);
                    } catch (InterruptedException e) {
                        // ends now
                    }
                    end(run, PlayerListener.END_OF_MEDIA, "ends");
                }
            }.start();
        }
    }

    public void stop() {
        end(runs, PlayerListener.STOPPED, "stops");
    }

    // The clip of that start goes back to prefetched, if it still plays.
    private void end(int run, String event, String word) {
        synchronized(this) {
            if(state != STARTED || run != runs) {
                return;
            }
            state = PREFETCHED;
        }
        print(word);
        for(int i = 0; i < listeners.size(); ++i) {
            ((PlayerListener)listeners.elementAt(i)).playerUpdate(this, event, null);
        }
    }

    private void print(String word) {
        System.out.println("sound: " + type + " clip of " + millis + " ms " + word + ", level " + level);
    }

    public int getState() {
        return state;
    }

    /**
     * Any count is taken here; a real player throws on 0 or while started.
     */
    public void setLoopCount(int count) {
        loops = count;
    }

    public void addPlayerListener(PlayerListener listener) {
        listeners.addElement(listener);
    }

    public Control getControl(String name) {
        return name.equals("VolumeControl") || name.equals("javax.microedition.media.control.VolumeControl") ? this : null;
    }

    public int setLevel(int level) {
        this.level = Math.max(0, Math.min(100, level));
        return this.level;
    }

    public int getLevel() {
        return level;
    }
}
