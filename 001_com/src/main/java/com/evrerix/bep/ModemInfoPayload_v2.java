package com.evrerix.bep;

import com.evrerix.io.LimitedInputStream;
import com.evrerix.util.Conversion;
import com.evrerix.util.Utils;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * A {@link PayloadNode} for carrying modem and other devices' model and version
 * information (version 2).
 */
public class ModemInfoPayload_v2 extends PayloadNode {
    
    /* The payload indicator bits. */
    private static final int MASK_MODEM = 0xC0;
    /**
     * This is version 2 in the field 0xC0, which ModemInfoPayload_v1 shares with 0x40.
     */
    private static final int MASKED_VERSION = 0x80;
    
    static {
        BEPMessage.registerNodeType(MASK_MODEM, MASKED_VERSION);
    }
    
    /** For instantiation by the framework. */
    public ModemInfoPayload_v2() {
        // Nothing to do
    }

    /** Reads this node's fields from the network. */
    @Override
    protected void readData(DataInputStream input) throws IOException {
        try {
            // The length is a little-endian u16 counting the content after it. The mask below
            // undoes sign extension; without it, 0x8000 would come out negative.
            int length = Conversion.reverse(input.readShort());
            // Convert to unsigned
            length &= 0xFFFF;
            
            LimitedInputStream sub = new LimitedInputStream(input);
            // All field reads are bounded by the declared length, and the finally block skips any
            // unread remainder.
            sub.setLimit(length);
            
            try {
                DataInputStream subIn = new DataInputStream(sub);
                
                // The model ID is a little-endian signed int, matching intToBytesLE in getBytes.
                modelID = Conversion.reverse(subIn.readInt());
                // Each string stops at a NUL or after 32 bytes, whichever comes first.
                fwVersion = readNullTerminatedString(subIn, 32);
                cfgVersion = readNullTerminatedString(subIn, 32);
                prlVersion = readNullTerminatedString(subIn, 32);
            }
            finally {
                sub.discardToCompletion();
            }
        }
        catch(IOException ioe) {
            throw new IOException("Badly formatted Modem (MI2) data", ioe);
        }
    }

    /** The modem's Model ID. */
    private int modelID;
    
    /** The modem's firmware version. */
    private String fwVersion;
    
    /** The modem's configuration version. */
    private String cfgVersion;
    
    /** The modem's PRL version. */
    private String prlVersion;
    
    /**
     * Create a ModemInfoPayload.
     * 
     * @param modelID See {@link #getModelID()}.
     * @param fwVersion See {@link #getFWVersion()}.
     * @param cfgVersion See {@link #getCFGVersion()}.
     * @param prlVersion See {@link #getPRLVersion()}.
     */
    public ModemInfoPayload_v2(int modelID, String fwVersion,
            String cfgVersion, String prlVersion) {
        this.modelID = modelID;
        this.fwVersion = fwVersion;
        this.cfgVersion = cfgVersion;
        this.prlVersion = prlVersion;
    }
    
    
    /** Fetch the modem's Model ID. */
    public int getModelID() {
        return modelID;
    }
    
    /** Fetch the firmware version string. */
    public String getFWVersion() {
        return fwVersion;
    }
    
    /** Fetch the configuration version string. */
    public String getCFGVersion() {
        return cfgVersion;
    }
    
    /** Fetch the PRL version string. */
    public String getPRLVersion() {
        return prlVersion;
    }
    

    @Override
    public byte[] getBytes() {
        // Length+ModelID+FW+CFG+PRL = 1 u16 + 1 u32 + 3 NUL-terminated
        // strings of up to 32 bytes
        byte[] buffer = new byte[getLength()];
        
        // The fields are little-endian: the length of what follows at bytes 0-1, the model ID at
        // bytes 2-5, and the strings from byte 6 on.
        Conversion.shortToBytesLE(buffer, 0,
            (short)((buffer.length - 2) & 0xFFFF));
        
        Conversion.intToBytesLE(buffer, 2, modelID);
        
        // Each call returns the offset just past its NUL, so the three strings are packed back to
        // back.
        int next = writeNullTerminatedString(fwVersion, buffer, 6, 32);
        next = writeNullTerminatedString(cfgVersion, buffer, next, 32);
        writeNullTerminatedString(prlVersion, buffer, next, 32);
        
        return buffer;
    }

    /**
     * For example, fw "1.0", cfg "" and prl "5" give 6 + 4 + 1 + 2 = 13 bytes. Any null string
     * throws NullPointerException.
     */
    @Override
    public int getLength() {
        // Length+ModelID+FW+CFG+PRL = 1 u16 + 1 u32 + 3 NUL-terminated
        // strings of up to 32 bytes
        return 2 + 4
                + Math.min(32, fwVersion.getBytes().length) + 1
                + Math.min(32, cfgVersion.getBytes().length) + 1
                + Math.min(32, prlVersion.getBytes().length) + 1;
    }

    @Override
    public int getPayloadIndicator() {
        return MASKED_VERSION;
    }

    @Override
    public long getMask() {
        return MASK_MODEM;
    }

    @Override
    public int getPosition() {
        return 1;
    }
    
    
    @Override
    public String toString(int indent) {
        String pad = Utils.multiplyChar(' ', indent);
        StringBuilder str = new StringBuilder();
        
        str.append(String.format("%sModel ID: %d\n", pad, modelID));
        str.append(String.format("%sFW Version: %s\n", pad, fwVersion));
        str.append(String.format("%sCFG Version: %s\n", pad, cfgVersion));
        str.append(String.format("%sPRL Version : %s\n", pad, prlVersion));
        
        return str.toString();
    }

}
