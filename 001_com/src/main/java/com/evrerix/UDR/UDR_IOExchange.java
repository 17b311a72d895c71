package com.evrerix.UDR;

import com.evrerix.util.Conversion;

/**
 * UDR IO Exchange message.<br />
 * Command Number: 0x20
 */
public class UDR_IOExchange extends UDRMessage {
    /**
     * The flag constants are bytes, so each `(x & FLAG) == FLAG` test compares two values widened
     * to int the same way. For F_BIGENDIAN (-128), comparing against a plain int 0x80 would never
     * match a byte whose high bit is set.
     */
    public static final byte F_BIGENDIAN = (byte) 0x80;
    public static final byte F_WRITE     = (byte) 0x40;

    /**
     * Needs at least the four header bytes before any header is read. The flags and counts echoed
     * in the ack must equal this request's own headers.
     */
    @Override
    public boolean verifyAck(UDR_Acknowledge ack) {
	// Each accessor below reads ack data indexes 0 to 3, so a shorter ack is rejected here first.
	if(ack.getData().length < 4) {
	    return false;
	}
	
	short discreteInBytes = getDInCount(ack);
	short discreteOutBytes = getDOutCount(ack);
	short analogInBytes = getAInCount(ack);
	short analogOutBytes = getAOutCount(ack);
	
	// Payload sections follow the four headers in the order discrete in, discrete out, analog in,
	// analog out. An ack carries only the sections the request reads, not the ones it writes.
	short expected = 4;
	if(!writeDIn(ack)) expected += discreteInBytes;
	if(!writeDOut(ack)) expected += discreteOutBytes;
	if(!writeAIn(ack)) expected += analogInBytes * 2;
	if(!writeAOut(ack)) expected += analogOutBytes * 2;
	
	if(ack.getData().length < expected) {
	    return false;
	}
	
	// The flag and count checks come only after the length check, because all of these accessors
	// index into the ack data.
	if(writeDIn(ack) != writeDIn()
	   || writeDOut(ack) != writeDOut()
	   || writeAIn(ack) != writeAIn()
	   || writeAOut(ack) != writeAOut())
	{
	    return false;
	}
	
	if(getDInCount(ack) != getDInCount()
	   || getDOutCount(ack) != getDOutCount()
	   || getAInCount(ack) != getAInCount()
	   || getAOutCount(ack) != getAOutCount())
	{
	    return false;
	}
	
	return true;
    }
    
    /**
     * Header byte layout: the low 6 bits are the element count (0 to 63), 0x40 is F_WRITE and 0x80
     * is F_BIGENDIAN. These static accessors read the headers echoed in an ack.
     */
    public static byte getDInCount(UDR_Acknowledge ack) {
	return (byte)(ack.getData()[0] & 0x3F);
    }
    public static boolean writeDIn(UDR_Acknowledge ack) {
	return (ack.getData()[0] & F_WRITE) == F_WRITE;
    }

    public static byte getDOutCount(UDR_Acknowledge ack) {
	return (byte)(ack.getData()[1] & 0x3F);
    }
    public static boolean writeDOut(UDR_Acknowledge ack) {
	return (ack.getData()[1] & F_WRITE) == F_WRITE;
    }

    public static byte getAInCount(UDR_Acknowledge ack) {
	return (byte)(ack.getData()[2] & 0x3F);
    }
    public static boolean writeAIn(UDR_Acknowledge ack) {
	return (ack.getData()[2] & F_WRITE) == F_WRITE;
    }
    
    public static byte getAOutCount(UDR_Acknowledge ack) {
	return (byte)(ack.getData()[3] & 0x3F);
    }
    public static boolean writeAOut(UDR_Acknowledge ack) {
	return (ack.getData()[3] & F_WRITE) == F_WRITE;
    }
    
