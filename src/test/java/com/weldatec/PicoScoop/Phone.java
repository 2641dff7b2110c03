package com.weldatec.PicoScoop;

import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.StringItem;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.MIDletEntry;
import org.microemu.app.Headless;
import org.microemu.app.launcher.Launcher;
import org.microemu.app.ui.Message;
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

    /** Platform requests the MIDlet made, in order. */
    static final List<String> platformRequests = Collections.synchronizedList(new ArrayList<String>());

    private static final String PLATFORM = "MIDlet requests that the device handle the following URL: ";

    /** Start the stand-in server and the MIDlet; with up = false the server is stopped first. */
    static Phone start(boolean up) throws IOException
    {
        return start(new File("stubs"), up);
    } // start()

    //----------------------------------------------------------------------------

    /** Start the stand-in server on the data in dir, and the MIDlet. */
    static Phone start(File dir, boolean up) throws IOException
    {
        StandInServer server = new StandInServer(0, dir);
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
        Message.addListener((level, title, text, throwable) -> {
            if (text != null && text.startsWith(PLATFORM))
            {
                platformRequests.add(text.substring(PLATFORM.length()));
            }
        });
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

    /** The current screen once it is a page titled title that has finished loading. */
    static Form page(String title) throws InterruptedException
    {
        return (Form) waitFor("loaded page '" + title + "'", d -> d instanceof Form && title.equals(d.getTitle()) && d.getTicker() == null);
    } // page()

    //----------------------------------------------------------------------------

    /** Back until the headlines show. */
    static Form home() throws InterruptedException
    {
        while (!"Headlines".equals(current().getTitle()) && commands().contains("Back"))
        {
            Displayable d = current();
            command("Back");
            waitFor("another screen", s -> s != d);
        }
        return page("Headlines");
    } // home()

    //----------------------------------------------------------------------------

    /** Refresh the headlines, and wait for the new page. */
    static Form refresh() throws InterruptedException
    {
        Displayable old = home();
        command("Refresh");
        waitFor("another screen", d -> d != old);
        return page("Headlines");
    } // refresh()

    //----------------------------------------------------------------------------

    /** The first item of the current form whose text (or label) is text. */
    static Item item(String text)
    {
        Form form = (Form) current();
        for (int i = 0; i < form.size(); i++)
        {
            Item item = form.get(i);
            String t = (item instanceof StringItem) ? ((StringItem) item).getText() : item.getLabel();
            if (t != null && t.trim().equals(text))
            {
                return item;
            }
        }
        fail("no item '" + text + "' on " + form.getTitle() + ": " + texts(form));
        return null;
    } // item()

    //----------------------------------------------------------------------------

    /** An item's default command, the one the device runs when the user selects the item. */
    static Command command(Item item) throws Exception
    {
        java.lang.reflect.Field field = Item.class.getDeclaredField("defaultCommand");
        field.setAccessible(true);
        return (Command) field.get(item);
    } // command()

    //----------------------------------------------------------------------------

    /** Choose an item's default command, as the device does when the user selects it. */
    static void select(Item item) throws Exception
    {
        java.lang.reflect.Method listener = Item.class.getDeclaredMethod("getItemCommandListener");
        listener.setAccessible(true);
        Command c = command(item);
        if (c == null)
        {
            fail("item has no command");
        }
        ((ItemCommandListener) listener.invoke(item)).commandAction(c, item);
    } // select()

    //----------------------------------------------------------------------------

    /** Settings > Misc: set one of the viewing options and save. */
    static void misc(String option, boolean on) throws InterruptedException
    {
        Displayable page = home();
        command("Settings");
        javax.microedition.lcdui.List menu = (javax.microedition.lcdui.List) waitForTitle("Settings");
        menu.setSelectedIndex(1, true);
        command("Select");
        Form form = (Form) waitForTitle("Misc Settings");
        ChoiceGroup options = (ChoiceGroup) form.get(1);
        for (int i = 0; i < options.size(); i++)
        {
            if (options.getString(i).equals(option))
            {
                options.setSelectedIndex(i, on);
            }
        }
        command("Save");
        waitForTitle("Settings");
        command("Back");
        waitFor("the page again", d -> d == page);
    } // misc()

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
