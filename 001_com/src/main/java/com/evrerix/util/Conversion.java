package com.evrerix.util;

/** Provides static methods for encoding and decoding various types. */
public class Conversion {
    /**
     * Writes 8 bytes big-endian at bytes[offset..offset+7]; e.g. 0x0102030405060708 gives 01 02 03
     * 04 05 06 07 08. Without room it throws ArrayIndexOutOfBoundsException, and the offset change
     * stays local.
     */
    public static void longToBytes(byte[] bytes, int offset, long value) {
        bytes[offset++] =(byte)((value >> 56) & 0xFF);
        bytes[offset++] =(byte)((value >> 48) & 0xFF);
        bytes[offset++] =(byte)((value >> 40) & 0xFF);
        bytes[offset++] =(byte)((value >> 32) & 0xFF);
        bytes[offset++] =(byte)((value >> 24) & 0xFF);
        bytes[offset++] =(byte)((value >> 16) & 0xFF);
        bytes[offset++] =(byte)((value >>  8) & 0xFF);
        bytes[offset++] =(byte)((value >>  0) & 0xFF);
    }
    
    /**
     * Same 8 bytes in little-endian order: 0x0102030405060708 gives 08 07 06 05 04 03 02 01.
     */
    public static void longToBytesLE(byte[] bytes, int offset, long value) {
        bytes[offset++] =(byte)((value >>  0) & 0xFF);
        bytes[offset++] =(byte)((value >>  8) & 0xFF);
        bytes[offset++] =(byte)((value >> 16) & 0xFF);
        bytes[offset++] =(byte)((value >> 24) & 0xFF);
        bytes[offset++] =(byte)((value >> 32) & 0xFF);
        bytes[offset++] =(byte)((value >> 40) & 0xFF);
        bytes[offset++] =(byte)((value >> 48) & 0xFF);
        bytes[offset++] =(byte)((value >> 56) & 0xFF);
    }
    
    /**
     * 4 bytes big-endian; e.g. 0x12345678 gives 12 34 56 78.
     */
    public static void intToBytes(byte[] bytes, int offset, int value) {
        bytes[offset++] =(byte)((value >> 24) & 0xFF);
        bytes[offset++] =(byte)((value >> 16) & 0xFF);
        bytes[offset++] =(byte)((value >>  8) & 0xFF);
        bytes[offset++] =(byte)((value >>  0) & 0xFF);
    }
    
    public static void intToBytesLE(byte[] bytes, int offset, int value) {
        bytes[offset++] =(byte)((value >>  0) & 0xFF);
        bytes[offset++] =(byte)((value >>  8) & 0xFF);
        bytes[offset++] =(byte)((value >> 16) & 0xFF);
        bytes[offset++] =(byte)((value >> 24) & 0xFF);
    }
    
    /**
     * The shift sign-extends negative values, but the mask keeps only the wanted byte.
     */
    public static void shortToBytes(byte[] bytes, int offset, short value) {
        bytes[offset++] =(byte)((value >>  8) & 0xFF);
        bytes[offset++] =(byte)((value >>  0) & 0xFF);
    }
    
    public static void shortToBytesLE(byte[] bytes, int offset, short value) {
        bytes[offset++] =(byte)((value >>  0) & 0xFF);
        bytes[offset++] =(byte)((value >>  8) & 0xFF);
    }
    
    /**
     * Masking with 0xFF as a long stops sign extension. Without it, byte 0x80 would widen to all
     * ones above bit 7 and fill every higher byte.
     */
    public static long bytesToLong(byte[] bytes, int offset) {
        long value = 0;
        
        value = value
                | (bytes[offset++] & 0xFFl) << 56l
                | (bytes[offset++] & 0xFFl) << 48l
                | (bytes[offset++] & 0xFFl) << 40l
                | (bytes[offset++] & 0xFFl) << 32l
                | (bytes[offset++] & 0xFFl) << 24l
                | (bytes[offset++] & 0xFFl) << 16l
                | (bytes[offset++] & 0xFFl) <<  8l
                | (bytes[offset++] & 0xFFl) <<  0l;
        
        return value;
    }
    
    public static long bytesToLongLE(byte[] bytes, int offset) {
        long value = 0;
        
        value = value
                | (bytes[offset++] & 0xFFl) <<  0l
                | (bytes[offset++] & 0xFFl) <<  8l
                | (bytes[offset++] & 0xFFl) << 16l
                | (bytes[offset++] & 0xFFl) << 24l
                | (bytes[offset++] & 0xFFl) << 32l
                | (bytes[offset++] & 0xFFl) << 40l
                | (bytes[offset++] & 0xFFl) << 48l
                | (bytes[offset++] & 0xFFl) << 56l;
        
        return value;
    }
    
    /**
     * Inverse of intToBytes. Bytes 80 00 00 01 give -2147483647, since the top bit lands in the
     * sign bit.
     */
    public static int bytesToInt(byte[] bytes, int offset) {
        int value = 0;
        
        value = value
                | (bytes[offset++] & 0xFF) << 24
                | (bytes[offset++] & 0xFF) << 16
                | (bytes[offset++] & 0xFF) <<  8
                | (bytes[offset++] & 0xFF) <<  0;
        
        return value;
    }
    