    /**
     * Get the byte for the given index in the given acknowledgement.
     * 
     * @param ack The acknowledgement to read from.
     * @param index The index to read from.
     * @return The byte at that index.
     */
    public static byte getDIn(UDR_Acknowledge ack, int index) {
	// In an ack, data is present only for sections that were read. A section flagged F_WRITE has
	// nothing to return.
	if(writeDIn(ack)) {
	    throw new ArrayIndexOutOfBoundsException("There are no discrete inputs in this message");
	}
	if(index >= getDInCount(ack)) {
	    throw new ArrayIndexOutOfBoundsException("Max index for discrete ins is " + getDInCount(ack) + ", cannot read " + index);
	}
	
	// Discrete inputs are the first payload section, so they start right after the headers at
	// offset 4.
	return ack.getData()[4 + index];
    }
    
    /**
     * Get the byte for the given index in the given acknowledgement.
     * 
     * @param ack The acknowledgement to read from.
     * @param index The index to read from.
     * @return The byte at that index.
     */
    public static byte getDOut(UDR_Acknowledge ack, int index) {
	if(writeDOut(ack)) {
	    throw new ArrayIndexOutOfBoundsException("There are no discrete outputs in this message");
	}
	if(index >= getDOutCount(ack)) {
	    throw new ArrayIndexOutOfBoundsException("Max index for discrete outs is " + getDOutCount(ack) + ", cannot read " + index);
	}
	
	// Discrete outputs sit after the discrete inputs only when those inputs were read and so are
	// present in the ack.
	if(!writeDIn(ack)) {
	    index += getDInCount(ack);
	}
	return ack.getData()[4 + index];
    }
    
    /**
     * Get the analog value for the given index in the given acknowledgement.
     * 
     * @param ack The acknowledgement to read from.
     * @param index The index to read from.
     * @return The value at that index.
     */
    public static short getAIn(UDR_Acknowledge ack, int index) {
	if(writeAIn(ack)) {
	    throw new ArrayIndexOutOfBoundsException("There are no analog inputs in this message");
	}
	if(index >= getAInCount(ack)) {
	    throw new ArrayIndexOutOfBoundsException("Max index for analog ins is " + getAInCount(ack) + ", cannot read " + index);
	}
	
	// Analog values take two bytes each. The offset skips the discrete sections that are present
	// in the ack.
	int i = index * 2;
	
	if(!writeDIn(ack)) {
	    i += getDInCount(ack);
	}
	if(!writeDOut(ack)) {
	    i += getDOutCount(ack);
	}
	
	// Byte order comes from the analog-input header's own F_BIGENDIAN bit, not from the other
	// headers.
	if((ack.getData()[2] & F_BIGENDIAN) == F_BIGENDIAN) {
	    return Conversion.bytesToShort(ack.getData(), 4 + i);
	} else {
	    return Conversion.bytesToShortLE(ack.getData(), 4 + i);
	}
    }
    
    /**
     * Get the analog value for the given index in the given acknowledgement.
     * 
     * @param ack The acknowledgement to read from.
     * @param index The index to read from.
     * @return The value at that index.
     */
    public static short getAOut(UDR_Acknowledge ack, int index) {
	if(writeAOut(ack)) {
	    throw new ArrayIndexOutOfBoundsException("There are no analog outputs in this message");
	}
	if(index >= getAOutCount(ack)) {
	    throw new ArrayIndexOutOfBoundsException("Max index for analog outs is " + getAOutCount(ack) + ", cannot read " + index);
	}
	
	int i = index * 2;
	
	// Analog outputs come last, so every earlier section that was read is skipped; analog inputs
	// count two bytes per value.
	if(!writeDIn(ack)) {
	    i += getDInCount(ack);
	}
	if(!writeDOut(ack)) {
	    i += getDOutCount(ack);
	}
	if(!writeAIn(ack)) {
	    i += getAInCount(ack) * 2;
	}
	
	// Byte order for analog outputs comes from header byte 3.
	if((ack.getData()[3] & F_BIGENDIAN) == F_BIGENDIAN) {
	    return Conversion.bytesToShort(ack.getData(), 4 + i);
	} else {
	    return Conversion.bytesToShortLE(ack.getData(), 4 + i);
	}
    }
    
    
    /* For receiving */
    protected UDR_IOExchange(byte[] data) {
        // Constructors use the superclass setter directly, because this class's override only
        // accepts the command that is already set.
        super.setCommand(C_IOXCHG);
        
        setData(data);
    }
    
