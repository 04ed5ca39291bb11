/*
 * Stand-in for the phone's media system (javax.microedition.media), for the tests and the start:
 * MicroEmulator's own cannot play AMR and does not answer the game's volume control. No sound is
 * made; each player prints a line when its clip starts, stops or ends.
 */
package javax.microedition.media;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class Manager {
    /**
     * A null type fails here; the real Manager tries to detect it.
     */
    public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for(int n; (n = stream.read(buffer)) > 0; ) {
            data.write(buffer, 0, n);
        }
        return new ClipPlayer(type, ClipPlayer.length(type, data.toByteArray()));
    }
}
