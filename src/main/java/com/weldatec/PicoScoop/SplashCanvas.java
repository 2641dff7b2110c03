/*
 * Shows a splash screen for about two seconds, then moves the program on. The constructor decodes
 * the optional image bytes and starts a thread on run(). paint() draws the text and the image.
 * run() repaints and waits, and once two seconds have passed it either sends the stored command to
 * the listener for PicoScoop.pendingForm or calls outer.refreshFeeds().
 */
package com.weldatec.PicoScoop;

import java.util.Date;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class SplashCanvas extends Canvas implements Runnable
{

    private       Image          splash;
    private       CommandListener listener;
    private       Command         command;
    private final PicoScoop       outer;

    public SplashCanvas(PicoScoop outer, byte[] data, Displayable current, CommandListener listener, Command command)
    {
    	this.outer = outer;
        this.listener = listener;
        this.command = command;
        // Missing or empty bytes, or bytes that fail to decode, leave splash null, and paint()
        // then draws text only.
        if (data == null || data.length == 0)
        {
            this.splash = null;
        }
        else
        {
            try
            {
                this.splash = Image.createImage(data, 0, data.length);
            }
            catch (Exception ex)
            {
                this.splash = null;
            }
        }
        // Timing starts here, when the canvas is built, not when it is shown.
        Thread thread = new Thread(this);
        thread.start();
    } // SplashCanvas()

    //----------------------------------------------------------------------------

    public final void paint(Graphics g)
    {
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, this.getWidth(), this.getHeight());
        g.setColor(0x000000);
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        g.setFont(font);
        // saved holds the medium font, which is restored after the large-font text.
        Font saved = g.getFont();
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
        g.setFont(font);
        g.drawString("PicoScoop 3.8", this.getWidth() / 2, 0, Graphics.TOP | Graphics.HCENTER);
        // Placed one large-font line height above the bottom so the address line beneath it does
        // not overlap.
        g.drawString("Powered by ", this.getWidth() / 2, this.getHeight() - g.getFont().getHeight(), Graphics.BOTTOM | Graphics.HCENTER);
        g.drawString("www.northwind.example", this.getWidth() / 2, this.getHeight(), Graphics.BOTTOM | Graphics.HCENTER);
        g.setFont(saved);
        if (this.splash != null)
        {
            g.drawImage(this.splash, this.getWidth() / 2, this.getHeight() / 2, (Graphics.VCENTER | Graphics.HCENTER));
        }
    } // paint()

    //----------------------------------------------------------------------------

    public final void run()
    {
        Date start = new Date();
        do
        {
            this.repaint();
            Date now = new Date();
            long elapsed = now.getTime() - start.getTime();
            // On the first pass elapsed is near 0, so it waits up to 2000 ms; the next pass
            // normally reaches 2000 and leaves the loop.
            if (elapsed >= 2000)
            {
                break;
            }
            try
            {
                synchronized(this)
                {
                    // Pause for 2 seconds
                    this.wait(2000);
                }
            }
            catch (Exception ex)
            {
            }
        } while (true);
        // Finish splash-screen delay and continue
        if (PicoScoop.pendingForm != null)
        {
            // A pending form receives the stored command, with that form as the displayable;
            // otherwise the feed list is refreshed.
            this.listener.commandAction(this.command, PicoScoop.pendingForm);
        }
        else
        {
            outer.refreshFeeds();
        }
    } // run()

} // SplashCanvas
