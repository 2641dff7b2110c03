package com.weldatec.media;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.GUIControl;
import javax.microedition.media.control.VideoControl;

/**
 * Video for the media player: puts a player's video on its form and offers full screen. Only
 * available on devices that have the MMAPI video control.
 */
public final class ContentEngine
{

    private Command      fullScreenCommand;
    private VideoControl video;

    private ContentEngine()
    {
        this.fullScreenCommand = new Command("Full screen", Command.SCREEN, 5);
        this.video = null;
    } // ContentEngine()

    //----------------------------------------------------------------------------

    /**
     * Returns the engine, or throws ClassNotFoundException where the device has no video control.
     */
    public static ContentEngine getInstance() throws ClassNotFoundException
    {
        Class.forName("javax.microedition.media.control.VideoControl");
        return new ContentEngine();
    } // getInstance()

    //----------------------------------------------------------------------------

    /**
     * Append the player's video item to the player form, with the full screen command.
     */
    public final void showVideo(Player player, Form form)
    {
        this.video = (VideoControl) player.getControl("VideoControl");
        if (this.video != null)
        {
            form.append((Item) this.video.initDisplayMode(GUIControl.USE_GUI_PRIMITIVE, null));
            form.addCommand(this.fullScreenCommand);
        }
    } // showVideo()

    //----------------------------------------------------------------------------

    /**
     * Handle the commands that showVideo() added to the player form.
     */
    public final void handleCommand(Command c)
    {
        if (c == this.fullScreenCommand && this.video != null)
        {
            try
            {
                this.video.setDisplayFullScreen(true);
            }
            catch (MediaException e)
            {
            }
        }
    } // handleCommand()

} // ContentEngine
