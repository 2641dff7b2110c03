/*
 * Callback that receives input one byte per onByte call.
 */
package com.weldatec.PicoScoop;

public interface ByteListener
{
    public void onByte(byte b);
} // ByteListener
