/* Stand-in for the phone's media system: see javax.microedition.media.Manager. */
package javax.microedition.media.control;

import javax.microedition.media.Control;

/**
 * The real interface also has setMute and isMute.
 */
public interface VolumeControl extends Control {
    int setLevel(int level);

    int getLevel();
}