    /* For sending */
    
    /**
     * Create a UDR_IOExchange message from the given data.
     * 
     * Each header byte holds the element count in its low 6 bits, F_WRITE to write
     * instead of read, and F_BIGENDIAN for big-endian analog values.
     * 
     * @param dInHeader Header byte for discrete inputs.
     * @param dOutHeader Header byte for discrete outputs.
     * @param aInHeader Header byte for analog inputs.
     * @param aOutHeader Header byte for analog outputs.
     * @param dIn What to write to discrete inputs. Used only if dInHeader has F_WRITE set.
     * @param dOut What to write to discrete outputs. Used only if dOutHeader has F_WRITE set.
     * @param aIn What to write to analog inputs. Used only if aInHeader has F_WRITE set.
     * @param aOut What to write to analog outputs. Used only if aOutHeader has F_WRITE set.
     */
    public UDR_IOExchange(byte dInHeader, byte dOutHeader, byte aInHeader, byte aOutHeader, byte[] dIn, byte[] dOut, short[] aIn, short[] aOut) {
        // Request payload carries only the sections flagged F_WRITE. Example: headers 0x43, 0x02,
        // 0xC2, 0x01 write 3 discrete inputs and 2 big-endian analog inputs, giving 4 + 3 + 2*2 =
        // 11 bytes.
        super.setCommand(C_IOXCHG);
        
        int totalLen = 4;
        if((dInHeader & F_WRITE) == F_WRITE) {
            totalLen += (dInHeader & 0x3F);
        }
        if((dOutHeader & F_WRITE) == F_WRITE) {
            totalLen += (dOutHeader & 0x3F);
        }
        if((aInHeader & F_WRITE) == F_WRITE) {
            totalLen += (aInHeader & 0x3F) * 2;
        }
        if((aOutHeader & F_WRITE) == F_WRITE) {
            totalLen += (aOutHeader & 0x3F) * 2;
        }
        
        byte[] data = new byte[totalLen];
        
        // Headers are stored unchanged, so the flags and counts travel with the message and are
        // echoed in the ack.
        data[0] = dInHeader;
        data[1] = dOutHeader;
        data[2] = aInHeader;
        data[3] = aOutHeader;
        
        int dataIndex = 4;
        
        if((dInHeader & F_WRITE) == F_WRITE) {
            // `System.arraycopy` throws if dIn is null or shorter than the header count. Arrays
            // for sections without F_WRITE are never touched and may be null.
            System.arraycopy(dIn, 0, data, dataIndex, (dInHeader & 0x3F));
            dataIndex += (dInHeader & 0x3F);
        }
        if((dOutHeader & F_WRITE) == F_WRITE) {
            System.arraycopy(dOut, 0, data, dataIndex, (dOutHeader & 0x3F));
            dataIndex += (dOutHeader & 0x3F);
        }
        
        if((aInHeader & F_WRITE) == F_WRITE) {
            // Encode in the byte order requested by the header
            for(int i = 0; i < (aInHeader & 0x3F); i++) {
                if((aInHeader & F_BIGENDIAN) == F_BIGENDIAN) {
                    Conversion.shortToBytes(data, dataIndex, aIn[i]);
                } else {
                    Conversion.shortToBytesLE(data, dataIndex, aIn[i]);
                }
                dataIndex += 2;
            }
        }
        if((aOutHeader & F_WRITE) == F_WRITE) {
            // Encode in the byte order requested by the header
            for(int i = 0; i < (aOutHeader & 0x3F); i++) {
                if((aOutHeader & F_BIGENDIAN) == F_BIGENDIAN) {
                    Conversion.shortToBytes(data, dataIndex, aOut[i]);
                } else {
                    Conversion.shortToBytesLE(data, dataIndex, aOut[i]);
                }
                dataIndex += 2;
            }
        }
        
        setData(data);
    }
    /**
     * Create an Acknowledgement for this message on the given data.
     * 
     * @param dIn Discrete input values to return; used only if they are read.
     * @param dOut Discrete output values to return; used only if they are read.
     * @param aIn Analog input values to return; used only if they are read.
     * @param aOut Analog output values to return; used only if they are read.
     * @return An ACK for this message.
     */
    public UDR_Acknowledge acknowledge(byte[] dIn, byte[] dOut, short[] aIn, short[] aOut) {
        // The ack mirrors the request: it carries the sections that are read, not written. With
        // the example headers 0x43, 0x02, 0xC2, 0x01 this is 4 + 2 + 1*2 = 8 bytes.
        int totalLen = 4;
        if(!writeDIn()) {
            totalLen += getDInCount();
        }
        if(!writeDOut()) {
            totalLen += getDOutCount();
        }
        if(!writeAIn()) {
            totalLen += getAInCount() * 2;
        }
        if(!writeAOut()) {
            totalLen += getAOutCount() * 2;
        }
        
        byte[] data = new byte[totalLen];
        
        // The request headers are copied unchanged, so the flags and counts match what verifyAck
        // compares.
        System.arraycopy(this.getData(), 0, data, 0, 4);
        
        int dataIndex = 4;
        
        if(!writeDIn()) {
            // Input arrays must hold at least the header count for every read section, or
            // `System.arraycopy` or the loops below throw.
            System.arraycopy(dIn, 0, data, dataIndex, getDInCount());
            dataIndex += getDInCount();
        }
        if(!writeDOut()) {
            System.arraycopy(dOut, 0, data, dataIndex, getDOutCount());
            dataIndex += getDOutCount();
        }
        if(!writeAIn()) {
            // Convert format before including
            for(int i = 0; i < getAInCount(); i++) {
                // Encoding follows the byte order requested in the request's analog-input header.
                if((getData()[2] & F_BIGENDIAN) == F_BIGENDIAN) {
                    Conversion.shortToBytes(data, dataIndex, aIn[i]);
                } else {
                    Conversion.shortToBytesLE(data, dataIndex, aIn[i]);
                }
                dataIndex += 2;
            }
        }
        if(!writeAOut()) {
            // Convert format before including
            for(int i = 0; i < getAOutCount(); i++) {
                if((getData()[3] & F_BIGENDIAN) == F_BIGENDIAN) {
                    Conversion.shortToBytes(data, dataIndex, aOut[i]);
                } else {
                    Conversion.shortToBytesLE(data, dataIndex, aOut[i]);
                }
                dataIndex += 2;
            }
        }
        
        UDR_Acknowledge ack = new UDR_Acknowledge(data);
        ack.setup(getFormat(), getDestination(), getSource(), getSession(), getSequence());
        return ack;
    }
    
