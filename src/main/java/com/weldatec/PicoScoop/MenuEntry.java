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
    byte[]      image;
    Item        item;
    String      text;
    String      name;
    String      value;
    String      action;
    String[]    names;
    String[]    values;
    int         maxLength;
    Command     command;

    // Entry with data and name
    public MenuEntry(byte type, byte[] data, String name)
    {
        this.type = type;
        this.text = null;
        this.image = data;
        this.item = null;
        this.maxLength = 0;
        this.names = null;
        this.values = null;
        this.name = name;
        this.command = null;
    } // MenuEntry()

    //----------------------------------------------------------------------------

    // Entry with name and maxLength
    public MenuEntry(byte type, String name, int maxLength)
    {
        this.type = type;
        this.text = null;
        this.item = null;
        this.maxLength = maxLength;
        this.names = null;
        this.values = null;
        this.image = null;
        this.name = name;
        this.command = null;
    } // MenuEntry()

    //----------------------------------------------------------------------------

    // Select: item, names, and values
    public MenuEntry(byte type, StyledChoiceGroup item, String[] choices, String[] values)
    {
        // maxLength is left at its default of 0, and value stays null, as in the other
        // constructors that do not set it.
        this.type = type;
        this.image = null;
        this.text = null;
        this.item = item;
        this.names = choices;
        this.values = values;
        this.name = null;
        this.command = null;
    } // MenuEntry()

    //----------------------------------------------------------------------------

    // Entry with name and value
    public MenuEntry(byte type, String name, String value)
    {
        this.type = type;
        this.image = null;
        this.text = null;
        this.item = null;
        this.value = value;
        this.names = null;
        this.values = null;
        this.name = name;
        this.command = null;
    } // MenuEntry()

} // MenuEntry
