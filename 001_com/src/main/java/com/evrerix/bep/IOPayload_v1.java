package com.evrerix.bep;

import com.evrerix.io.LimitedInputStream;
import com.evrerix.util.Conversion;
import com.evrerix.util.Utils;

import java.io.DataInputStream;
import java.io.IOException;

/** A {@link PayloadNode} for carrying I/O data (version 1). */
public class IOPayload_v1 extends PayloadNode {
    
    /* The payload indicator bits. */
    private static final int MASK_IO = 0xC;
    /**
     * The node is present at version 1 when the message's first word ANDed with MASK_IO equals
     * this value. 0x4 is 1 in the two-bit field 0xC.
     */
    private static final int MASKED_VERSION = 0x4;
    
    /**
     * These bit values apply after the flag word is byte-swapped. DI1-DI4 and IGN come from the
     * first flag byte, which getBytes writes at buffer[1].
     */
    private static final int FLAG_DI1 = 0x1;
    private static final int FLAG_DI2 = 0x2;
    private static final int FLAG_DI3 = 0x4;
    private static final int FLAG_DI4 = 0x8;
    
    private static final int FLAG_IGN = 0x10;
    
    /**
     * The DO flags sit in bits 16-18, which is the third flag byte. getBytes writes it at
     * buffer[3].
     */
    private static final int FLAG_DO1 = 0x10000;
    private static final int FLAG_DO2 = 0x20000;
    private static final int FLAG_DO3 = 0x40000;
    
    static {
        // Register this node type when we are loaded
        BEPMessage.registerNodeType(MASK_IO, MASKED_VERSION);
    }
    
    /** For instantiation by the framework. */
    public IOPayload_v1() {
        // Nothing to do
    }

    /** Reads this node's fields from the network. */
    @Override
    protected void readData(DataInputStream input) throws IOException {
        try {
            // This byte counts the content after itself. getBytes writes 20 here.
            int length = input.readByte() & 0xFF; // Convert to unsigned
            
            // Reads are bounded by the declared length, and the finally block skips whatever is
            // left of it. That leaves the outer stream at the next node even when the content is
            // longer than the fields read here.
            LimitedInputStream sub = new LimitedInputStream(input);
            sub.setLimit(length);
            
            try {
                DataInputStream subIn = new DataInputStream(sub);
                
                int flags = Conversion.reverse(subIn.readInt());
                
                di1 = (flags & FLAG_DI1) != 0;
                di2 = (flags & FLAG_DI2) != 0;
                di3 = (flags & FLAG_DI3) != 0;
                di4 = (flags & FLAG_DI4) != 0;
                
                ign = (flags & FLAG_IGN) != 0;
                
                do1 = (flags & FLAG_DO1) != 0;
                do2 = (flags & FLAG_DO2) != 0;
                do3 = (flags & FLAG_DO3) != 0;
                
                // Each float arrives as its IEEE 754 bit pattern, byte-swapped like the flag word.
                pwr = Float.intBitsToFloat(Conversion.reverse(subIn.readInt()));
                ai1 = Float.intBitsToFloat(Conversion.reverse(subIn.readInt()));
                ai2 = Float.intBitsToFloat(Conversion.reverse(subIn.readInt()));
                ai3 = Float.intBitsToFloat(Conversion.reverse(subIn.readInt()));
            }
            finally {
                sub.discardToCompletion();
            }
        }
        catch(IOException ioe) {
            // Any read failure, including content that is too short, is rethrown under this node's
            // name with the cause attached.
            throw new IOException("Badly formatted IO1 data", ioe);
        }
    }

    /** The states of the digital inputs. */
    private boolean di1, di2, di3, di4;
    
    /** The state of the ignition line. */
    private boolean ign;
    
    /** The states of the digital outputs. */
    private boolean do1, do2, do3;
    
    /** Values representing the power and three analog input levels. */
    private float pwr, ai1, ai2, ai3;
    
