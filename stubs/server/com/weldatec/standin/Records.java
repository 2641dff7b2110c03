/*
 * Part of the stand-in server (see StandInServer): writes the page records of PROTOCOL.md.
 */
package com.weldatec.standin;

import java.io.DataOutputStream;
import java.io.IOException;

final class Records
{

    private Records()
    {
    } // Records()

    //----------------------------------------------------------------------------

    /** 1: text, with its style (0 plain, 1 bold, 2 italic, 3 both) and size (0, 1 smaller, 2 larger). */
    static void text(DataOutputStream out, int style, int size, String text) throws IOException
    {
        out.writeByte(1);
        out.writeByte(style);
        out.writeByte(size);
        out.writeUTF(text);
    } // text()

    //----------------------------------------------------------------------------

    /** 3: a still image; wide: first is handed to the platform, else a non-empty second is a link. */
    static void image(DataOutputStream out, boolean wide, byte[] png, String first, String second) throws IOException
    {
        out.writeByte(3);
        out.writeBoolean(false);
        out.writeBoolean(wide);
        StandInServer.writeBytes(out, png);
        out.writeUTF(first);
        out.writeUTF(second);
    } // image()

    //----------------------------------------------------------------------------

    /** 4: a link. */
    static void link(DataOutputStream out, boolean wide, String text, String url, int style, int size) throws IOException
    {
        out.writeByte(4);
        out.writeBoolean(wide);
        out.writeUTF(text);
        out.writeUTF(url);
        out.writeByte(style);
        out.writeByte(size);
    } // link()

    //----------------------------------------------------------------------------

    /** 5: the page title. */
    static void title(DataOutputStream out, String title) throws IOException
    {
        out.writeByte(5);
        out.writeUTF(title);
    } // title()

} // Records
