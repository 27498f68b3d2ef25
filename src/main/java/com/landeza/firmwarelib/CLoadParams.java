package com.landeza.firmwarelib;

/**
 * Parameters of loading a firmware file
 */
public class CLoadParams
{
    public int pageSize = 1024;
    public int startAddress;    // raw binary only
}
