package com.evrerix.Modbus;

import com.evrerix.util.Utils;

import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * A class representing a get comm event log call.
 * 
 */
public class MB_GetCommEventLog extends MB_IOMessage {
    private static final Logger logger = Logger.getLogger(Utils.thisClassName());

    /**
     * Function code 0x0C. A non-error acknowledgement holds a byte count at 0, status at 1, event
     * count at 3 and message count at 5 (2 bytes each), then event bytes from 7. The byte count
     * covers everything after itself.
     */
    public static final byte FC = 0x0C;

    public static final byte ERR_FUNCTION = 1;
    public static final byte ERR_IO = 4;

    // Status codes for acknowledgements
    public static final short VAL_NOTBSY = 0;
    /**
     * This is the same -1 short as in MB_GetCommEventCounter, so it can match getStatus in a
     * switch.
     */
    public static final short VAL_BSY = (short) 0xFFFF;

    // Event descriptions for acknowledgements
    // Received
    public static final byte MASK_RECV_COMMERR = 0x02;
    public static final byte MASK_RECV_CHAROVERRUN = 0x10;
    public static final byte MASK_RECV_LISTENONLY = 0x20;
    public static final byte MASK_RECV_BCAST = 0x40;
    /**
     * Receive events are identified by bit 7 alone.
     */
    public static final byte MASK_RECV = (byte) 0x80;

    public static final byte MATCH_RECV = (byte) 0x80;

    // Sent
    public static final byte MASK_SEND_READEXC = 0x01;
    public static final byte MASK_SEND_SLABRT = 0x02;
    public static final byte MASK_SEND_SLBSY = 0x04;
    public static final byte MASK_SEND_SLNAK = 0x08;
    public static final byte MASK_SEND_WRTO = 0x10;
    public static final byte MASK_SEND_LISTENONLY = 0x20;
    /**
     * Send events need the top two bits to be exactly 01. Events with both bits set are already
     * taken as receive events by describeEvent.
     */
    public static final byte MASK_SEND = (byte) 0xC0;

    public static final byte MATCH_SEND = (byte) 0x40;

