package com.evrerix.UDR;

import com.evrerix.util.Conversion;

/**
 * This request is sent to get discrete data from the server. Responses
 * carry the values packed as bits, eight per byte.
 */
public class UDR_GetD extends UDRMessage {
    //region Command Support
    /**
     * Verify that an acknowledgement is sane. This checks that the length of
     * the data is large enough, and that the start and number values match
     * those in the corresponding get packet.
     * @param response The acknowledgement to verify.
     * @return Whether or not the acknowledgement is valid.
     */
    @Override
    public boolean verifyAck(UDR_Acknowledge response) {
        // Checked first because getStart and getNum read bytes 1 to 4 and would throw on shorter
        // data.
        if(response.getData().length < 5) return false;

        int num = getNum(response);

        // One bit per item, rounded up to whole bytes. For example, 10 items need 5 + 1 + 1 = 7
        // bytes, and 16 items need 5 + 2 + 0 = 7.
        if(response.getData().length < 5 + num/8 + (num % 8 == 0 ? 0 : 1)) {
            return false;
        }

        else if(getStart(response) != getStart()) {
            return false;
        }

        else if(num != getNum()) {
            return false;
        }

        else return true;
    }

    /**
     * Get the type of a group of responses from a UDR_GetD acknowledgement.
     * @param response The response.
     * @return The type.
     */
    public static byte getType(UDR_Acknowledge response) {
        return response.getData()[0];
    }

    /**
     * Get the start address of a group of responses from an acknowledgement.
     * @param response The response.
     * @return The start address.
     */
    public static short getStart(UDR_Acknowledge response) {
        // A type with the high bit set uses the non-LE encoding
        if((response.getData()[0] & ~0x7f) == -128) {
            // Taken only when bit 7 of the type is set. The sign-extended byte masked with ~0x7f
            // is then 0xFFFFFF80, which is -128, and 0 otherwise.
            return Conversion.bytesToShort(response.getData(), 1);
        }
        else {
            return Conversion.bytesToShortLE(response.getData(), 1);
        }
    }

    /**
     * Get the number of items described by an acknowledgement.
     * @param response The response.
     * @return The number of items.
     */
    public static short getNum(UDR_Acknowledge response) {
        if((response.getData()[0] & ~0x7f) == -128) {
            // The count is read as a signed short, so only 0 to 32767 read back as a non-negative
            // count.
            return Conversion.bytesToShort(response.getData(), 3);
        }
        else {
            return Conversion.bytesToShortLE(response.getData(), 3);
        }
    }

    /**
     * Get the value for a particular address from a group of responses.
     * @param response The response group.
     * @param index The index of the value to get.
     *              If this is greater than the number of responses minus one,
     *              an exception is thrown.
     * @return The value.
     */
    public static boolean getVal(UDR_Acknowledge response, int index) {
        if(index >= getNum(response)) {
            throw new ArrayIndexOutOfBoundsException(String.format(
                "Index %d out of range [0, %d)", index, getNum(response)
            ));
        }
        else {
            // Bits are packed low bit first starting at byte 5. For example, index 10 reads byte 6
            // with mask 1 << 2, which is 0x04.
            return(response.getData()[5 + index/8] & (1 << (index % 8)))
                != 0;
        }
    }

    /**
     * Get the values for a group of responses.
     * @param response The response.
     * @return Array of values corresponding to the response, in order.
     */
    public static boolean[] getVals(UDR_Acknowledge response) {
        // Copy out the packed bytes
        byte[] data = new byte[(getNum(response)+7) >> 3];
        // Copies ceil(num / 8) bytes, so 10 items give (10 + 7) >> 3 = 2. Throws if the
        // acknowledgement is shorter. Unused high bits of the last byte are ignored.
        System.arraycopy(response.getData(), 5, data, 0, data.length);

        // Unpack it into bits
        boolean[] bits = new boolean[getNum(response)];
        for(int i = 0; i < bits.length; i++) {
            // Same mapping as getVal for non-negative i: i >> 3 picks the byte and i & 7 picks the
            // bit.
            bits[i] = (data[i >> 3] & (1 << (i & 7))) != 0;
        }

        return bits;
    }
    //endregion Command Support

    /**
     * Construct the specific subclass from raw message data.
     */
    protected UDR_GetD(byte[] data) {
        // Calls the superclass setter directly because the override throws whenever the value
        // differs from getCommand().
        super.setCommand(C_GETD);
        setData(data);
    }

