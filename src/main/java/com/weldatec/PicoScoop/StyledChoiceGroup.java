package com.weldatec.PicoScoop;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Image;

/**
 * Choice group whose elements can take the application's base font, depending on two settings
 * bits.
 */
final class StyledChoiceGroup extends ChoiceGroup // MIDP2 Only
{

    /* 
     * Constructs a new choice group with a specific type, title, and list of Strings.
     * The images are ignored.
     */
    public StyledChoiceGroup(String text, int type, String[] labels, Image[] icons)
    {
        super(text, type, labels, null);
    }

    /* 
     * Creates a new empty choice group with a specific type and no title.
     */
    public StyledChoiceGroup(String text, int type)
    {
        super(null, type);
    }

    /* Appends a specific element to the choice group */
    public final int append(String text, Image icon)
    {
        int index = super.append(text, icon);
        // The base font is applied only when the first-run check has run (bit 0 of firstRunFlags)
        // and list elements took their own font there (bit 0 of listFontFlags clear); otherwise the
        // element keeps the device font.
        if ((PicoScoop.settings.listFontFlags & 1) == 0) 
        {
            if ((PicoScoop.settings.firstRunFlags & 1) == 1)
            {
                this.setFont(index, PicoScoop.baseFont);
            }
        }
        return index;
    }

} // StyledChoiceGroup
