package com.evrerix.bep;

import com.evrerix.io.LimitedInputStream;
import com.evrerix.util.Conversion;
import com.evrerix.util.Utils;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * A {@link PayloadNode} for carrying odometer information (version 1).
 */
public class OdometerPayload_v1 extends PayloadNode {
    
    /* The payload indicator bits. */
    private static final int MASK_ODOMETER = 0xC000;
    /**
     * This is version 1 within the two-bit field 0xC000.
     */
    private static final int MASKED_VERSION = 0x4000;
    
    static {
        BEPMessage.registerNodeType(MASK_ODOMETER, MASKED_VERSION);
    }
    
    /** For instantiation by the framework. */
    public OdometerPayload_v1() {
        // Nothing to do
    }

    /** Reads this node's fields from the network. */
    @Override
    protected void readData(DataInputStream input) throws IOException {
        try {
            // This byte gives the length of the content after it. getBytes writes 4.
            int length = input.readByte() & 0xFF; // Convert to unsigned
            
            LimitedInputStream sub = new LimitedInputStream(input);
            sub.setLimit(length);
            
            try {
                DataInputStream subIn = new DataInputStream(sub);
                
                // The odometer is read as a signed little-endian int, so counts above 2147483647
                // come out negative.
                odometer = Conversion.reverse(subIn.readInt());
            }
            finally {
                sub.discardToCompletion();
            }
        }
        catch(IOException ioe) {
            throw new IOException("Badly formatted Odometer (OD1) data", ioe);
        }
    }

    /** The currently-measured odometer. */
    private int odometer;
    
    /**
     * Create an OdometerPayload.
     * 
     * @param odometer See {@link #getOdometer()}.
     */
    public OdometerPayload_v1(int odometer) {
        this.odometer = odometer;
    }
    
    
    /** Fetch the current odometer as last reported by the device. */
    public int getOdometer() {
        return odometer;
    }

    @Override
    public byte[] getBytes() {
        // Content = 1 u8 for the size, 1 u32
        byte[] buffer = new byte[getLength()];
        // This is 4, the count of bytes after the length byte.
        buffer[0] = (byte)(buffer.length - 1);

        // The value is written little-endian, the byte order that readData undoes with
        // Conversion.reverse.
        Conversion.intToBytesLE(buffer, 1, odometer);
        
        return buffer;
    }

    @Override
    public int getLength() {
        // Content = 1 u8 for the size, 1 u32
        return 1 + 4;
    }

    @Override
    public int getPayloadIndicator() {
        return MASKED_VERSION;
    }

    @Override
    public long getMask() {
        return MASK_ODOMETER;
    }

    @Override
    public int getPosition() {
        return 5;
    }
    
    
    @Override
    public String toString(int indent) {
        String pad = Utils.multiplyChar(' ', indent);
        StringBuilder str = new StringBuilder();
        
        // %,d groups digits by locale. For example, 1234567 prints as 1,234,567 in an English
        // locale.
        str.append(String.format("%sOdometer Meters: %,d\n", pad, odometer));
        
        return str.toString();
    }
}
