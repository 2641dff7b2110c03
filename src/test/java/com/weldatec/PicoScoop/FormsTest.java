/*
 * Serves one HTML page holding a GET form, a POST form, a submit outside any form and a
 * javascript: link, then fills and presses the emulator's items and checks the exact request line
 * the site logged. startPhone builds the site and boots the MIDlet once for the class. Before each
 * test, openForm goes back to the headlines, reopens the page and stores the request count in
 * sent, so received looks only past that mark. Tests that switch a Misc option switch it back
 * before they end, because the phone and its settings are shared by the whole class.
 */
package com.weldatec.PicoScoop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.TextField;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Forms: fields filled in and sent by GET and POST, form-less fields, events, saved form data.
 */
public class FormsTest
{

    /**
     * Built once and shared by every test; its requests list is the log that received searches.
     */
    static Site site;
    /**
     * Size of site.requests once the form has loaded, so requests from earlier tests or from
     * loading the form itself never match.
     */
    static int  sent;
    /**
     * The form screen as first shown. received waits for a screen other than this one, which lets
     * a reload titled "Form page" count as new.
     */
    static Form opened;

    @BeforeClass
    public static void startPhone() throws Exception
    {
        site = new Site();
        site.rss("/front.rss", "Front", "Form page", "form.html", "Fill it in");
        // Text and password fields, a hidden token t1, a size select with Large preselected, a
        // multiple select, radios with cash checked, checkboxes with b checked, and several
        // submits. The last argument delays the response, as for the delayed pages in the other
        // tests.
        site.put("/form.html", "text/html", ("<html><head><title>Form page</title></head><body>"
            + "<form action=\"/result\" method=\"get\">Name <input type=\"text\" name=\"name\"> Secret <input type=\"password\" name=\"pw\">"
            + "<input type=\"hidden\" name=\"token\" value=\"t1\">"
            + "<select name=\"size\"><option value=\"s\">Small</option><option value=\"l\" selected>Large</option></select>"
            + "<select name=\"extras\" multiple><option value=\"cheese\">Cheese</option><option value=\"ham\">Ham</option>"
            + "<option value=\"egg\">Egg</option></select>"
            + "<input type=\"radio\" name=\"pay\" value=\"cash\" checked><input type=\"radio\" name=\"pay\" value=\"card\">"
            + "<input type=\"checkbox\" name=\"opt\" value=\"a\"><input type=\"checkbox\" name=\"opt\" value=\"b\" checked>"
            + "<input type=\"submit\" name=\"go\" value=\"Send\"><input type=\"submit\" value=\"Other\">"
            + "<input type=\"submit\" name=\"alt\" value=\"Elsewhere\" formaction=\"/elsewhere\">"
            + "<button type=\"submit\" formaction=\"/elsewhere\">Send to mayor</button></form>"
            + "<form action=\"/result\" method=\"post\"><input type=\"text\" name=\"q\" value=\"x y\"><button name=\"b\">Post button</button>"
            + "<input type=\"submit\" name=\"post\" value=\"Post it\"><input type=\"image\" src=\"/pic.png\" name=\"img\"></form>"
            + "<input type=\"submit\" name=\"lone\" value=\"Alone\"><a href=\"javascript:alert('Event one')\">Event link</a>"
            + "</body></html>").getBytes(), 300);
        site.html("/result", "<html><head><title>Result</title></head><body>Thanks</body></html>");
        site.html("/elsewhere", "<html><head><title>Elsewhere</title></head><body>Other place</body></html>");
        site.put("/pic.png", "image/png", Files.readAllBytes(new File("src/main/resources/f.png").toPath()), 0);
        // up = true leaves the server running for the MIDlet.
        Phone.start(site.directory("Front", "Front page", "/front.rss"), true);
        Phone.page("Headlines");
    }

    @Before
    public void openForm() throws Exception
    {
        Phone.home();
        Phone.select(Phone.item("Form page"));
        opened = Phone.page("Form page");
        // Taken only after page() has seen the ticker cleared, so the form's own load is already
        // logged.
        sent = site.requests.size();
    }

    /**
     * Items of the given type in the order they appear on the current Form. The tests index into
     * this list: TextFields 0, 1 and 2 are name, pw and q, and ChoiceGroups 0 to 3 are size,
     * extras, pay and opt.
     */
    private static <T> List<T> items(Class<T> type)
    {
        List<T> items = new ArrayList<T>();
        Form form = (Form) Phone.current();
        for (int i = 0; i < form.size(); i++)
        {
            if (type.isInstance(form.get(i)))
            {
                items.add(type.cast(form.get(i)));
            }
        }
        return items;
    }

    /** Once the page titled title shows: whether the site received this request since the form was opened. */
    private static boolean received(String title, String request) throws Exception
    {
        // A ticker still set means the page is loading, so the check waits until it is gone.
        Phone.waitFor("a new page " + title, d -> d != opened && title.equals(d.getTitle()) && d.getTicker() == null);
        // Exact string match against the logged "METHOD path[?query] [body]" lines.
        return site.requests.subList(sent, site.requests.size()).contains(request);
    }

