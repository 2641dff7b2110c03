/*
 * Timer task, run once a second by MediaPlayerForm, that turns the player's media time into a
 * gauge percent while playback runs.
 */
package com.weldatec.PicoScoop;

import java.util.TimerTask;

import javax.microedition.media.Player;

final class ProgressTimerTask extends TimerTask
{
    private final MediaPlayerForm form;

    ProgressTimerTask(MediaPlayerForm form)
    {
        this.form = form;
    }

    //----------------------------------------------------------------------------

    public final void run()
    {
        if (!form.ended && form.progress != null && form.player != null)
        {
            long time = form.player.getMediaTime();
            if (time != Player.TIME_UNKNOWN)
            {
                // Media time divided by step gives the percent: 30,000,000 / 600,000 = 50.
                form.progress.setValue((int) (time / form.step));
            }
        }
    }
} // ProgressTimerTask
