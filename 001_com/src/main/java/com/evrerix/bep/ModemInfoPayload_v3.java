package com.evrerix.bep;

import com.evrerix.io.LimitedInputStream;
import com.evrerix.util.Conversion;
import com.evrerix.util.Utils;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * A {@link PayloadNode} for carrying a modem's or other device's name together with its model and
 * version information (version 3): what ModemInfoPayload_v1 and _v2 carry, in one payload.
 */
public class ModemInfoPayload_v3 extends PayloadNode {
    
    /* The payload indicator bits. */
    private static final int MASK_MODEM = 0xC0;
    /**
     * This is version 3 in the field 0xC0, which it shares with ModemInfoPayload_v1 (0x40) and
     * ModemInfoPayload_v2 (0x80).
     */
    private static final int MASKED_VERSION = 0xC0;
    
    static {
        BEPMessage.registerNodeType(MASK_MODEM, MASKED_VERSION);
    }
    
    /** For instantiation by the framework. */
    public ModemInfoPayload_v3() {
        // Nothing to do
    }

    /** Reads this node's fields from the network. */
    @Override
    protected void readData(DataInputStream input) throws IOException {
        try {
            // The length is a little-endian u16 counting the content after it.
            int length = Conversion.reverse(input.readShort()) & 0xFFFF;
            
            LimitedInputStream sub = new LimitedInputStream(input);
            sub.setLimit(length);
            
            try {
                DataInputStream subIn = new DataInputStream(sub);
                
                deviceName = readNullTerminatedString(subIn, 32);
                modelID = Conversion.reverse(subIn.readInt());
                fwVersion = readNullTerminatedString(subIn, 32);
                cfgVersion = readNullTerminatedString(subIn, 32);
                prlVersion = readNullTerminatedString(subIn, 32);
            }
            finally {
                sub.discardToCompletion();
            }
        }
        catch(IOException ioe) {
            throw new IOException("Badly formatted Modem (MI3) data", ioe);
        }
    }

    /** The device's name. */
    private String deviceName;
    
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
     * @param deviceName See {@link #getDeviceName()}.
     * @param modelID See {@link #getModelID()}.
     * @param fwVersion See {@link #getFWVersion()}.
     * @param cfgVersion See {@link #getCFGVersion()}.
     * @param prlVersion See {@link #getPRLVersion()}.
     */
    public ModemInfoPayload_v3(String deviceName, int modelID, String fwVersion,
            String cfgVersion, String prlVersion) {
        this.deviceName = deviceName;
        this.modelID = modelID;
        this.fwVersion = fwVersion;
        this.cfgVersion = cfgVersion;
        this.prlVersion = prlVersion;
    }
    
    
    /** Fetch the device name. */
    public String getDeviceName() {
        return deviceName;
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
        // Length+Name+ModelID+FW+CFG+PRL = 1 u16 + 1 NUL-terminated string + 1 u32 + 3
        // NUL-terminated strings, each string of up to 32 bytes
        byte[] buffer = new byte[getLength()];
        
        // The length counts what follows it.
        Conversion.shortToBytesLE(buffer, 0, (short)((buffer.length - 2) & 0xFFFF));
        
        int next = writeNullTerminatedString(deviceName, buffer, 2, 32);
        Conversion.intToBytesLE(buffer, next, modelID);
        next = writeNullTerminatedString(fwVersion, buffer, next + 4, 32);
        next = writeNullTerminatedString(cfgVersion, buffer, next, 32);
        writeNullTerminatedString(prlVersion, buffer, next, 32);
        
        return buffer;
    }

    @Override
    public int getLength() {
        return 2
                + Math.min(32, deviceName.getBytes().length) + 1
                + 4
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
        
        str.append(String.format("%sDevice Name: %s\n", pad, deviceName));
        str.append(String.format("%sModel ID: %d\n", pad, modelID));
        str.append(String.format("%sFW Version: %s\n", pad, fwVersion));
        str.append(String.format("%sCFG Version: %s\n", pad, cfgVersion));
        str.append(String.format("%sPRL Version : %s\n", pad, prlVersion));
        
        return str.toString();
    }

}