    /**
     * These instance accessors read this message's own headers; layout is as described for the
     * static versions.
     */
    public byte getDInCount() {
	return (byte)(getData()[0] & 0x3F);
    }
    public boolean writeDIn() {
        return (getData()[0] & F_WRITE) == F_WRITE;
    }
    
    public byte getDOutCount() {
	return (byte)(getData()[1] & 0x3F);
    }
    public boolean writeDOut() {
        return (getData()[1] & F_WRITE) == F_WRITE;
    }
    
    public byte getAInCount() {
	return (byte)(getData()[2] & 0x3F);
    }
    public boolean writeAIn() {
        return (getData()[2] & F_WRITE) == F_WRITE;
    }
    
    public byte getAOutCount() {
	return (byte)(getData()[3] & 0x3F);
    }
    public boolean writeAOut() {
        return (getData()[3] & F_WRITE) == F_WRITE;
    }
    
    /**
     * Get the byte for the given index in the given message.
     * 
     * @param index The index to read from.
     * @return The byte at that index.
     */
    public byte getDIn(int index) {
	// In a request, payload is present only for sections flagged F_WRITE, the opposite of the ack.
	if(!writeDIn()) {
	    throw new ArrayIndexOutOfBoundsException("There are no discrete inputs in this message");
	}
	if(index >= getDInCount()) {
	    throw new ArrayIndexOutOfBoundsException("Max index for discrete ins is " + getDInCount() + ", cannot read " + index);
	}
	
	return getData()[4 + index];
    }
    
