package com.evrerix.UDR;

import com.evrerix.util.Conversion;

/**
 * Requests a string value from a device, starting at a given address.
 */
public class UDR_GetS extends UDRMessage {
    //region Command Support
    /**
     * Verify that an acknowledgement is sane. This checks that the length of
     * the data is large enough, and that the start value matches the one from
     * the corresponding get packet.
     * @param response The acknowledgement to verify.
     * @return Whether or not the acknowledgement is valid.
     */
    @Override
    public boolean verifyAck(UDR_Acknowledge response) {
        // Only the 3-byte header is required, so a zero-length string is accepted. There is no
        // count field, and the type byte is not compared.
        if(response.getData().length < 3) return false;

        else if(getStart(response) != getStart()) {
            return false;
        }

        else return true;
    }

    /**
     * Get the type of a ASCII response from a UDR_GetS acknowledgement.
     * @param response The response.
     * @return The type.
     */
    public static byte getType(UDR_Acknowledge response) {
        return response.getData()[0];
    }

    /**
     * Get the start address of a ASCII response from an acknowledgement.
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
     * Get the value for a particular address from a ASCII response.
     * @param response The ASCII response.
     * @return The string following the header, decoded with the platform's
     *         default charset.
     */
    public static String getVal(UDR_Acknowledge response) {
        // Everything after the 3-byte header is the string, with no terminator or length field. It
        // is decoded with the platform default charset, as acknowledge encodes with getBytes(), so
        // both ends need the same default for non-ASCII text to round-trip.
        return new String(response.getData(), 3,
            response.getData().length - 3);
    }
    //endregion Command Support

    /**
     * Construct the specific subclass from raw message data.
     */
    protected UDR_GetS(byte[] data) {
        // Calls the superclass setter directly because the override throws whenever the value
        // differs from getCommand().
        super.setCommand(C_GETS);
        setData(data);
    }

    /**
     * Create a UDR_GetS command from parameters.
     * @param type The type of data being requested.
     * @param start The address where the request should start.
     */
    public UDR_GetS(byte type, short start) {
        super.setCommand(C_GETS);

        byte[] data = new byte[3];
        data[0] = type;
        // Bit 7 of the type picks how start is encoded, matching the test in every reader.
        if((type & ~0x7f) == -128) Conversion.shortToBytes(data, 1, start);
        else Conversion.shortToBytesLE(data, 1, start);

        setData(data);
    }

    /**
     * Create an acknowledgement appropriate for this UDR_GetS command.
     * @param vals The values to be included in the acknowledgement.
     * @return A UDR_Acknowledge object containing the values.
     */
    public UDR_Acknowledge acknowledge(String vals) {
        // Encoded with the platform default charset, the same one getVal decodes with.
        byte[] valBytes = vals.getBytes();
        byte[] data = new byte[3 + valBytes.length];
        // Echoes the 3-byte request header so the start compared in verifyAck matches.
        System.arraycopy(getData(), 0, data, 0, 3);
        System.arraycopy(valBytes, 0,
            data, 3, valBytes.length);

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
        return "GetS";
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
                // The whole string is appended once, after byte 3's own description, and bytes 4
                // onward are listed without labels. An empty string adds nothing because the loop
                // ends before byte 3.
                sb.append(new String(data, 3, data.length - 3));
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
