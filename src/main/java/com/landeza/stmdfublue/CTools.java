package com.landeza.stmdfublue;

/**
 * Byte order, hex text and path helpers. "Hf" methods put the high byte first, as the bootloader
 * frames numbers; the others put the low byte first, as STM32 memory holds them.
 */
public class CTools {

    public static int getDWORDFromBytes(byte[] buf, int offset){
        return (buf[offset] & 0xFF) | ((buf[offset + 1] & 0xFF) << 8)
                | ((buf[offset + 2] & 0xFF) << 16) | ((buf[offset + 3] & 0xFF) << 24);
    }

    public static void setDWORDToBytesHf(byte[] buf, int offset, int value){
        buf[offset] = (byte)(value >> 24);
        buf[offset + 1] = (byte)(value >> 16);
        buf[offset + 2] = (byte)(value >> 8);
        buf[offset + 3] = (byte)value;
    }

    public static int getUWordFromBytesHf(byte[] buf, int offset){
        return ((buf[offset] & 0xFF) << 8) | (buf[offset + 1] & 0xFF);
    }

    public static void setUWordToBytesHf(int value, byte[] buf, int offset){
        buf[offset] = (byte)(value >> 8);
        buf[offset + 1] = (byte)value;
    }

    /**
     * The unsigned value of 1 to 8 hex digits ("FFFFFFFF" gives 4294967295); def for any other
     * text.
     */
    public static long hexStrToInt(String text, int def){
        if(text.isEmpty() || text.length() > 8){
            return def;
        }
        long result = 0;
        for(int i = 0; i < text.length(); ++i){
            int digit = Character.digit(text.charAt(i), 16);
            if(digit < 0){
                return def;
            }
            result = (result << 4) | digit;
        }
        return result;
    }

    /**
     * The extension without its dot, "" when the file name has none.
     */
    public static String getFileExtFromPath(String path){
        int dot = path.lastIndexOf('.');
        if(dot <= path.lastIndexOf('/')){
            return "";
        }
        return path.substring(dot + 1);
    }
}