    /**
     * Get the byte for the given index in the given message.
     * 
     * @param index The index to read from.
     * @return The byte at that index.
     */
    public byte getDOut(int index) {
	if(!writeDOut()) {
	    throw new ArrayIndexOutOfBoundsException("There are no discrete outputs in this message");
	}
	if(index >= getDOutCount()) {
	    throw new ArrayIndexOutOfBoundsException("Max index for discrete outs is " + getDOutCount() + ", cannot read " + index);
	}
	
	// Discrete outputs follow the discrete inputs only when those inputs are also being written.
	if(writeDIn()) {
	    index += getDInCount();
	}
	return getData()[4 + index];
    }
    
    /**
     * Get the analog value for the given index in the given message.
     * 
     * @param index The index to read from.
     * @return The value at that index.
     */
    public short getAIn(int index) {
	if(!writeAIn()) {
	    throw new ArrayIndexOutOfBoundsException("There are no analog inputs in this message");
	}
	if(index >= getAInCount()) {
	    throw new ArrayIndexOutOfBoundsException("Max index for analog ins is " + getAInCount() + ", cannot read " + index);
	}
	
	// Offset skips the discrete sections written in this request; analog values are two bytes
	// each.
	int i = index * 2;
	
	if(writeDIn()) {
	    i += getDInCount();
	}
	if(writeDOut()) {
	    i += getDOutCount();
	}
	
	if((getData()[2] & F_BIGENDIAN) == F_BIGENDIAN) {
	    return Conversion.bytesToShort(getData(), 4 + i);
	} else {
	    return Conversion.bytesToShortLE(getData(), 4 + i);
	}
    }

    /**
     * Get the analog value for the given index in the given message.
     * 
     * @param index The index to read from.
     * @return The value at that index.
     */
    public short getAOut(int index) {
	if(!writeAOut()) {
	    throw new ArrayIndexOutOfBoundsException("There are no analog outputs in this message");
	}
	if(index >= getAOutCount()) {
	    throw new ArrayIndexOutOfBoundsException("Max index for analog outs is " + getAOutCount() + ", cannot read " + index);
	}
	
	int i = index * 2;
	
	// Analog outputs are last, so the offset skips every earlier written section, counting two
	// bytes per analog input.
	if(writeDIn()) {
	    i += getDInCount();
	}
	if(writeDOut()) {
	    i += getDOutCount();
	}
        if(writeAIn()) {
            i += getAInCount() * 2;
        }
	
	if((getData()[3] & F_BIGENDIAN) == F_BIGENDIAN) {
	    return Conversion.bytesToShort(getData(), 4 + i);
	} else {
	    return Conversion.bytesToShortLE(getData(), 4 + i);
	}
    }


    /**
     * Setting the same command is allowed and changes nothing; any other value is rejected.
     */
    @Override
    public void setCommand(byte command) {
        if(command != getCommand()) {
            throw new IllegalArgumentException("Cannot change the type of a specific message");
        }
    }
    
    @Override
    public String getCommandString() {
	return "IOXchg";
    }

