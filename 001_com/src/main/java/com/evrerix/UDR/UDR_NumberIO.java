package com.evrerix.UDR;

import com.evrerix.util.Conversion;

/**
 * Number of I/O request command<br />
 * Command Number: 0x04
 */
public class UDR_NumberIO extends UDRMessage {
    @Override
    public boolean verifyAck(UDR_Acknowledge ack) {
	// The ack needs at least the type byte and both count fields before the accessors read them.
	return ack.getData().length >= 5;
    }
    
    /**
     * Byte 0 of the ack echoes the requested type, and its high bit selects the byte order of both
     * counts.
     */
    public static byte getType(UDR_Acknowledge ack) {
	return ack.getData()[0];
    }
    
    /**
     * The discrete count takes bytes 1 and 2 and the analog count takes bytes 3 and 4. Each is two
     * bytes in the order chosen by the type's high bit.
     */
    public static short getDiscretes(UDR_Acknowledge ack) {
	// The `(byte) 0x80` cast keeps both sides sign-extended the same way, so the test matches when
	// bit 7 is set.
	if((ack.getData()[0] & (byte) 0x80) == (byte) 0x80) {
	    return Conversion.bytesToShort(ack.getData(), 1);
	} else {
	    return Conversion.bytesToShortLE(ack.getData(), 1);
	}
    }
    
    public static short getAnalogs(UDR_Acknowledge ack) {
	if((ack.getData()[0] & (byte) 0x80) == (byte) 0x80) {
	    return Conversion.bytesToShort(ack.getData(), 3);
	} else {
	    return Conversion.bytesToShortLE(ack.getData(), 3);
	}
    }
    
    
    protected UDR_NumberIO(byte[] data) {
	super.setCommand(C_NIO);
	setData(data);
    }
    
    /**
     * Create a UDR_NumberIO message for the given type.
     * 
     * @param type The type to request.
     */
    public UDR_NumberIO(byte type) {
	super.setCommand(C_NIO);
	
	// The request payload is only the single type byte.
	byte[] data = new byte[1];
	data[0] = type;
	
	setData(data);
    }
    
    
    /**
     * Generate an Acknowledgement for this NumberIO command on the given data.
     * 
     * @param discreteCount Number of discrete IOs to specify.
     * @param analogCount Number of analog IOs to specify.
     * @return The Acknowledgement message for this request on this data.
     */
    public UDR_Acknowledge acknowledge(short discreteCount, short analogCount) {
	// Ack layout is five bytes: the echoed type, the discrete count at 1 and 2, and the analog
	// count at 3 and 4.
	byte[] data = new byte[5];

	data[0] = getData()[0];
	// The high bit of the type selects big-endian encoding
	if((data[0] & (byte) 0x80) == (byte) 0x80) {
	    Conversion.shortToBytes(data, 1, discreteCount);
	    Conversion.shortToBytes(data, 3, analogCount);
	} else {
	    Conversion.shortToBytesLE(data, 1, discreteCount);
	    Conversion.shortToBytesLE(data, 3, analogCount);
	}
	
	UDR_Acknowledge ack = new UDR_Acknowledge(data);
	ack.setup(getFormat(), getDestination(), getSource(), getSession(), getSequence());
	return ack;
    }
    
    /**
     * Get the requested type.
     * 
     * @return The requested type.
     */
    public byte getType() {
	return getData()[0];
    }
    
    
    @Override
    public void setCommand(byte command) {
	if(command != getCommand()) {
	    throw new IllegalArgumentException("Cannot change the type of a specific message");
	}
    }
    
    @Override
    public String getCommandString() {
	return "NIO";
    }

    @Override
    public String describeData(String prefix) {
        StringBuilder builder = new StringBuilder();
        byte[] data = getData();

        for (int i = 0; i < data.length; i++) {
            builder.append(String.format("%sData(%3d):   %s", prefix, i, describeByte(data[i])));

            if (i == 0) {
                builder.append(String.format(" Type = %s", describeType(getType())));
            }

            if(i < data.length-1) builder.append("\n");
        }

        return builder.toString();
    }

    @Override
    public String describeData(UDR_Acknowledge ack, String prefix) {
        StringBuilder builder = new StringBuilder();
        byte[] data = ack.getData();

        for (int i = 0; i < data.length; i++) {
            builder.append(String.format("%sData(%3d):   %s", prefix, i, describeByte(data[i])));

            if (i == 0) {
                builder.append(String.format(" Type = %s", describeType(getType(ack))));
            } else if (i == 1) {
                builder.append(String.format(" Discrete count = %d", getDiscretes(ack)));
            } else if (i == 3) {
                builder.append(String.format(" Analog count = %d", getAnalogs(ack)));
            }

            if(i < data.length-1) builder.append("\n");
        }

        return builder.toString();
    }

}
