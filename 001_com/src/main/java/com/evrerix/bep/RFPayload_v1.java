package com.evrerix.bep;

import com.evrerix.io.LimitedInputStream;
import com.evrerix.util.Utils;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * A {@link PayloadNode} for carrying RF information (version 1).
 */
public class RFPayload_v1 extends PayloadNode {
    
    /* The payload indicator bits. */
    private static final int MASK_RF = 0x30;
    /**
     * This is version 1 in the field 0x30, which RFPayload_v2 shares with 0x20.
     */
    private static final int MASKED_VERSION = 0x10;
    
    static {
        BEPMessage.registerNodeType(MASK_RF, MASKED_VERSION);
    }
    
    /** For instantiation by the framework. */
    public RFPayload_v1() {
        // Nothing to do
    }

    /** Reads this node's fields from the network. */
    @Override
    protected void readData(DataInputStream input) throws IOException {
        try {
            int length = input.readByte() & 0xFF; // Convert to unsigned
            
            LimitedInputStream sub = new LimitedInputStream(input);
            sub.setLimit(length);
            
            try {
                DataInputStream subIn = new DataInputStream(sub);
                
                // The read is signed, so wire bytes 0x80-0xFF come out negative and are kept as
                // they are.
                int enc = subIn.readByte();
                
                // Special handling for error values
                if(enc < 0) {
                    // Preserve the error value
                    rssi = enc;
                    rssiIsError = true;
                }
                else if(enc == 0) {
                    rssi = -113.0f;
                }
                else if(enc == 1) {
                    rssi = -111.0f;
                }
                else if(2 <= enc && enc <= 30) {
                    // Values step by 2: code 2 gives -109 and code 30 gives -53.
                    rssi = -109.0f + 2.0f * (enc - 2);
                }
                else if(enc == 31) {
                    rssi = -51.0f;
                }
                else {
                    // Codes 32 to 127 land here and read as 0.
                    rssi = (float)0;
                }
            }
            finally {
                sub.discardToCompletion();
            }
        }
        catch(IOException ioe) {
            throw new IOException("Badly formatted RF1 data", ioe);
        }
    }

    /** The reported RSSI. */
    private float rssi;

    /** Whether {@link #rssi} holds an error value read from the network. */
    private boolean rssiIsError;
    
    /**
     * Create an RFPayload.
     * 
     * @param rssi See {@link #getRSSI()}.
     */
    public RFPayload_v1(float rssi) {
        this.rssi = rssi;
    }
    
    
    /** Fetch the reported RSSI. */
    public float getRSSI() {
        return rssi;
    }

    @Override
    public byte[] getBytes() {
        // Content = 1 u8 for the size, 1 u8 for the value
        byte[] buffer = new byte[getLength()];
        
        // The content is a single byte, so this is 1.
        buffer[0] = (byte)(buffer.length - 1);
        
        if(rssiIsError) {
            // Write the error value back as it was read
            buffer[1] = (byte)rssi;
        }
        else if(rssi < -112) {
            buffer[1] = (byte)0;
        }
        else if(rssi < -110) {
            buffer[1] = (byte)1;
        }
        else if(rssi < -51) {
            // This inverts the 2..30 step, with the cast truncating toward zero. For example, -60
            // gives 2 + 24.5 = 26, and -110 gives 1.5, which becomes 1.
            buffer[1] = (byte)(2 + 0.5f * (rssi + 109.0f));
        }
        else if(rssi < -50) {
            buffer[1] = (byte)31;
        }
        else {
            buffer[1] = (byte)32;
        }

        return buffer;
    }

    @Override
    public int getLength() {
        // Content = 1 u8 for the size, 1 u8 for the value
        return 2;
    }

    @Override
    public int getPayloadIndicator() {
        return MASKED_VERSION;
    }

    @Override
    public long getMask() {
        return MASK_RF;
    }

    @Override
    public int getPosition() {
        // This is the same position as RFPayload_v2.
        return 2;
    }
    
    
    @Override
    public String toString(int indent) {
        String pad = Utils.multiplyChar(' ', indent);
        StringBuilder str = new StringBuilder();
        
        str.append(String.format("%sRSSI: %f\n", pad, rssi));
        
        return str.toString();
    }
}