    /**
     * Create a GetD command from parameters.
     * @param type The type of data being requested.
     * @param start The address where the request should start.
     * @param num The number of entries to request.
     */
    public UDR_GetD(byte type, short start, short num) {
        super.setCommand(C_GETD);

        byte[] data = new byte[5];
        data[0] = type;
        // Bit 7 of the type picks the encoding of both shorts, and every reader repeats the test,
        // so changing the type byte afterward changes how start and count decode.
        if((type & ~0x7f) == -128) {
            Conversion.shortToBytes(data, 1, start);
            Conversion.shortToBytes(data, 3, num);
        }
        else {
            Conversion.shortToBytesLE(data, 1, start);
            Conversion.shortToBytesLE(data, 3, num);
        }

        setData(data);
    }

    /**
     * Create an acknowledgement appropriate for this UDR_GetD command.
     * @param vals The values to be included in the acknowledgement.
     * @return A UDR_Acknowledge object containing the values.
     */
    public UDR_Acknowledge acknowledge(byte[] vals) {
        byte[] data = new byte[5 + vals.length];
        // Echoes type, start and count for verifyAck. vals must already be packed low bit first
        // with at least (num + 7) >> 3 bytes. This is not checked here, and shorter data is
        // rejected by verifyAck.
        System.arraycopy(getData(), 0, data, 0, 5);
        System.arraycopy(vals, 0, data, 5, vals.length);

        UDR_Acknowledge response = new UDR_Acknowledge(data);
        // Format, session and sequence come from this request, with its destination passed ahead
        // of its source.
        response.setup(getFormat(), getDestination(), getSource(),
            getSession(), getSequence());

        return response;
    }

    //region Command Support
    /**
     * Get the type for this request.
     * @return The type.
     */
    public byte getType() {return getData()[0];}

    /**
     * Get the start address for this request.
     * @return The start address.
     */
    public short getStart() {
        if((getData()[0] & ~0x7f) == -128) {
            return Conversion.bytesToShort(getData(), 1);
        }
        else {
            return Conversion.bytesToShortLE(getData(), 1);
        }
    }

    /**
     * Get the number of items requested by this request.
     * @return The number of items.
     */
    public short getNum() {
        if((getData()[0] & ~0x7f) == -128) {
            return Conversion.bytesToShort(getData(), 3);
        }
        else {
            return Conversion.bytesToShortLE(getData(), 3);
        }
    }
    //endregion Command Support

    //region UDRMessage Interface
    /**
     * You should not change the specific type of a subclassed message. Just
     * make a new one and copy the data over.
     */
    @Override
    public void setCommand(byte commandType) {
        // Setting the same command is a no-op, and any other value throws.
        if(commandType != getCommand()) {
            throw new IllegalArgumentException("Cannot change the type of a specific message");
        }
    }

    /**
     * Get a short string identifying this type of UDR message.
     * @return A short string identifying this command.
     */
    @Override
    public String getCommandString() {
        return "GetD";
    }

    /**
     * Get a list of all of the data items in the request.
     * @param indent What indent level to use.
     * @return A String describing all of the data items.
     */
    @Override
    public String describeData(String indent) {
        StringBuilder sb = new StringBuilder();

        byte[] data = getData();

        // Bytes 2 and 4 get no label because they are the second halves of start and count, which
        // are decoded in full at bytes 1 and 3.
        for(int i = 0; i < data.length; i++) {
            sb.append(String.format("%sData(%3d):   %s",
                indent, i, describeByte(data[i])))
                ;

            if(i == 0) {
                sb.append(String.format(" Type = %s",
                    describeType(getType())));
            }
            else if(i == 1) {
                sb.append(String.format(" Start = %s", getStart()));
            }
            else if(i == 3) {
                sb.append(String.format(" Number = %s", getNum()));
            }

            // Don't print the newline for the last one
            if(i < data.length-1) {
                sb.append("\n");
            }
        }

        return sb.toString();
    }

    /**
     * Get a list of the data items contained in this acknowledgement.
     * @param response The acknowledgement to describe.
     * @param indent The string to prefix each line with.
     * @return A string describing the response values.
     */
    @Override
    public String describeData(UDR_Acknowledge response, String indent) {
        StringBuilder sb = new StringBuilder();

        byte[] data = response.getData();

        for(int i = 0; i < data.length; i++) {
            sb.append(String.format("%sData(%3d):   %s",
                indent, i, describeByte(data[i])))
                ;

            if(i == 0) {
                sb.append(String.format(" Type = %s",
                    describeType(getType(response))));
            }
            else if(i == 1) {
                sb.append(String.format(" Start = %d", getStart(response)));
            }
            else if(i == 3) {
                sb.append(String.format(" Number = %d", getNum(response)));
            }
            else if(i >= 5) {
                // Each of these bytes holds up to eight packed items and is shown only as a raw
                // byte.
                sb.append(" Discrete data");
            }

            // Don't print the newline for the last one
            if(i < data.length-1) {
                sb.append("\n");
            }
        }

        return sb.toString();
    }
    //endregion UDRMessage Interface
}
