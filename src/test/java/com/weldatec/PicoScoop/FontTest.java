/*
 * Turns on the font row of the headlines page through Misc settings, picks its third size and
 * checks that the size takes effect and outlasts a restart of the app.
 */
package com.weldatec.PicoScoop;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;

public class FontTest
{

    /** The "A" links of the page's font row. */
    private static java.util.List<StringItem> fontRow(Form page)
    {
        java.util.List<StringItem> row = new ArrayList<StringItem>();
        for (int i = 0; i < page.size(); i++)
        {
            // The three links share the label "A ", so they are found by text and told apart by
            // their order on the page.
            if (page.get(i) instanceof StringItem && "A ".equals(((StringItem) page.get(i)).getText()))
            {
                row.add((StringItem) page.get(i));
            }
        }
        return row;
    }

    @Test
    public void setFontRowSetsTheSizeAndKeepsItForTheNextStart() throws Exception
    {
        Phone.start(true);
        Phone.page("Headlines");
        Phone.misc("Enable 'Set font'", true);
        Form page = Phone.refresh();
        java.util.List<StringItem> row = fontRow(page);
        assertEquals(3, row.size());
        java.util.List<String> texts = Phone.texts(page);
        // The "(Set font)" label follows the last link.
        assertEquals("(Set font)", texts.get(texts.lastIndexOf("A ") + 1));

        // The third link must set fontSize 2, which the app turns into a large base font.
        Phone.select(row.get(2));
        Phone.waitFor("large font", d -> PicoScoop.settings.fontSize == 2);
        assertEquals(Font.SIZE_LARGE, PicoScoop.baseFont.getSize());

        Phone.command("Exit");
        Phone.waitForTitle("Launcher");
        Phone.command("Start");
        // MicroEmulator 2.0.4 ignores StringItem fonts and appearance modes, so the restyled page
        // cannot be read back; the size kept in the settings can.
        assertEquals(3, fontRow(Phone.page("Headlines")).size());
        assertEquals(Font.SIZE_LARGE, PicoScoop.baseFont.getSize());
        Phone.command("Settings");
        ((List) Phone.waitForTitle("Settings")).setSelectedIndex(1, true);
        Phone.command("Select");
        assertEquals(2, ((ChoiceGroup) ((Form) Phone.waitForTitle("Misc Settings")).get(0)).getSelectedIndex());
    }

} // FontTest
