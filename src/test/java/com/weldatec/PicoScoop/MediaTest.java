/*
 * Media-link tests serve a page linking a 2.5 s WAV, a 60 s WAV, a 64-byte MP4 and a file of an
 * unknown audio type. Before each test the phone backs out to the headlines and opens that page;
 * each test follows one link and drives the MediaPlayerForm through its commands. play returns the
 * player only once Stop is offered, and gauge reads the form's last item, whose label and value
 * the tests treat as the playback state and percentage. The WAV bytes come from wav, built in
 * memory.
 */
package com.weldatec.PicoScoop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.StringItem;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Media: audio and video links in the media player, with a WAV that the test makes.
 */
public class MediaTest
{

    /**
     * Shared by every test and served for the whole class.
     */
    static Site site;

    /** A silent 8 kHz, 8-bit mono WAV of ms milliseconds. */
    private static byte[] wav(int ms) throws IOException
    {
        // 8000 samples a second at one byte each is 8 bytes a millisecond, so wav(2500) carries
        // 20000 data bytes.
        int size = 8 * ms;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeBytes("RIFF");
        // The RIFF size is everything after these 8 bytes: "WAVE" (4), the fmt header and body (8
        // + 16) and the data header (8) make 36, plus the data. reverseBytes is needed because
        // DataOutputStream writes big-endian and WAV fields are little-endian.
        out.writeInt(Integer.reverseBytes(36 + size));
        out.writeBytes("WAVEfmt ");
        out.writeInt(Integer.reverseBytes(16));
        // Written as bytes 01 00 01 00: format tag 1, then channel count 1.
        out.writeInt(Integer.reverseBytes(0x00010001));       // PCM, one channel
        out.writeInt(Integer.reverseBytes(8000));             // samples a second
        out.writeInt(Integer.reverseBytes(8000));             // bytes a second
        // Written as bytes 01 00 08 00: block align 1, then 8 bits per sample.
        out.writeInt(Integer.reverseBytes(0x00080001));       // block align 1, 8 bits
        out.writeBytes("data");
        out.writeInt(Integer.reverseBytes(size));
        // Every sample byte is zero.
        out.write(new byte[size]);
        return bytes.toByteArray();
    }

    @BeforeClass
    public static void startPhone() throws Exception
    {
        site = new Site();
        site.rss("/front.rss", "Front", "Media page", "media.html", "Sounds and clips");
        site.html("/media.html", "<html><head><title>Media</title></head><body><a href=\"short.wav\">Short</a> "
            + "<a href=\"long.wav\">Long</a> <a href=\"clip.mp4\">Clip</a> <a href=\"tune.xyz\">Strange</a></body></html>");
        // The short clip ends within the 20 s waitFor limit.
        site.put("/short.wav", "audio/x-wav", wav(2500), 0);
        // The long clip cannot finish during a test, so stopping can be seen.
        site.put("/long.wav", "audio/x-wav", wav(60000), 0);
        // The MP4 content is only 64 zero bytes; the test checks the video item and commands, not
        // decoding.
        site.put("/clip.mp4", "video/mp4", new byte[64], 0);
        // A content type the player is expected to reject.
        site.put("/tune.xyz", "audio/x-strange", new byte[64], 0);
        Phone.start(site.directory("Front", "Front page", "/front.rss"), true);
        Phone.page("Headlines");
    }

    @Before
    public void openMediaPage() throws Exception
    {
        Phone.home();
        Phone.select(Phone.item("Media page"));
        Phone.page("Media");
    }

    /** Follow a media link and wait for the player form. */
    private static MediaPlayerForm play(String link) throws Exception
    {
        Phone.select(Phone.item(link));
        // Requiring Stop means playback has started, not just that the player form is up.
        return (MediaPlayerForm) Phone.waitFor("the player", d -> d instanceof MediaPlayerForm && Phone.commands().contains("Stop"));
    }

    private static Gauge gauge(Form form)
    {
        // The gauge is assumed to be the form's last item.
        return (Gauge) form.get(form.size() - 1);
    }

    @Test
    public void aWavPlaysToTheEndAndBackReturnsToThePage() throws Exception
    {
        MediaPlayerForm player = play("Short");
        assertEquals("Playing", gauge(player).getLabel());
        // A value strictly between 0 and 100 shows progress was reported mid-play; 2.5 s leaves
        // time for the 50 ms polls to catch it.
        Phone.waitFor("some progress", d -> gauge(player).getValue() > 0 && gauge(player).getValue() < 100);
        Phone.waitFor("the end", d -> "Done".equals(gauge(player).getLabel()));
        assertEquals(100, gauge(player).getValue());
        // Stop is gone once playback ends on its own.
        assertFalse(Phone.commands().contains("Stop"));
        Phone.command("Back");
        // Back leads to a screen titled with the media URL that notes the player's shutdown.
        assertTrue(Phone.texts(Phone.waitForTitle(site.url("/short.wav"))).contains("Media player shutdown\n"));
    }

    @Test
    public void stopStopsThePlayer() throws Exception
    {
        MediaPlayerForm player = play("Long");
        Phone.command("Stop");
        assertFalse(Phone.commands().contains("Stop"));
        int value = gauge(player).getValue();
        // If the player were still running, 2.5 s of the 60 s clip would move the gauge.
        Thread.sleep(2500);
        assertEquals(value, gauge(player).getValue());
        Phone.command("Back");
        Phone.waitForTitle(site.url("/long.wav"));
    }

    @Test
    public void volumeSliderAndMute() throws Exception
    {
        MediaPlayerForm player = play("Long");
        Phone.command("Mute");
        // Mute swaps its own label to "Mute off".
        assertTrue(Phone.commands().contains("Mute off"));
        Phone.command("Volume");
        Gauge slider = (Gauge) ((Form) Phone.waitForTitle("Volume")).get(0);
        // The slider starts at 10.
        assertEquals(10, slider.getValue());
        slider.setValue(3);
        player.itemStateChanged(slider);           // as the device reports the user's move
        Phone.command("Back");
        Phone.waitFor("the player", d -> d == player);
        // After the volume change, the command reads Mute again, so changing the volume ends mute.
        assertTrue(Phone.commands().contains("Mute"));
        Phone.command("Volume");
        // The slider reopens at the value that was set.
        assertEquals(3, ((Gauge) ((Form) Phone.waitForTitle("Volume")).get(0)).getValue());
        Phone.command("Back");
        Phone.waitFor("the player", d -> d == player);
        Phone.command("Back");
    }

    @Test
    public void mediaThatCannotBePlayedIsReportedOnThePage() throws Exception
    {
        Phone.select(Phone.item("Strange"));
        // Unplayable media is reported in the page text instead of a player.
        Phone.waitFor("the report", d -> Phone.texts(d).contains("Unable to play this media URL\n"));
        assertTrue(Phone.texts(Phone.current()).contains("Media player shutdown\n"));
    }

    @Test
    public void aVideoShowsOnThePlayerAndGoesFullScreen() throws Exception
    {
        play("Clip");
        // The video is shown as a StringItem whose text is the content type.
        StringItem video = (StringItem) Phone.item("video/mp4");
        assertEquals("Video", video.getLabel());
        Phone.command("Full screen");
        // Full screen only appends a note to that text.
        assertEquals("video/mp4 (full screen)", video.getText());
        Phone.command("Back");
    }

} // MediaTest