    @Test
    public void everyKindOfFieldIsSentByGet() throws Exception
    {
        List<TextField> texts = items(TextField.class);
        texts.get(0).setString("Alice Smith");
        texts.get(1).setString("p&ss");
        List<ChoiceGroup> choices = items(ChoiceGroup.class);
        // Picks Small over the preselected Large.
        choices.get(0).setSelectedIndex(0, true);
        // Flags follow option order: cheese and egg on, ham off.
        choices.get(1).setSelectedFlags(new boolean[] { true, false, true });
        choices.get(2).setSelectedIndex(1, true);
        // Turns a on. b stays checked from the HTML, so both opt values are sent.
        choices.get(3).setSelectedIndex(0, true);
        Phone.select(Phone.item("Send"));
        // Space becomes "+" and "&" becomes %26. The hidden token is sent, and extras repeat in
        // option order. Only the pressed submit adds its name=value; Other and Elsewhere add
        // nothing.
        assertTrue(received("Result", "GET /result?name=Alice+Smith&pw=p%26ss&token=t1&size=s&extras=cheese&extras=egg&pay=card&opt=a&opt=b&go=Send"));
    }

    @Test
    public void postFormAndImageSubmit() throws Exception
    {
        Phone.select(Phone.item("Post it"));
        // A POST carries its fields in the body; the preset "x y" goes as x+y.
        assertTrue(received("Result", "POST /result q=x+y&post=Post+it"));
        Phone.command("Back");
        // Back shows the same Form instance again, so its items can still be edited.
        Phone.waitFor("the form page", d -> d == opened);
        // Expected as UTF-8, so ë is %C3%AB and each quote is %22.
        items(TextField.class).get(2).setString("Zo\u00eb \"Al\"");
        Phone.select(items(ImageItem.class).get(0));
        // The body holds only q, so choosing the image submit adds no field of its own.
        assertTrue(received("Result", "POST /result q=Zo%C3%AB+%22Al%22"));
    }

    @Test
    public void submitWithFormactionLoadsThatUrl() throws Exception
    {
        // formaction replaces the form's /result.
        Phone.select(Phone.item("Elsewhere"));
        assertTrue(received("Elsewhere", "GET /elsewhere"));
    }

    @Test
    public void buttonsAreSubmitButtonsShowingTheirText() throws Exception
    {
        // A button with no name is labelled with its text and submits to its formaction.
        Phone.select(Phone.item("Send to mayor"));
        assertTrue(received("Elsewhere", "GET /elsewhere"));
        // Reopens the form and resets sent, so the next match is counted only from here.
        openForm();
        Phone.select(Phone.item("Post button"));
        // A named button sends its text as the value.
        assertTrue(received("Result", "POST /result q=x+y&b=Post+button"));
    }

    @Test
    public void aFormlessFieldIsAFormOfItsOwn() throws Exception
    {
        Phone.select(Phone.item("Alone"));
        // A submit outside any form goes to the page's own URL, carrying only its own field.
        assertTrue(received("Form page", "GET /form.html?lone=Alone"));
    }

    @Test
    public void anEventSendsTheFormStateAndKeepsTheValuesTyped() throws Exception
    {
        Phone.misc("JavaScript enabled", true);
        // misc leaves the phone on the headlines, so the page is opened again with JavaScript on.
        Phone.select(Phone.item("Form page"));
        Phone.page("Form page");
        items(TextField.class).get(0).setString("Bob");
        items(ChoiceGroup.class).get(0).setSelectedIndex(0, true);
        // The javascript: link runs its alert.
        Phone.select(Phone.item("Event link"));
        Alert alert = (Alert) Phone.waitFor("the event's alert", d -> d instanceof Alert);
        assertEquals("Event one", alert.getString());
        Phone.command("OK");
        Phone.page("Form page");
        // After the alert, the page shows again and keeps the typed text and the changed
        // selection.
        assertEquals("Bob", items(TextField.class).get(0).getString());
        assertEquals(0, items(ChoiceGroup.class).get(0).getSelectedIndex());
        Phone.misc("JavaScript enabled", false);
    }

    @Test
    public void savedFormDataComesBackOnlyWhenSaveFormDataIsOn() throws Exception
    {
        // Save form data is on here; the test turns it off and restores it at the end.
        items(TextField.class).get(0).setString("Carol");
        Phone.select(Phone.item("Send"));
        Phone.page("Result");
        // A fresh open from the headlines brings the sent name back.
        openForm();
        assertEquals("Carol", items(TextField.class).get(0).getString());
        Phone.misc("Save form data", false);
        Phone.select(Phone.item("Form page"));
        Phone.page("Form page");
        // With saving off, the reopened form starts empty.
        assertEquals("", items(TextField.class).get(0).getString());
        Phone.misc("Save form data", true);
    }

} // FormsTest
