package com.evrerix.UDR;

import com.evrerix.util.Conversion;

/**
 * Used by the client to get the current time from a device.
 */
public class UDR_GetClock extends UDRMessage {
    //region Command Support
    /**
     * Verify that an acknowledgement is sane.
     * @param response The acknowledgement to verify.
     * @return Whether or not the acknowledgement is valid.
     */
    @Override
    public boolean verifyAck(UDR_Acknowledge response) {
        // Only the first 4 bytes are read by getTime, so longer data is accepted and the rest
        // ignored.
        return(response.getData().length >= 4);
    }

    /**
     * Get the time from an acknowledgement.
     * @param response The response.
     * @return The time.
     */
    public static int getTime(UDR_Acknowledge response) {
        // Plain int decoding at offset 0. There is no type byte here to select an LE variant as in
        // the Get requests.
        return Conversion.bytesToInt(response.getData(), 0);
    }
    //endregion Command Support

    /**
     * Construct the specific subclass from raw message data.
     */
    protected UDR_GetClock(byte[] data) {
        // Calls the superclass setter directly because the override throws whenever the value
        // differs from getCommand().
        super.setCommand(C_GCLOCK);
        setData(data);
    }

    /**
     * Create a GetClock command.
     */
    public UDR_GetClock() {
        super.setCommand(C_GCLOCK);

        // Nothing to store
        setData(new byte[0]);
    }

    /**
     * Create an acknowledgement appropriate for this UDR_GetClock command.
     * @param time The time to report.
     * @return A UDR_Acknowledge object containing the time.
     */
    public UDR_Acknowledge acknowledge(int time) {
        // Exactly 4 bytes, the minimum verifyAck accepts.
        byte[] data = new byte[4];
        Conversion.intToBytes(data, 0, time);

        UDR_Acknowledge response = new UDR_Acknowledge(data);
        response.setup(getFormat(), getDestination(), getSource(),
            getSession(), getSequence());

        return response;
    }

    //region UDRMessage Interface
    /**
     * You should not change the specific type of a subclassed message. Just
     * make a new one and copy the data over.
     */
    @Override
    public void setCommand(byte commandType) {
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
        return "GClock";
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
                // The time spans bytes 0 to 3 but is labeled once, on byte 0. Data shorter than 4
                // bytes makes getTime throw here.
                sb.append(String.format(" Time = %d",
                    getTime(response)));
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