    @Override
    public String describeData(String prefix) {
        StringBuilder builder = new StringBuilder();
        byte[] data = getData();

        // A value of -1 marks a section that has no payload in the request. Only sections flagged
        // F_WRITE get a start index.
        int dInStart = -1, dOutStart = -1, aInStart = -1, aOutStart = -1;
        if(writeDIn()) dInStart = 4;
        if(writeDOut()) {
            if(dInStart > 0) dOutStart = dInStart + getDInCount();
            else dOutStart = 4;
        }
        if(writeAIn()) {
            if(dOutStart > 0) aInStart = dOutStart + getDOutCount();
            else if(dInStart > 0) aInStart = dInStart + getDInCount();
            else aInStart = 4;
        }
        if(writeAOut()) {
            if(aInStart > 0) aOutStart = aInStart + getAInCount() * 2;
            else if(dOutStart > 0) aOutStart = dOutStart + getDOutCount();
            else if(dInStart > 0) aOutStart = dInStart + getDInCount();
            else aOutStart = 4;
        }

        for (int i = 0; i < data.length; i++) {
            builder.append(String.format("%sData(%3d):   %s", prefix, i, describeByte(data[i])));

            // Indexes 0 to 3 are always the four headers; payload labels apply only from index 4
            // on.
            if (i == 0) {
                builder.append(String.format(" Discrete In %s %d %s",
                                             (writeDIn() ? "Write" : "Read"),
                                             getDInCount(), " bytes"));
            } else if (i == 1) {
                builder.append(String.format(" Discrete Out %s %d %s",
                                             (writeDOut() ? "Write" : "Read"),
                                             getDOutCount(), " bytes"));
            } else if (i == 2) {
                builder.append(String.format(" Analog In %s %d %s",
                                             (writeAIn() ? "Write" : "Read"),
                                             getAInCount(), " bytes"));
            } else if (i == 3) {
                builder.append(String.format(" Analog Out %s %d %s",
                                             (writeAOut() ? "Write" : "Read"),
                                             getAOutCount(), " bytes"));
            } else {
                if (i == dInStart)
                    builder.append(" Writing Discrete Inputs");
                else if (i == dOutStart)
                    builder.append(" Writing Discrete Outputs");
                else if (i == aInStart)
                    builder.append(" Writing Analog Inputs");
                else if (i == aOutStart)
                    builder.append(" Writing Analog Outputs");
            }

            if(i < data.length-1) builder.append("\n");
        }

        return builder.toString();
    }

    @Override
    public String describeData(UDR_Acknowledge ack, String prefix) {
        StringBuilder builder = new StringBuilder();
        byte[] data = ack.getData();

        int dInStart = -1, dOutStart = -1, aInStart = -1, aOutStart = -1;
        // Same start-index scheme as the request description, applied to the headers echoed in the
        // ack.
        if(writeDIn(ack)) dInStart = 4;
        if(writeDOut(ack)) {
            if(dInStart > 0) dOutStart = dInStart + getDInCount(ack);
            else dOutStart = 4;
        }
        if(writeAIn(ack)) {
            if(dOutStart > 0) aInStart = dOutStart + getDOutCount(ack);
            else if(dInStart > 0) aInStart = dInStart + getDInCount(ack);
            else aInStart = 4;
        }
        if(writeAOut(ack)) {
            if(aInStart > 0) aOutStart = aInStart + getAInCount(ack) * 2;
            else if(dOutStart > 0) aOutStart = dOutStart + getDOutCount(ack);
            else if(dInStart > 0) aOutStart = dInStart + getDInCount(ack);
            else aOutStart = 4;
        }

        for (int i = 0; i < data.length; i++) {
            builder.append(String.format("%sData(%3d):   %s", prefix, i, describeByte(data[i])));

            if (i == 0) {
                builder.append(String.format(" Discrete In %s %d %s",
                                             (writeDIn(ack) ? "Write" : "Read"),
                                             getDInCount(ack), " bytes"));
            } else if (i == 1) {
                builder.append(String.format(" Discrete Out %s %d %s",
                                             (writeDOut(ack) ? "Write" : "Read"),
                                             getDOutCount(ack), " bytes"));
            } else if (i == 2) {
                builder.append(String.format(" Analog In %s %d %s",
                                             (writeAIn(ack) ? "Write" : "Read"),
                                             getAInCount(ack), " bytes"));
            } else if (i == 3) {
                builder.append(String.format(" Analog Out %s %d %s",
                                             (writeAOut(ack) ? "Write" : "Read"),
                                             getAOutCount(ack), " bytes"));
            } else {
                if (i == dInStart)
                    builder.append(" Writing Discrete Inputs");
                else if (i == dOutStart)
                    builder.append(" Writing Discrete Outputs");
                else if (i == aInStart)
                    builder.append(" Writing Analog Inputs");
                else if (i == aOutStart)
                    builder.append(" Writing Analog Outputs");
            }

            if(i < data.length-1) builder.append("\n");
        }

        return builder.toString();
    }

}
