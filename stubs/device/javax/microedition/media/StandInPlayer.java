/*
 * Stand-in for the device's media player (see Manager): fetches the media, takes its content
 * type from the response and its duration from the data where the format states it (WAV),
 * keeps media time by the clock, and posts END_OF_MEDIA and STOPPED. It outputs no sound.
 */
package javax.microedition.media;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.StringItem;
import javax.microedition.media.control.VideoControl;
import javax.microedition.media.control.VolumeControl;

final class StandInPlayer implements Player, VolumeControl
{

    private final String locator;
    private final Vector listeners = new Vector();
    private int          state = UNREALIZED;
    private String       type;
    private long         duration = TIME_UNKNOWN;
    private long         mediaTime;              // microseconds, while not started
    private long         started;                // clock at start(), in milliseconds
    private Timer        timer;
    private int          level = 100;
    private boolean      muted;
    private Video        video;

    StandInPlayer(String locator)
    {
        this.locator = locator;
    } // StandInPlayer()

    //----------------------------------------------------------------------------

    /**
     * Fetch the media: its type must be one that the player takes.
     */
    public synchronized void realize() throws MediaException
    {
        // A CLOSED player also returns here without effect, so realize, prefetch and start do
        // nothing once closed; MMAPI throws IllegalStateException from these in that state.
        if (this.state != UNREALIZED)
        {
            return;
        }
        byte[] data;
        try
        {
            URLConnection c = new URL(this.locator).openConnection();
            InputStream in = c.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0;)
            {
                out.write(buffer, 0, n);
            }
            in.close();
            data = out.toByteArray();
            this.type = (c.getContentType() == null) ? "" : c.getContentType().split(";")[0].trim().toLowerCase();
        }
        catch (Exception e)
        {
            throw new MediaException("cannot fetch " + this.locator + ": " + e);
        }
        if (!Manager.supports(this.type))
        {
            throw new MediaException("unsupported content type " + this.type);
        }
        this.duration = wavDuration(data);
        if (this.type.startsWith("video/"))
        {
            this.video = new Video();
        }
        this.state = REALIZED;
    } // realize()

    //----------------------------------------------------------------------------

    /**
     * The duration a WAV header states (data size / byte rate), else TIME_UNKNOWN.
     */
    private static long wavDuration(byte[] d)
    {
        if (d.length < 12 || !new String(d, 0, 4).equals("RIFF") || !new String(d, 8, 4).equals("WAVE"))
        {
            return TIME_UNKNOWN;
        }
        long byteRate = 0;
        for (int at = 12; at + 8 <= d.length;)
        {
            String id = new String(d, at, 4);
            long size = little(d, at + 4);
            if (id.equals("fmt ") && at + 20 <= d.length)
            {
                byteRate = little(d, at + 16);
            }
            else if (id.equals("data") && byteRate > 0)
            {
                return size * 1000000L / byteRate;
            }
            at += 8 + (int) size + (int) (size & 1);
        }
        return TIME_UNKNOWN;
    } // wavDuration()

    //----------------------------------------------------------------------------

    private static long little(byte[] d, int at)
    {
        return (d[at] & 0xFFL) | (d[at + 1] & 0xFFL) << 8 | (d[at + 2] & 0xFFL) << 16 | (d[at + 3] & 0xFFL) << 24;
    } // little()

    //----------------------------------------------------------------------------

    public synchronized void prefetch() throws MediaException
    {
        realize();
        if (this.state == REALIZED)
        {
            this.state = PREFETCHED;
        }
    } // prefetch()

    //----------------------------------------------------------------------------

    /**
     * Start the clock; END_OF_MEDIA follows when the duration has passed.
     */
    public synchronized void start() throws MediaException
    {
        prefetch();
        if (this.state != PREFETCHED)
        {
            return;
        }
        this.started = System.currentTimeMillis();
        this.state = STARTED;
        if (this.duration != TIME_UNKNOWN)
        {
            this.timer = new Timer();
            this.timer.schedule(new TimerTask()
            {
                public void run()
                {
                    end();
                }
            }, Math.max(0, (this.duration - this.mediaTime) / 1000));
        }
    } // start()

    //----------------------------------------------------------------------------

    private synchronized void end()
    {
        if (this.state == STARTED)
        {
            this.mediaTime = this.duration;
            this.state = PREFETCHED;
            post(PlayerListener.END_OF_MEDIA, new Long(this.mediaTime));
        }
    } // end()

    //----------------------------------------------------------------------------

    public synchronized void stop()
    {
        if (this.state == STARTED)
        {
            this.mediaTime = getMediaTime();
            cancel();
            this.state = PREFETCHED;
            post(PlayerListener.STOPPED, new Long(this.mediaTime));
        }
    } // stop()

    //----------------------------------------------------------------------------

    private void cancel()
    {
        if (this.timer != null)
        {
            this.timer.cancel();
            this.timer = null;
        }
    } // cancel()

    //----------------------------------------------------------------------------

    public synchronized void deallocate()
    {
        stop();
        if (this.state == PREFETCHED)
        {
            this.state = REALIZED;
        }
    } // deallocate()

    //----------------------------------------------------------------------------

    public synchronized void close()
    {
        // No CLOSED event reaches the listeners here; in MMAPI, close posts PlayerListener.CLOSED.
        if (this.state != CLOSED)
        {
            cancel();
            this.state = CLOSED;
        }
    } // close()

    //----------------------------------------------------------------------------

    public synchronized long setMediaTime(long now) throws MediaException
    {
        // There is no state check here, whereas MMAPI throws IllegalStateException for an
        // UNREALIZED or CLOSED player. The time is only clamped: 9000000 with a 2000000 duration
        // gives 2000000.
        this.mediaTime = (this.duration == TIME_UNKNOWN) ? Math.max(0, now) : Math.max(0, Math.min(now, this.duration));
        this.started = System.currentTimeMillis();
        return this.mediaTime;
    } // setMediaTime()

    //----------------------------------------------------------------------------

    public synchronized long getMediaTime()
    {
        if (this.state != STARTED)
        {
            return this.mediaTime;
        }
        long now = this.mediaTime + 1000 * (System.currentTimeMillis() - this.started);
        return (this.duration == TIME_UNKNOWN) ? now : Math.min(now, this.duration);
    } // getMediaTime()

    //----------------------------------------------------------------------------

    public int getState()
    {
        return this.state;
    } // getState()

    //----------------------------------------------------------------------------

    public long getDuration()
    {
        return this.duration;
    } // getDuration()

    //----------------------------------------------------------------------------

    public String getContentType()
    {
        // Gives null before realize, where MMAPI throws IllegalStateException for an UNREALIZED or
        // CLOSED player.
        return this.type;
    } // getContentType()

    //----------------------------------------------------------------------------

    public void setLoopCount(int count)
    {
        // The media plays once, which is all that PicoScoop asks for.
    } // setLoopCount()

    //----------------------------------------------------------------------------

    public void addPlayerListener(PlayerListener listener)
    {
        this.listeners.addElement(listener);
    } // addPlayerListener()

    //----------------------------------------------------------------------------

    public void removePlayerListener(PlayerListener listener)
    {
        this.listeners.removeElement(listener);
    } // removePlayerListener()

    //----------------------------------------------------------------------------

    private void post(String event, Object data)
    {
        for (int i = 0; i < this.listeners.size(); i++)
        {
            ((PlayerListener) this.listeners.elementAt(i)).playerUpdate(this, event, data);
        }
    } // post()

    //----------------------------------------------------------------------------

    /**
     * "VolumeControl" (this player), and "VideoControl" for video.
     */
    public Control getControl(String name)
    {
        // Works in any state, whereas MMAPI throws IllegalStateException from getControl and
        // getControls while UNREALIZED or CLOSED. Before realize, VideoControl gives null even for
        // video.
        if (name.endsWith("VolumeControl"))
        {
            return this;
        }
        return name.endsWith("VideoControl") ? this.video : null;
    } // getControl()

    //----------------------------------------------------------------------------

    public Control[] getControls()
    {
        return (this.video == null) ? new Control[] { this } : new Control[] { this, this.video };
    } // getControls()

    //----------------------------------------------------------------------------

    public void setMute(boolean mute)
    {
        this.muted = mute;
    } // setMute()

    //----------------------------------------------------------------------------

    public boolean isMuted()
    {
        return this.muted;
    } // isMuted()

    //----------------------------------------------------------------------------

    public int setLevel(int level)
    {
        // No VOLUME_CHANGED event is posted by setLevel or setMute, unlike MMAPI's VolumeControl,
        // which posts one when the level or mute state changes.
        this.level = Math.max(0, Math.min(100, level));
        return this.level;
    } // setLevel()

    //----------------------------------------------------------------------------

    public int getLevel()
    {
        return this.level;
    } // getLevel()

    //----------------------------------------------------------------------------

    /**
     * The video "display": an item that tells what would be shown, and whether full screen.
     */
    private final class Video implements VideoControl
    {
        private final StringItem item = new StringItem("Video", type);

        /**
         * Mode and arg are ignored and the same item comes back on every call. MMAPI returns null
         * for USE_DIRECT_VIDEO and throws IllegalStateException on a second successful call.
         */
        public Object initDisplayMode(int mode, Object arg)
        {
            return this.item;
        } // initDisplayMode()

        public void setDisplayFullScreen(boolean fullScreen)
        {
            this.item.setText(type + (fullScreen ? " (full screen)" : ""));
        } // setDisplayFullScreen()
    } // Video

} // StandInPlayer