    /**
     * Create an IOPayload.
     * 
     * @param di1 See {@link #getDI1()}.
     * @param di2 See {@link #getDI2()}.
     * @param di3 See {@link #getDI3()}.
     * @param di4 See {@link #getDI4()}.
     * @param ign See {@link #getIGN()}.
     * @param do1 See {@link #getDO1()}.
     * @param do2 See {@link #getDO2()}.
     * @param do3 See {@link #getDO3()}.
     * @param pwr See {@link #getPower()}.
     * @param ai1 See {@link #getAI1()}.
     * @param ai2 See {@link #getAI2()}.
     * @param ai3 See {@link #getAI3()}.
     */
    public IOPayload_v1(boolean di1, boolean di2, boolean di3,
            boolean di4, boolean ign, boolean do1, boolean do2,
            boolean do3, float pwr, float ai1, float ai2, float ai3) {
        this.di1 = di1;
        this.di2 = di2;
        this.di3 = di3;
        this.di4 = di4;
        this.ign = ign;
        this.do1 = do1;
        this.do2 = do2;
        this.do3 = do3;
        this.pwr = pwr;
        this.ai1 = ai1;
        this.ai2 = ai2;
        this.ai3 = ai3;
    }
    
    /** Check digital input 1. */
    public boolean getDI1() {
        return di1;
    }
    
    /** Check digital input 2. */
    public boolean getDI2() {
        return di2;
    }
    
    /** Check digital input 3. */
    public boolean getDI3() {
        return di3;
    }
    
    /** Check digital input 4. */
    public boolean getDI4() {
        return di4;
    }
    
    /** Check the ignition line. */
    public boolean getIGN() {
        return ign;
    }
    
    
    /** Check digital output 1. */
    public boolean getDO1() {
        return do1;
    }

    /** Check digital output 2. */
    public boolean getDO2() {
        return do2;
    }

    /** Check digital output 3. */
    public boolean getDO3() {
        return do3;
    }
    
    
    /** Fetch the current power level. */
    public float getPower() {
        return pwr;
    }
    
    /** Fetch the current analog input level 1. */
    public float getAI1() {
        return ai1;
    }
    
    /** Fetch the current analog input level 2. */
    public float getAI2() {
        return ai2;
    }
    
    /** Fetch the current analog input level 3. */
    public float getAI3() {
        return ai3;
    }
    

    @Override
    public byte[] getBytes() {
        // 21 bytes: 1 length byte, 4 flag bytes and four 4-byte floats. buffer[0] becomes 20, the
        // count of bytes after itself.
        byte[] buffer = new byte[getLength()];
        buffer[0] = (byte)(buffer.length - 1);
        
        buffer[1] = buildFlags(di1, di2, di3, di4, ign);
        // Bytes 2 and 4 carry no flags and stay zero.
        buffer[2] = 0; // Flags continued
        buffer[3] = buildFlags(do1, do2, do3);
        buffer[4] = 0; // Flags continued
        
        Conversion.intToBytesLE(buffer, 5, Float.floatToIntBits(pwr));
        Conversion.intToBytesLE(buffer, 9, Float.floatToIntBits(ai1));
        Conversion.intToBytesLE(buffer, 13, Float.floatToIntBits(ai2));
        Conversion.intToBytesLE(buffer, 17, Float.floatToIntBits(ai3));
        
        return buffer;
    }

    @Override
    public int getLength() {
        return 21;
    }

    @Override
    public int getPayloadIndicator() {
        return MASKED_VERSION;
    }

    @Override
    public long getMask() {
        return MASK_IO;
    }

    @Override
    public int getPosition() {
        // Nodes are sorted by this value, so this payload comes after positions 1 and 2 and before
        // positions 4 to 8.
        return 3;
    }
    
    
    @Override
    public String toString(int indent) {
        String pad = Utils.multiplyChar(' ', indent);
        StringBuilder str = new StringBuilder();
        
        str.append(String.format("%sDI1: %b\n", pad, di1));
        str.append(String.format("%sDI2: %b\n", pad, di2));
        str.append(String.format("%sDI3: %b\n", pad, di3));
        str.append(String.format("%sDI4: %b\n", pad, di4));
        
        str.append(String.format("%sDO1: %b\n", pad, do1));
        str.append(String.format("%sDO2: %b\n", pad, do2));
        str.append(String.format("%sDO3: %b\n", pad, do3));
        
        str.append(String.format("%sIGN: %b\n", pad, ign));
        
        str.append(String.format("%sAI1: %f\n", pad, ai1));
        str.append(String.format("%sAI2: %f\n", pad, ai2));
        str.append(String.format("%sAI3: %f\n", pad, ai3));
        
        str.append(String.format("%sPWR: %f\n", pad, pwr));
        
        return str.toString();
    }

}
