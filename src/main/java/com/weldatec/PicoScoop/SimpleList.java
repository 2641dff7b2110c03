package com.weldatec.PicoScoop;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

final class SimpleList extends List
{
    /* Create an implicit List with a specific title; the type is ignored. */
    public SimpleList(String text, int type)
    {
        // Selecting an element fires the list's select command at once.
        super(text, List.IMPLICIT);
    }

    /* Appends a specific element to the List */
    public final int append(String text, Image icon)
    {
        return super.append(text, icon);
    }

} // SimpleList
