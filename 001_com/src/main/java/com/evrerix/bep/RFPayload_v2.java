package com.evrerix.bep;

import com.evrerix.io.LimitedInputStream;
import com.evrerix.util.Utils;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * A {@link PayloadNode} for carrying RF information (version 2).
 */
public class RFPayload_v2 extends PayloadNode {
    
    /* The payload indicator bits. */
    private static final int MASK_RF = 0x30;
    /**
     * This is version 2 in the field 0x30, which RFPayload_v1 shares with 0x10.
     */
    private static final int MASKED_VERSION = 0x20;
    
    private static final int FLAG_ROAMING = 0x1;
    
    static {
        BEPMessage.registerNodeType(MASK_RF, MASKED_VERSION);
    }
    
    /** For instantiation by the framework. */
    public RFPayload_v2() {
        // Nothing to do
    }

    /** Reads this node's fields from the network. */
    @Override
    protected void readData(DataInputStream input) throws IOException {
        try {
            // The mask keeps the length in 0-255 before it is passed to setLimit.
            long length = input.readByte() & 0xFFL; // Convert to unsigned
            
            LimitedInputStream sub = new LimitedInputStream(input);
            sub.setLimit(length);
            
            try {
                DataInputStream subIn = new DataInputStream(sub);
                
                // The wire byte holds the negated RSSI as a signed byte. For example, 85 reads
                // back as -85, while bytes 0x80-0xFF give positive values.
                int enc = subIn.readByte();
                
                rssi = -enc;
                
                // Only bit 0 (roaming) is read; the other bits are ignored.
                byte flags = subIn.readByte();
                
                roaming = (flags & FLAG_ROAMING) != 0;
                
                // Each string stops at a NUL or after 32 bytes, whichever comes first.
                serviceType = readNullTerminatedString(subIn, 32);
                carrier = readNullTerminatedString(subIn, 32);
            }
            finally {
                sub.discardToCompletion();
            }
        }
        catch(IOException ioe) {
            throw new IOException("Badly formatted RF2 data", ioe);
        }
    }

    /** The reported RSSI. */
    private float rssi;
    
    /** The reported roaming status. */
    private boolean roaming;
    
    /** The reported service type. */
    private String serviceType;
    
    /** The reported carrier. */
    private String carrier;
    
    /**
     * Create an RFPayload.
     * 
     * @param rssi See {@link #getRSSI()}.
     * @param roaming See {@link #getRoaming()}.
     * @param serviceType See {@link #getServiceType()}.
     * @param carrier See {@link #getCarrier()}.
     */
    public RFPayload_v2(float rssi, boolean roaming, String serviceType,
            String carrier) {
        this.rssi = rssi;
        this.roaming = roaming;
        this.serviceType = serviceType;
        this.carrier = carrier;
    }
    
    
    /** Fetch the reported RSSI. */
    public float getRSSI() {
        return rssi;
    }
    
    /** Fetch the reported roaming status. */
    public boolean getRoaming() {
        return roaming;
    }
    
    /** Fetch the reported service type. */
    public String getServiceType() {
        return serviceType;
    }
    
    /** Fetch the reported carrier. */
    public String getCarrier() {
        return carrier;
    }

    @Override
    public byte[] getBytes() {
        // Content = 1 u8 for the size, 1 u8 for RSSI, 1 u8 for the flags, 2
        // null-terminated strings of up to 32 bytes
        byte[] buffer = new byte[getLength()];
        
        buffer[0] = (byte)(buffer.length - 1);
        
        // The float narrows to byte through int, truncating toward zero. For example, -85.7
        // becomes 85 and reads back as -85. Whole values from -127 to 127 round-trip.
        buffer[1] = (byte)-rssi;
        
        // Roaming goes in bit 0, matching FLAG_ROAMING.
        buffer[2] = buildFlags(roaming);
        
        // The strings start at offset 3, after the length, RSSI and flag bytes. Each is cut to 32
        // bytes and NUL-terminated.
        int next = writeNullTerminatedString(serviceType, buffer, 3, 32);
        writeNullTerminatedString(carrier, buffer, next, 32);

        return buffer;
    }

    /**
     * For example, service "LTE" and carrier "X" give 3 + 4 + 2 = 9, so buffer[0] is 8. A null
     * string throws NullPointerException.
     */
    @Override
    public int getLength() {
        // Content = 1 u8 for the size, 1 u8 for RSSI, 1 u8 for the flags, 2
        // null-terminated strings of up to 32 bytes
        return 1 + 1 + 1 + Math.min(32, serviceType.getBytes().length) + 1
               + Math.min(32, carrier.getBytes().length) + 1;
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
        return 2;
    }
    
    
    @Override
    public String toString(int indent) {
        String pad = Utils.multiplyChar(' ', indent);
        StringBuilder str = new StringBuilder();
        
        str.append(String.format("%sRSSI: %f\n", pad, rssi));
        str.append(String.format("%sRoaming: %b\n", pad, roaming));
        str.append(String.format("%sService Type: %s\n", pad, serviceType));
        str.append(String.format("%sCarrier: %s\n", pad, carrier));
        
        return str.toString();
    }
}
