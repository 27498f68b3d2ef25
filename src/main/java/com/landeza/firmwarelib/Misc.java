/*
 * Maps the three format codes to a display name, a file-name regex and a default extension; each
 * lookup has a fallback value for an unknown code instead of an exception.
 */
package com.landeza.firmwarelib;

/**
 * Names and file name patterns of the firmware file formats
 */
public class Misc
{
    public final static int FILE_FORMAT_HEX  = 0;
    public final static int FILE_FORMAT_SREC = 1;
    public final static int FILE_FORMAT_BIN  = 2;

    public static String getFileFormatString(int fileFormat)
    {
        switch (fileFormat)
        {
            case FILE_FORMAT_HEX:  return "Intel HEX";
            case FILE_FORMAT_SREC: return "Motorola SRec";
            case FILE_FORMAT_BIN:  return "Raw binary";
            default: return "Unknown";
        }
    }

    // case-insensitive regex for String.matches against a whole path
    public static String getFileFormatPattern(int fileFormat)
    {
        switch (fileFormat)
        {
            case FILE_FORMAT_HEX:  return "(?i).*\\.hex";
            // SREC files come under several extensions, all accepted in any letter case.
            case FILE_FORMAT_SREC: return "(?i).*\\.(srec|s19|s28|s37|mot)";
            case FILE_FORMAT_BIN:  return "(?i).*\\.bin";
            default: return "(?!)";  // matches nothing
        }
    }

    public static String getFileFormatDefaulExt(int fileFormat)
    {
        switch (fileFormat)
        {
            case FILE_FORMAT_HEX:  return "hex";
            case FILE_FORMAT_SREC: return "srec";
            case FILE_FORMAT_BIN:  return "bin";
            // Extension without its dot; an unknown code gives "".
            default: return "";
        }
    }
}
