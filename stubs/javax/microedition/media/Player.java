/* Stand-in for the phone's media system: see Manager. */
package javax.microedition.media;

/**
 * Unlike the real Player, there is no CLOSED state, close, deallocate or removePlayerListener.
 */
public interface Player extends Controllable {
    int UNREALIZED = 100;
    int REALIZED = 200;
    int PREFETCHED = 300;
    int STARTED = 400;

    void realize() throws MediaException;

    void prefetch() throws MediaException;

    void start() throws MediaException;

    void stop() throws MediaException;

    int getState();

    void setLoopCount(int count);

    void addPlayerListener(PlayerListener listener);
}
