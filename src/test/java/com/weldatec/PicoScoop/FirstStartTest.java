/*
 * Follows the app's first start: the splash screen, then a Headlines page with Refresh, after
 * requests with codes 31, 45 and 46 reach the server in that order. A Refresh must then send one
 * more request, again code 46, and show the headlines once more.
 */
package com.weldatec.PicoScoop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Displayable;

import org.junit.Test;

public class FirstStartTest
{

    @Test
    public void firstStartShowsSplashThenStoresCategoriesAndShowsHeadlines() throws Exception
    {
        Phone phone = Phone.start(true);
        Phone.waitFor("splash", d -> d instanceof SplashCanvas);
        Displayable page = Phone.waitFor("loaded headlines", d -> "Headlines".equals(d.getTitle()) && Phone.commands().contains("Refresh"));
        assertEquals(Arrays.asList((byte) 31, (byte) 45, (byte) 46), phone.server.codes());
        List<String> texts = Phone.texts(page);
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("News", "Technology", "Harbour reopens after storm",
                                                                     "Bridge works close the east road", "Reading the news on a small screen")));
        assertTrue(Phone.commands().containsAll(Arrays.asList("Settings", "Exit")));

        Phone.command("Refresh");
        // Waiting on the count first keeps the next wait from matching the old page, which already
        // had this title and Refresh.
        Phone.waitFor("a second request 46", d -> phone.server.codes().size() == 4);
        page = Phone.waitFor("reloaded headlines", d -> "Headlines".equals(d.getTitle()) && Phone.commands().contains("Refresh"));
        assertEquals(46, (int) phone.server.codes().get(3));
        assertTrue(Phone.texts(page).contains("Harbour reopens after storm"));
    }

} // FirstStartTest
