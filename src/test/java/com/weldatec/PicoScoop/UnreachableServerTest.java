/*
 * Starts the phone with start(false) and expects an Alert with the connection-failure title and
 * the unreachable-server message.
 */
package com.weldatec.PicoScoop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;

import org.junit.Test;

public class UnreachableServerTest
{

    @Test
    public void unreachableServerShowsAnAlert() throws Exception
    {
        Phone.start(false);
        Alert alert = (Alert) Phone.waitFor("alert", d -> d instanceof Alert);
        assertEquals("Connection failed", alert.getTitle());
        assertTrue(alert.getString().startsWith("The server could not be reached"));
    }

} // UnreachableServerTest
