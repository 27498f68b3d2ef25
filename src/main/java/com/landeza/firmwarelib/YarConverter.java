package com.landeza.firmwarelib;

public class YarConverter
{
    // unsigned value of a byte, 0..255
    public static int ByteToUInt(byte b)
    {
        return b & 0xff;
    }
}
