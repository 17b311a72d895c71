package com.evrerix.Modbus;

import com.evrerix.util.Utils;

import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * A class representing a get comm event counter call.
 * 
 */
public class MB_GetCommEventCounter extends MB_IOMessage {
    private static final Logger logger = Logger.getLogger(Utils.thisClassName());

    /**
     * Function code 0x0B. A request has an empty payload. A non-error acknowledgement has exactly
     * 4 bytes: status at offset 0 and event count at offset 2.
     */
    public static final byte FC = 0x0B;

    public static final byte ERR_FUNCTION = 1;
    public static final byte ERR_IO = 4;

    // Status codes for acknowledgements
    public static final short VAL_NOTBSY = 0;
    /**
     * The cast makes the constant -1 as a short. That matches the signed value getStatus returns
     * for 0xFFFF and lets it serve as a switch case.
     */
    public static final short VAL_BSY = (short) 0xFFFF;

    /**
     * Get the name of this function.
     */
    public static String getFunctionName() {
        return "Get Comm Event Counter";
    }

    /**
     * Build up a function and validate it for correctness.
     * 
     * @param ack Acknowledge, or request?
     * @param sequence The header's Sequence
     * @param station The header's Station
     * @param protocol The header's Protocol
     * @param unitID The header's Unit
     * @param payload The message's payload
     * 
     * @throws IOException If the payload is the wrong size (and not an error
     *             message)
     */
    public MB_GetCommEventCounter(boolean ack, short sequence, short station, byte protocol,
            byte unitID,
            byte[] payload)
            throws IOException {
        super(FC, ack, sequence, station, protocol, unitID, payload);

        // Sizes are exact in both directions. An error acknowledgement is exempt because it
        // carries an error code instead.
        if (!ack) {
            if (payload.length != 0) {
                logger.error(String.format("Payload size is %d bytes, must be 0",
                                           payload.length));
                throw new IOException("Payload is the wrong size");
            }
        }
        else {
            if (!err) {
                if (payload.length != 4) {
                    logger.error(String.format("Payload size is %d bytes, must be 4",
                                               payload.length));
                    throw new IOException("Payload is the wrong size");
                }
            }
        }
    }

    /**
     * Build up a new get comm event counter request.
     */
    public MB_GetCommEventCounter() {
        super(FC, false, false);
    }

    /**
     * Build up a new get comm event ack.
     * 
     * @param status The status code
     * @param eventCount The event count
     */
    public MB_GetCommEventCounter(short status, short eventCount) {
        // Argument order matches the offsets read back: status first (offset 0), event count
        // second (offset 2).
        super(FC, true, false, status, eventCount);
    }

    /**
     * Build up a new get comm event error.
     * 
     * @param errorCode The error code
     */
    public MB_GetCommEventCounter(byte errorCode) {
        super(FC, true, true, errorCode);
    }

    /**
     * Get the status code for this get comm event counter acknowledgement.
     */
    public short getStatus() {
        return getShort(0, true, false, "Status");
    }

    /**
     * Get the count for this get comm event counter acknowledgement.
     */
    public short getEventCount() {
        return getShort(2, true, false, "Event Count");
    }

    /**
     * Build an acknowledgement.
     * 
     * @param status New status
     * @param eventCount The new count
     */
    public MB_GetCommEventCounter acknowledge(short status, short eventCount) {
        MB_GetCommEventCounter ack = new MB_GetCommEventCounter(status, eventCount);
        // Sequence, station and protocol are copied from the request so the reply pairs with it.
        ack.setup(getSequence(), getStation());
        ack.setProtocol(getProtocol());
        return ack;
    }

    @Override
    public String getErrorMessage() {
        if (!isError())
            return null;

        return getErrorString(getErrorCode());
    }

    /**
     * Get a string describing this request's error.
     * 
     * @param err The error code
     */
    public static String getErrorString(byte err) {
        switch (err) {
        case ERR_FUNCTION:
            return "Unsupported function code";
        case ERR_IO:
            return "Error retrieving event counter";
        default:
            return "(Unknown)";
        }
    }

    /**
     * Get a string describing this acknowledgement's status.
     */
    public String getStatusString() {
        return getStatusString(getStatus());
    }

    public static String getStatusString(short stat) {
        switch (stat) {
        case VAL_NOTBSY:
            return "Not Busy";
        case VAL_BSY:
            return "Busy";
        default:
            return "(Unknown)";
        }
    }

    @Override
    public String describePayload(String indent) {
        StringBuilder sb = new StringBuilder();

        byte[] data = getPayloadDirect();

        for (int ix = 0; ix < data.length; ix++) {
            sb.append(String.format("%sData(%3d):  %s", indent, ix, describeByte(data[ix])));

            // A request has no payload bytes, so only acknowledgements get labels. Each 2-byte
            // field is labelled at its first byte and printed unsigned.
            if (ack) {
                if (err) {
                    if (ix == 0)
                        sb.append(String.format(" Error Code = %s", getErrorString(data[0])));
                }
                else {
                    if (ix == 0)
                        sb.append(String.format(" Status = 0x%04x (%s)", getStatus() & 0xFFFF,
                                                getStatusString()));
                    else if (ix == 2)
                        sb.append(String.format(" Event Count = %d", getEventCount() & 0xFFFF));
                }
            }

            if (ix < data.length - 1)
                sb.append("\n");
        }

        return sb.toString();
    }

    @Override
    public String describePayload(ModbusMessage request, String indent) {
        // Only a non-ack instance may call this. It prints the given request's own payload
        // description.
        if (ack)
            throw new IllegalStateException("Cannot ACK an ACK, nor describe such a construct");

        if (!(request instanceof MB_GetCommEventCounter))
            throw new IllegalArgumentException("ACK not an MB_GetCommEventCounter message");

        return request.describePayload(indent);
    }
}
