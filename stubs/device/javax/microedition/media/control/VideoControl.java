/*
 * Stand-in for the JSR-135 (MMAPI) VideoControl API, which MicroEmulator lacks: only the members
 * that PicoScoop calls. Compiled beside the MIDlet and never put in its jar.
 */
package javax.microedition.media.control;

import javax.microedition.media.MediaException;

public interface VideoControl extends GUIControl
{
    public void setDisplayFullScreen(boolean fullScreenMode) throws MediaException;
} // VideoControl
