package com.weldatec.PicoScoop;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Item;

final class CommandEntry
{

    public byte    type;
    public Command command;
    public String  url;
    public Object  data;

    /**
     * The item argument is ignored; the string payload is stored as an Object in data, and text
     * (a link's target, or a submit button's form id) in url.
     */
    public CommandEntry(Command command, Item item, byte type, String payload, String text)
    {
        this.type = type;
        this.command = command;
        this.url = text;
        this.data = payload;
    } // CommandEntry()

    //----------------------------------------------------------------------------

    public CommandEntry(Command command, Item item, byte type, MenuEntry element)
    {
        // The command argument is not kept; the MenuEntry becomes the data and url stays null.
        this.type = type;
        this.command = null;
        this.url = null;
        this.data = element;
    } // CommandEntry()

} // CommandEntry
