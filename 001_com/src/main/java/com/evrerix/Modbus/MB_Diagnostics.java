package com.evrerix.Modbus;

import com.evrerix.util.Utils;

import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * A class representing a diagnostics call.
 * 
 */
public class MB_Diagnostics extends MB_IOMessage {
    private static final Logger logger = Logger.getLogger(Utils.thisClassName());

    /**
     * Function code 0x08. A non-error payload is a 2-byte sub-function code at offset 0, then
     * 2-byte data values from offset 2. An error payload starts with the error code byte instead.
     */
    public static final byte FC = 0x08;

    public static final byte ERR_FUNCTION = 1;
    public static final byte ERR_DATA = 3;
    public static final byte ERR_DIAGNOSTIC = 4;

    // Subfunction field values
    // Diagnostic Codes:
    public static final short DIAG_ECHO = 0;
    public static final short DIAG_RESTART = 1;
    public static final short DIAG_RETREG = 2;
    public static final short DIAG_CHGDEL = 3;
    public static final short DIAG_LISTEN = 4;
    public static final short DIAG_CLEAR = 10;
    public static final short DIAG_MSGCOUNT = 11;
    public static final short DIAG_ERRCOUNT = 12;
    public static final short DIAG_EXCCOUNT = 13;
    public static final short DIAG_SLAVE_MSGCOUNT = 14;
    public static final short DIAG_SLAVE_NORESP = 15;
    public static final short DIAG_SLAVE_NAKCOUNT = 16;
    public static final short DIAG_SLAVE_BSYCOUNT = 17;
    public static final short DIAG_OVRCOUNT = 18;
    public static final short DIAG_CLROVR = 20;

    /**
     * Get the name of this function.
     */
    public static String getFunctionName() {
        return "Diagnostics";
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
    public MB_Diagnostics(boolean ack, short sequence, short station, byte protocol, byte unitID,
            byte[] payload)
            throws IOException {
        super(FC, ack, sequence, station, protocol, unitID, payload);

        // Error replies carry an error code instead of a sub-function, so only non-error messages
        // need the 2-byte minimum. Only a lower bound is checked; an odd trailing byte is dropped
        // by getDataValueCount.
        if (!err) {
            if (payload.length < 2) {
                logger.error(String.format("Payload size is %d bytes, must be at least 2",
                                           payload.length));
                throw new IOException("Payload is the wrong size");
            }
        }
    }

    /**
     * Build up a new diagnostics request/ack.
     * 
     * @param ack Acknowledge, or request?
     * @param func Sub Function Code
     * @param data Data Values
     */
    public MB_Diagnostics(boolean ack, short func, short[] data) {
        // Requests and acknowledgements share one layout: the sub-function followed by the data
        // values.
        super(FC, ack, false, func, data);
    }

    /**
     * Build up a new diagnostics error.
     * 
     * @param errorCode The error code
     */
    public MB_Diagnostics(byte errorCode) {
        super(FC, true, true, errorCode);
    }

    /**
     * Get the sub function code.
     */
    public short getSubFunction() {
        // The sub-function is at offset 0 in both requests and acknowledgements.
        return getShort(0, null, false, "Sub Function Code");
    }

    /**
     * Get the number of data values in this diagnostics request.
     */
    public int getDataValueCount() {
        // This counts everything after the 2-byte sub-function, in 2-byte units, and integer
        // division drops an odd trailing byte. For example, a 7-byte payload gives (7 - 2) / 2 = 2
        // values.
        return (getPayloadDirect().length - 2) / 2;
    }

    /**
     * Get the array of data values associated with this diagnostics request.
     */
    public short[] getDataValues() {
        return getShortArray(2, getDataValueCount(), null, false, "Data Values");
    }

    /**
     * Build an acknowledgement.
     * 
     * @param data New data values
     */
    public MB_Diagnostics acknowledge(short[] data) {
        // The reply keeps the request's sub-function and copies its sequence, station and protocol
        // so the two pair up.
        MB_Diagnostics ack = new MB_Diagnostics(true, getSubFunction(), data);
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
        case ERR_DATA:
            return "Bad data values";
        case ERR_DIAGNOSTIC:
            return "Error running diagnostic";
        default:
            return "(Unknown)";
        }
    }

    /**
     * Get a string representation of the sub function.
     */
    public String getSubFunctionString() {
        return getSubFunctionString(getSubFunction());
    }

    public static String getSubFunctionString(short sf) {
        // Any code without a constant here, such as 5 through 9 or 19, maps to "(Unknown)".
        switch (sf) {
        case DIAG_ECHO:
            return "Return Query Data";
        case DIAG_RESTART:
            return "Restart Communications Option";
        case DIAG_RETREG:
            return "Return Diagnostic Register";
        case DIAG_CHGDEL:
            return "Change ASCII Input Delimiter";
        case DIAG_LISTEN:
            return "Force Listen Only Mode";
        case DIAG_CLEAR:
            return "Clear Counters and Diagnostic Register";
        case DIAG_MSGCOUNT:
            return "Return Bus Message Count";
        case DIAG_ERRCOUNT:
            return "Return Bus Communication Error Count";
        case DIAG_EXCCOUNT:
            return "Return Bus Exception Error Count";
        case DIAG_SLAVE_MSGCOUNT:
            return "Return Slave Message Count";
        case DIAG_SLAVE_NORESP:
            return "Return Slave No Response Count";
        case DIAG_SLAVE_NAKCOUNT:
            return "Return Slave NAK Count";
        case DIAG_SLAVE_BSYCOUNT:
            return "Return Slave Busy Count";
        case DIAG_OVRCOUNT:
            return "Return Bus Character Overrun Count";
        case DIAG_CLROVR:
            return "Clear Overrun Counter and Flag";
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

            // In an error message byte 0 is the error code. Otherwise byte 0 starts the 2-byte
            // sub-function and byte 2 starts the data values, so only those bytes get labels.
            if (err) {
                if (ix == 0)
                    sb.append(String.format(" Error Code = %s", getErrorString(data[0])));
            }
            else {
                // The value is masked with 0xFFFF so sub-functions above 0x7FFF print as unsigned
                // rather than negative.
                if (ix == 0)
                    sb.append(String.format(" Diagnostic Function = %d", getSubFunction()
                                    & 0xFFFF));
                else if (ix == 2)
                    sb.append(String.format(" Diagnostic Function Data Values"));
            }

            if (ix < data.length - 1)
                sb.append("\n");
        }

        return sb.toString();
    }

    @Override
    public String describePayload(ModbusMessage request, String indent) {
        // Only a non-ack instance may call this. It prints the given request's own payload
        // description, not this message's.
        if (ack)
            throw new IllegalStateException("Cannot ACK an ACK, nor describe such a construct");

        if (!(request instanceof MB_Diagnostics))
            throw new IllegalArgumentException("ACK not an MB_Diagnostics message");

        return request.describePayload(indent);
    }
}