    public static int bytesToIntLE(byte[] bytes, int offset) {
        int value = 0;
        
        value = value
                | (bytes[offset++] & 0xFF) <<  0
                | (bytes[offset++] & 0xFF) <<  8
                | (bytes[offset++] & 0xFF) << 16
                | (bytes[offset++] & 0xFF) << 24;
        
        return value;
    }
    
    /**
     * The casts keep the low 16 bits, so bytes FF FE give -2.
     */
    public static short bytesToShort(byte[] bytes, int offset) {
        short value = 0;
        
        value = (short)((short)(value
                | (bytes[offset++] & 0xFF) <<  8)
                | (bytes[offset++] & 0xFF) <<  0);
        
        return value;
    }
    
    public static short bytesToShortLE(byte[] bytes, int offset) {
        short value = 0;
        
        value = (short)((short)(value
                | (bytes[offset++] & 0xFF) <<  0)
                | (bytes[offset++] & 0xFF) <<  8);
        
        return value;
    }
    
    /**
     * Decodes bytes with the platform default charset up to a zero byte, which must exist at or
     * after offset, or the read runs off the array. The terminator is not included.
     */
    public static String bytesToString(byte[] bytes, int offset) {
        int start = offset;
        
        while(bytes[offset] != (byte)0) {
            offset++;
        }
        
        return new String(bytes, start, offset - start);
    }
    
    /**
     * Encodes with the platform default charset, so the byte count can exceed the character count.
     * Needs sBytes.length + 1 free bytes and returns the index just past the terminator.
     */
    public static int stringToBytes(byte[] bytes, int offset, String string) {
        byte[] sBytes = string.getBytes();
        
        System.arraycopy(sBytes, 0, bytes, offset, sBytes.length);
        offset += sBytes.length;
        
        // Strings are written null-terminated
        bytes[offset++] =(byte)0;
        
        return offset;
    }
    
    /**
     * Two lowercase hex digits per byte, negative bytes included: {0x0A, (byte)0xFF} gives "0aff".
     */
    public static String bytesToHex(byte[] bytes) {
        StringBuilder result = new StringBuilder();
        
        for(int idx = 0; idx < bytes.length; idx++) {
            result.append(String.format("%02x", bytes[idx]));
        }
        
        return result.toString();
    }
    
    /**
     * Accepts either case. "abc" is padded to "0abc" and gives {0x0a, 0xbc}; a non-hex pair throws
     * NumberFormatException.
     */
    public static byte[] hexToBytes(String text) {
        // Odd numbers of characters should be padded out with a leading zero
        if(text.length() % 2 != 0) {
            text = "0" + text;
        }
        
        byte[] bytes = new byte[text.length() / 2];
        
        for(int idx = 0; idx < text.length(); idx += 2) {
            int value = Integer.parseInt(text.substring(idx, idx + 2), 16);
            bytes[idx / 2] = (byte)(value & 0xFF);
        }
        
        return bytes;
    }
    
    /**
     * Converts a short's endianness.
     * @param value short to convert.
     * @return The converted short.
     */
    public static short reverse(short value) {
        // Swaps the two bytes: 0x1234 gives 0x3412.
        return (short)(
                (value >> 0 & 0xFF) << 8 |
                (value >> 8 & 0xFF) << 0);
    }
    
    /**
     * Converts an int's endianness.
     * @param value int to convert.
     * @return The converted int.
     */
    public static int reverse(int value) {
        // Byte order reversed: 0x12345678 gives 0x78563412.
        return (value >>  0 & 0xFF) << 24
                | (value >>  8 & 0xFF) << 16
                | (value >> 16 & 0xFF) <<  8
                | (value >> 24 & 0xFF) <<  0;
    }
    
    /**
     * Converts a long's endianness.
     * @param value long to convert.
     * @return The converted long.
     */
    public static long reverse(long value) {
        // Each byte is masked before shifting, so the sign bits of a negative value do not spill
        // into other positions.
        return (value >>  0 & 0xFF) << 56
                | (value >>  8 & 0xFF) << 48
                | (value >> 16 & 0xFF) << 40
                | (value >> 24 & 0xFF) << 32
                | (value >> 32 & 0xFF) << 24
                | (value >> 40 & 0xFF) << 16
                | (value >> 48 & 0xFF) <<  8
                | (value >> 56 & 0xFF) <<  0;
    }
    
    /**
     * Converts a positive signal value to dBm, scaling linearly from -110;
     * 99 maps to -110. Values not above zero are returned unchanged.
     * @param in the signal value
     * @return units of dBm 
     */
    public static float toRSSI(float in) {
        // Linear scale of 1.09375 dBm per step: 1 gives -108.90625 and 31 gives -76.09375.
        if (in > 0) {
            // 99 is mapped to -110 outright. The scale would give -1.71875.
            if (in == 99)
                return -110;
            else
                return -110 + in * 1.09375f;
        }
        return in;
    }
    
    /**
     * Converts a velocity in nautical miles per hour to one in kilometers per hour.
     * @param knots velocity in nautical miles per hour
     * @return velocity in kilometers per hour
     */
    public static float knotsToKph(float knots) {
        // 10 knots gives 18.52 km/h.
        return knots * 1.852f;
    }
    
    /**
     * Converts a velocity in miles per hour to one in kilometers per hour.
     * @param mph The velocity in miles per hour.
     * @return The velocity in kilometers per hour.
     */
    public static float mphToKph(float mph) {
        return mph * 1.609344f;
    }
}
