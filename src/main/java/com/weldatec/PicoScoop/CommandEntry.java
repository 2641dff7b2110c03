package com.weldatec.PicoScoop;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Item;

final class CommandEntry
{

    public byte    type;
    public Command command;
    public String  label;
    public Object  payload;

    /**
     * The item argument is ignored; the string payload is stored as an Object.
     */
    public CommandEntry(Command command, Item item, byte type, String payload, String text)
    {
        this.type = type;
        this.command = command;
        this.label = text;
        this.payload = (Object) payload;
    } // CommandEntry()

    //----------------------------------------------------------------------------

    public CommandEntry(Command command, Item item, byte type, MenuEntry element)
    {
        // The command argument is not kept; the MenuEntry becomes the payload and label stays
        // null.
        this.type = type;
        this.command = null;
        this.label = null;
        this.payload = (Object) element;
    } // CommandEntry()

} // CommandEntry