    /**
     * Get the name of this function.
     */
    public static String getFunctionName() {
        return "Get Comm Event Log";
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
    public MB_GetCommEventLog(boolean ack, short sequence, short station, byte protocol,
            byte unitID,
            byte[] payload)
            throws IOException {
        super(FC, ack, sequence, station, protocol, unitID, payload);

        if (!ack) {
            if (payload.length != 0) {
                logger.error(String.format("Payload size is %d bytes, must be 0",
                                           payload.length));
                throw new IOException("Payload is the wrong size");
            }
        }
        else {
            if (!err) {
                // A 7-byte payload is an acknowledgement with zero events. The byte count must
                // then cover the rest exactly; for example, 3 events means 10 bytes with a byte
                // count of 9.
                if (payload.length < 7) {
                    logger.error(String.format("Payload size is %d bytes, must be at least 7",
                                               payload.length));
                    throw new IOException("Payload is the wrong size");
                }

                int bc = payload[0] & 0xFF;

                if (payload.length - 1 != bc) {
                    logger.error(String.format("Payload size is %d bytes, must be %d",
                                               payload.length, bc + 1));
                    throw new IOException("Payload is the wrong size");
                }
            }
        }
    }

    /**
     * Build up a new get comm event log request.
     */
    public MB_GetCommEventLog() {
        super(FC, false, false);
    }

    /**
     * Build up a new get comm event log ack.
     * 
     * @param status The status code
     * @param eventCount The event count
     * @param msgCount The message count
     * @param events The event descriptions
     */
    public MB_GetCommEventLog(short status, short eventCount, short msgCount, byte[] events) {
        // The byte count is the 6 bytes of status, event count and message count plus the events,
        // so 4 events gives 10. The cast keeps only the low 8 bits.
        super(FC, true, false, (byte) (events.length + 6 & 0xFF), status, eventCount, msgCount,
              events);
    }

    /**
     * Build up a new get comm event log error.
     * 
     * @param errorCode The error code
     */
    public MB_GetCommEventLog(byte errorCode) {
        super(FC, true, true, errorCode);
    }

    /**
     * Get the number of event description bytes in this get comm event log
     * acknowledgement.
     */
    public int getEventDescriptionCount() {
        // The 6 fixed bytes are subtracted, and the mask keeps counts stored as negative bytes
        // correct. For example, byte 0xC8 is -56, and (-56 - 6) & 0xFF = 194 = 200 - 6.
        return (getByte(0, true, false, "Byte Count") - 6) & 0xff;
    }

    /**
     * Get the status code for this acknowledgement.
     */
    public short getStatus() {
        return getShort(1, true, false, "Status");
    }

    /**
     * Get the event count for this acknowledgement.
     */
    public short getEventCount() {
        return getShort(3, true, false, "Event Count");
    }

    /**
     * Get the message count for this acknowledgement.
     */
    public short getMessageCount() {
        return getShort(5, true, false, "Message Count");
    }

    /**
     * Get one event description from this acknowledgement.
     * 
     * @param ix The index of the event description
     */
    public byte getEventDescription(int ix) {
        // Events start at offset 7, after the byte count and the three 2-byte fields.
        return getByte(7 + ix, true, false, "Events");
    }

    /**
     * Get the array of event descriptions from this acknowledgement.
     */
    public byte[] getEvents() {
        return getByteArray(7, getEventDescriptionCount(), true, false, "Events");
    }

    /**
     * Build an acknowledgement.
     * 
     * @param status New status
     * @param eventCount The new event count
     * @param msgCount The message count
     * @param events The event descriptions
     */
    public MB_GetCommEventLog acknowledge(short status, short eventCount, short msgCount,
            byte[] events) {
        MB_GetCommEventLog ack = new MB_GetCommEventLog(status, eventCount, msgCount, events);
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

    /**
     * Get a string describing a specific event byte from this acknowledgement.
     * 
     * @param event The event byte
     */
    public static String describeEvent(byte event) {
        StringBuilder sb = new StringBuilder();

        // Both sides are bytes widened with sign extension, so 0x80 compares as -128 on each side
        // and the match still holds. Bytes fitting neither pattern yield an empty string. For
        // example, 0x82 gives "Recv, CommError" and 0x41 gives "Send, ReadException".
        if ((event & MASK_RECV) == MATCH_RECV) {
            sb.append("Recv");
            if ((event & MASK_RECV_COMMERR) == MASK_RECV_COMMERR)
                sb.append(", CommError");
            if ((event & MASK_RECV_CHAROVERRUN) == MASK_RECV_CHAROVERRUN)
                sb.append(", CharOverrun");
            if ((event & MASK_RECV_LISTENONLY) == MASK_RECV_LISTENONLY)
                sb.append(", ListenOnly");
            if ((event & MASK_RECV_BCAST) == MASK_RECV_BCAST)
                sb.append(", BroadcastReceived");
        }
        else if ((event & MASK_SEND) == MATCH_SEND) {
            sb.append("Send");
            if ((event & MASK_SEND_READEXC) == MASK_SEND_READEXC)
                sb.append(", ReadException");
            if ((event & MASK_SEND_SLABRT) == MASK_SEND_SLABRT)
                sb.append(", SlaveAbort");
            if ((event & MASK_SEND_SLBSY) == MASK_SEND_SLBSY)
                sb.append(", SlaveBusy");
            if ((event & MASK_SEND_SLNAK) == MASK_SEND_SLNAK)
                sb.append(", SlaveNAK");
            if ((event & MASK_SEND_WRTO) == MASK_SEND_WRTO)
                sb.append(", WriteTimeout");
            if ((event & MASK_SEND_LISTENONLY) == MASK_SEND_LISTENONLY)
                sb.append(", ListenOnly");
        }

        return sb.toString();
    }

    @Override
    public String describePayload(String indent) {
        StringBuilder sb = new StringBuilder();

        byte[] data = getPayloadDirect();

        for (int ix = 0; ix < data.length; ix++) {
            sb.append(String.format("%sData(%3d):  %s", indent, ix, describeByte(data[ix])));

            if (ack) {
                if (err) {
                    if (ix == 0)
                        sb.append(String.format(" Error Code = %s", getErrorString(data[0])));
                }
                else {
                    // Each 2-byte field is labelled at its first byte and masked to print
                    // unsigned. Every byte from offset 7 onward is decoded as one event.
                    if (ix == 0)
                        sb.append(String.format(" Byte count"));
                    else if (ix == 1)
                        sb.append(String.format(" Status = 0x%04x (%s)", getStatus() & 0xFFFF,
                                                getStatusString()));
                    else if (ix == 3)
                        sb.append(String.format(" Event Count = %d", getEventCount() & 0xFFFF));
                    else if (ix == 5)
                        sb.append(String.format(" Message Count = %d", getMessageCount() & 0xFFFF));
                    else if (ix >= 7)
                        sb.append(String.format(" Event: %s", describeEvent(getEventDescription(ix -
                                        7))));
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

        if (!(request instanceof MB_GetCommEventLog))
            throw new IllegalArgumentException("ACK not an MB_GetCommEventLog message");

        return request.describePayload(indent);
    }
}
