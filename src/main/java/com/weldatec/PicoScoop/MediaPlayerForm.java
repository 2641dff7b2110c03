/*
 * Plays a media URL in its own form, logs progress to the parent form, and returns to that form
 * when done. The constructor adds only Back. play() creates, prefetches, realizes and starts the
 * Player, then adds Stop, plus Volume and Mute when a VolumeControl exists. showStatus() builds a
 * progress gauge: an indefinite one while the duration is unknown, or a 0–100 gauge that
 * ProgressTimerTask moves each second using the shared player, step and ended fields.
 * playerUpdate() sets ended when playback stops, and shutdown() closes the player, cancels the
 * timer and shows the parent form.
 */
package com.weldatec.PicoScoop;

import java.util.Timer;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class MediaPlayerForm extends Form implements CommandListener, ItemStateListener, PlayerListener
{

    private Form          parent;
    private Display       display;
    private boolean       active;
    private Command       backCommand;
    private Command       stopCommand;
    private Command       volumeCommand;
    private Command       muteCommand;
    private Command       unmuteCommand;
    private String        url;
    Player                player;
    private VolumeControl volumeControl;
    private Form          volumeForm;
    private Gauge         volumeGauge;
    /**
     * Microseconds of media per gauge percent, set to duration / 100. It stays -1 until a known
     * duration has been read, and while it is -1 showStatus() keeps asking the player.
     */
    long step;
    Gauge                       progress;
    private long                duration;
    private Timer               timer;
    private int                 gaugeIndex;
    /**
     * Set once playback ends or stops; after that ProgressTimerTask no longer moves the gauge.
     */
    boolean               ended;
    private com.weldatec.media.ContentEngine listener;

    public MediaPlayerForm(Display display, String url, Form parent, boolean offline, com.weldatec.media.ContentEngine listener, Command stopCommand)
    {
        super("Northwind Media player");
        // The parent form acts as a log, and this line is written before any player exists.
        parent.append("Starting media player\n");
        this.listener = listener;
        this.url = url;
        this.player = null;
        this.display = display;
        this.parent = parent;
        this.active = true;
        this.step = -1;
        this.progress = null;
        this.timer = null;
        this.gaugeIndex = -1;
        this.ended = false;

        this.volumeCommand = new Command("Volume", Command.SCREEN, 3);
        this.backCommand = new Command("Back", Command.SCREEN, 2);
        this.stopCommand = new Command("Stop", Command.STOP, 2);
        this.muteCommand = new Command("Mute", Command.SCREEN, 4);
        this.unmuteCommand = new Command("Mute off", Command.SCREEN, 4);

        // Stop, Volume and Mute are added only after play() succeeds.
        this.addCommand(this.backCommand);
    }

    //----------------------------------------------------------------------------

    /**
     * Stop player and shutdown, if possible.
     */
    public final void shutdown(boolean success)
    {
        // Goes through the Stop branch, so the player is closed and set to null and Stop is
        // removed before the timer is cancelled.
        commandAction(this.stopCommand, this);
        if (this.timer != null)
        {
            // Cancelling ends the once-per-second ProgressTimerTask runs.
            this.timer.cancel();
            this.timer = null;
        }
        if (!success)
        {
            if (this.active)
            {
                this.parent.append("Unable to play this media URL\n");
            }
        }
        if (this.active)
        {
            this.parent.append("Media player shutdown\n");
        }
        display.setCurrent(this.parent);
    } // shutdown()

    //----------------------------------------------------------------------------

    /**
     * Play  media URL.
     */
    public final boolean play()
    {
        // Any exception while creating, preparing or starting the player makes play() return
        // false, with only Back left on the form.
        boolean success = true;
        try
        {
            player = Manager.createPlayer(this.url);
            player.addPlayerListener(this);
            player.setLoopCount(1);
            // The first showStatus() call reads the duration and sets up the gauge; each later
            // call only relabels it with the current stage.
            showStatus("Fetching");
            player.prefetch();
            showStatus("Buffering");
            player.realize();

            // Invoke a video content API, if a listener is available
            String type = player.getContentType();
            // Only video content goes to the content engine, which receives the player and this
            // form.
            if (type.startsWith("video/"))
            {
                if (this.listener != null)
                {
                    this.listener.showVideo(player, this);
                }
            }
            showStatus("Starting");
            player.start();
            showStatus("Playing");
            // getControl returns null when volume control is not supported, so the volume commands
            // below depend on the result.
            this.volumeControl = (VolumeControl) this.player.getControl("VolumeControl");
        }
        catch (Exception e)
        {
            success = false;
        }
        if (success)
        {
            this.addCommand(this.stopCommand);
            if (volumeControl != null)
            {
                this.addCommand(this.volumeCommand);
                this.addCommand(this.muteCommand);
            }
        }
        return success;
    } // play()

    //----------------------------------------------------------------------------

    /**
     * Handle user commands from form.
     */
    public final void commandAction(Command c, Displayable d)
    {
        if (c == this.stopCommand)
        {
            if (this.player != null)
            {
                // Clear the reference too, because ProgressTimerTask treats null as "no player".
                this.player.close();
                this.player = null;
            }
            this.removeCommand(this.stopCommand);
        }
        else if (c == this.volumeCommand)
        {
            this.volumeForm = PicoScoop.createForm("Volume");
            // The device level runs 0–100 and the gauge 0–10, so level 75 shows as 7;
            // itemStateChanged() multiplies by 10 and sets it back as 70.
            this.volumeGauge = new Gauge(null, true, 10, volumeControl.getLevel() / 10);
            this.volumeForm.append(this.volumeGauge);
            this.volumeForm.addCommand(this.backCommand);
            this.volumeForm.setCommandListener(this);
            this.volumeForm.setItemStateListener(this);
            display.setCurrent(this.volumeForm);
        }
        else if (c == this.muteCommand)
        {
            this.volumeControl.setMute(true);
            this.removeCommand(this.muteCommand);
            this.addCommand(this.unmuteCommand);
        }
        else if (c == this.unmuteCommand)
        {
            this.volumeControl.setMute(false);
            this.removeCommand(this.unmuteCommand);
            this.addCommand(this.muteCommand);
        }
        else if (c == this.backCommand)
        {
            // Back on the volume form returns to the player form; Back on the player form shuts it
            // down as a success.
            if (d == this.volumeForm)
            {
                display.setCurrent(this);
            }
            else
            {
                this.shutdown(true);
            }
        }
        else if (this.listener != null)
        {
            // Any other command goes to the content engine, when one was given.
            this.listener.handleCommand(c);
        }
    } // commandAction()

    //----------------------------------------------------------------------------

    /**
     * Called by volume item form when volume slider is changed.
     */
    public final void itemStateChanged(Item i)
    {
        if (i == this.volumeGauge)
        {
            // Moving the slider while muted first unmutes through commandAction, which also swaps
            // Mute off back to Mute.
            if (this.volumeControl.isMuted())
            {
                this.commandAction(this.unmuteCommand, this);
            }
            this.volumeControl.setLevel(this.volumeGauge.getValue() * 10);
        }
    } // itemStateChanged()

    //----------------------------------------------------------------------------

    /**
     * Handle streaming buffer progress.
     */
    private void showStatus(String text)
    {
        // While the duration is unknown, each call asks the player again; once it is known, step
        // is set, so the fixed gauge and timer are built only once.
        if (this.step == -1)
        {
            duration = this.player.getDuration();
            if (duration == Player.TIME_UNKNOWN)
            {
                if (this.progress == null)
                {
                    // This gauge shows activity when the length can't be measured; it is appended
                    // once and its index kept so it can be removed later.
                    this.progress = new Gauge(null, false, Gauge.INDEFINITE, Gauge.CONTINUOUS_RUNNING);
                    gaugeIndex = this.append(this.progress);
                }
            }
            else
            {
                if (this.progress != null)
                {
                    // Removes the indefinite gauge that an earlier call appended.
                    this.delete(this.gaugeIndex);
                }
                // A 60,000,000 µs clip gives step 600,000, so a media time of 30,000,000 puts the
                // gauge at 50.
                this.step = duration / 100;
                this.progress = new Gauge(null, false, 100, Gauge.CONTINUOUS_IDLE);
                this.gaugeIndex = this.append(this.progress);
                this.timer = new Timer();
                // The task runs at once, then every 1000 ms, until shutdown() cancels the timer.
                this.timer.schedule(new ProgressTimerTask(this), 0, 1000);
            }
        }
        if (this.progress != null)
        {
            // The stage text becomes the gauge label; if there is no gauge, the text is dropped.
            this.progress.setLabel(text);
        }
    } // showStatus()

    //----------------------------------------------------------------------------

    /**
     * Handle player events.
     */
    public final void playerUpdate(Player player, String event, Object eventData)
    {
        // Both end of media and an explicit stop mark playback as finished.
        if (event == PlayerListener.END_OF_MEDIA || event == PlayerListener.STOPPED)
        {
            this.ended = true;
            this.removeCommand(this.stopCommand);
            if (this.progress != null)
            {
                if (duration == Player.TIME_UNKNOWN)
                {
                    // Stops the indefinite gauge's animation.
                    this.progress.setValue(Gauge.CONTINUOUS_IDLE);
                }
                else
                {
                    // With a known length, the gauge is set full, whatever value the last timer
                    // tick left.
                    this.progress.setValue(100);
                }
                this.progress.setLabel("Done");
            }
        }
    } // playerUpdate()

} // MediaPlayerForm
