/* Stand-in for the phone's media system: see Manager. */
package javax.microedition.media;

public interface Control {
}
