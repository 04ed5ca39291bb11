/* Stand-in for the phone's media system: see Manager. */
package javax.microedition.media;

/**
 * A real listener gets more events, such as STARTED and CLOSED.
 */
public interface PlayerListener {
    String END_OF_MEDIA = "endOfMedia";
    String STOPPED = "stopped";

    void playerUpdate(Player player, String event, Object eventData);
}
