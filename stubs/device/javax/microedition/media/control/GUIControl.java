/*
 * Stand-in for the JSR-135 (MMAPI) GUIControl API, which MicroEmulator lacks: only the members
 * that PicoScoop calls. Compiled beside the MIDlet and never put in its jar.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;

public interface GUIControl extends Control
{
    /** Display mode in which initDisplayMode() returns an LCDUI Item. */
    public static final int USE_GUI_PRIMITIVE = 0;

    public Object initDisplayMode(int mode, Object arg);
} // GUIControl
