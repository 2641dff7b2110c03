package com.weldatec.PicoScoop;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Item;

/**
 * One menu element; type decides which fields are meaningful, and fields a constructor does not
 * set stay null or 0.
 */
final class MenuEntry
{

    byte        type;
    byte[]      data;
    Item        item;
    String      text;
    String      name;
    String      extra;
    String[]    choices;
    String[]    values;
    int         index;
    Command     command;

    // Entry with data and name
    public MenuEntry(byte type, byte[] data, String name)
    {
        this.type = type;
        this.text = null;
        this.data = data;
        this.item = null;
        this.index = 0;
        this.choices = null;
        this.values = null;
        this.name = name;
        this.command = null;
    } // MenuEntry()

    //----------------------------------------------------------------------------

    // Entry with text and index
    public MenuEntry(byte type, String name, int index)
    {
        this.type = type;
        // This constructor stores its name argument in text; the name field stays null.
        this.text = name;
        this.item = null;
        this.index = index;
        this.choices = null;
        this.values = null;
        this.data = null;
        this.name = null;
        this.command = null;
    } // MenuEntry()

    //----------------------------------------------------------------------------

    // Select: item, choices, and values
    public MenuEntry(byte type, StyledChoiceGroup item, String[] choices, String[] values)
    {
        // index is left at its default of 0, and extra stays null, as in the other constructors
        // that do not set it.
        this.type = type;
        this.data = null;
        this.text = null;
        this.item = item;
        this.choices = choices;
        this.values = values;
        this.name = null;
        this.command = null;
    } // MenuEntry()

    //----------------------------------------------------------------------------

    // Entry with text and extra
    public MenuEntry(byte type, String text, String extra)
    {
        this.type = type;
        this.data = null;
        this.text = text;
        this.item = null;
        this.extra = extra;
        this.choices = null;
        this.values = null;
        this.name = null;
        this.command = null;
    } // MenuEntry()

} // MenuEntry
