/* Stand-in for the phone's media system: see Manager. */
package javax.microedition.media;

/**
 * The real class also has a no-argument constructor.
 */
public class MediaException extends Exception {
    public MediaException(String reason) {
        super(reason);
    }
}
