package com.weldatec.PicoScoop;

import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.MIDletEntry;
import org.microemu.app.Headless;
import org.microemu.app.launcher.Launcher;
import org.microemu.device.ui.CommandUI;

import com.weldatec.standin.StandInServer;

/**
 * Test helper: the real MIDlet in MicroEmulator headless, against the real stand-in server on a
 * free loopback port, used through the emulator's access to the current screen and its commands.
 */
final class Phone
{

    final StandInServer server;

    private Phone(StandInServer server)
    {
        this.server = server;
    } // Phone()

    //----------------------------------------------------------------------------

    /** Start the stand-in server and the MIDlet; with up = false the server is stopped first. */
    static Phone start(boolean up) throws IOException
    {
        StandInServer server = new StandInServer(0, new File("stubs"));
        server.start();
        if (!up)
        {
            server.stop();
        }
        File jad = File.createTempFile("picoscoop", ".jad");
        jad.deleteOnExit();
        try (Writer w = new FileWriter(jad))
        {
            w.write("PicoScoop-Server: http://localhost:" + server.port() + "/\n");
        }
        Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "--propertiesjad", jad.getPath(),
                                     PicoScoop.class.getName() });
        // Listed in the emulator's launcher, so that after Exit the user can start it again.
        Launcher.addMIDletEntry(new MIDletEntry("PicoScoop", PicoScoop.class));
        return new Phone(server);
    } // start()

    //----------------------------------------------------------------------------

    static DisplayAccess display()
    {
        MIDletAccess access = MIDletBridge.getMIDletAccess();
        return (access == null) ? null : access.getDisplayAccess();
    } // display()

    //----------------------------------------------------------------------------

    static Displayable current()
    {
        DisplayAccess display = display();
        return (display == null) ? null : display.getCurrent();
    } // current()

    //----------------------------------------------------------------------------

    /** Wait up to 20 s for the current screen to satisfy the condition, and return it. */
    static Displayable waitFor(String what, Predicate<Displayable> condition) throws InterruptedException
    {
        for (int i = 0; i < 400; i++)
        {
            Displayable d = current();
            if (d != null && condition.test(d))
            {
                return d;
            }
            Thread.sleep(50);
        }
        Displayable d = current();
        fail("no " + what + "; the screen is " + ((d == null) ? null : d.getClass().getName() + " '" + d.getTitle() + "'"));
        return null;
    } // waitFor()

    //----------------------------------------------------------------------------

    static Displayable waitForTitle(String title) throws InterruptedException
    {
        return waitFor("screen '" + title + "'", d -> title.equals(d.getTitle()));
    } // waitForTitle()

    //----------------------------------------------------------------------------

    /** The labels of the current screen's commands. */
    static List<String> commands()
    {
        List<String> labels = new ArrayList<String>();
        for (Object o : display().getCurrentUI().getCommandsUI())
        {
            labels.add(((CommandUI) o).getCommand().getLabel());
        }
        return labels;
    } // commands()

    //----------------------------------------------------------------------------

    /** Choose the command with this label on the current screen. */
    static void command(String label)
    {
        DisplayAccess display = display();
        for (Object o : display.getCurrentUI().getCommandsUI())
        {
            Command c = ((CommandUI) o).getCommand();
            if (c.getLabel().equals(label))
            {
                display.commandAction(c, display.getCurrent());
                return;
            }
        }
        fail("no command " + label + " on " + current().getTitle() + ", only " + commands());
    } // command()

    //----------------------------------------------------------------------------

    /** The texts of the string items of a form. */
    static List<String> texts(Displayable d)
    {
        List<String> texts = new ArrayList<String>();
        Form form = (Form) d;
        for (int i = 0; i < form.size(); i++)
        {
            Item item = form.get(i);
            if (item instanceof StringItem)
            {
                texts.add(((StringItem) item).getText());
            }
        }
        return texts;
    } // texts()

} // Phone
