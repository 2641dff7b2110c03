/*
 * Starts the phone, waits for the loaded headlines, exits to the launcher and starts again. The
 * second start must pass through the splash canvas, reach the headlines, and leave the server with
 * exactly the expected request codes and headline text.
 */
package com.weldatec.PicoScoop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Displayable;

import org.junit.Test;

public class SecondStartTest
{

    @Test
    public void secondStartShowsStoredSplashThenHeadlinesWithoutStartUpRequests() throws Exception
    {
        Phone phone = Phone.start(true);
        Phone.waitFor("loaded headlines", d -> "Headlines".equals(d.getTitle()) && Phone.commands().contains("Refresh"));
        Phone.command("Exit");
        Phone.waitForTitle("Launcher");

        Phone.command("Start");
        Phone.waitFor("stored splash", d -> d instanceof SplashCanvas);
        Displayable page = Phone.waitFor("loaded headlines", d -> "Headlines".equals(d.getTitle()) && Phone.commands().contains("Refresh"));
        // The whole list is compared in order, so any added, missing or reordered request code
        // fails the test.
        assertEquals(Arrays.asList((byte) 31, (byte) 45, (byte) 46, (byte) 46), phone.server.codes());
        assertTrue(Phone.texts(page).contains("Phone batteries that last a week"));
    }

} // SecondStartTest
