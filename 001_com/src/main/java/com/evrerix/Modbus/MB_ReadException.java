/*
 * Builds and reads the read-exception-status message (function code 0x07). Its request has no
 * data, its non-error acknowledgment carries one exception code byte, and its error acknowledgment
 * carries one error code byte. The parsing constructor checks these sizes after MB_IOMessage has
 * stripped the error bit, while the other constructors build an empty request or a one-byte
 * acknowledgment. acknowledge turns a received request into a reply that keeps its sequence,
 * station and protocol.
 */
package com.evrerix.Modbus;

import com.evrerix.util.Utils;

import java.io.IOException;

import org.apache.log4j.Logger;

public class MB_ReadException extends MB_IOMessage {
    private static final Logger logger = Logger.getLogger(Utils.thisClassName());


    public static final byte FC = 0x07;

    public static String getFunctionName() {
        return "Read Exception Status";
    }

    /*
     * Request:
     *     <nothing>
     *
     * ACK:
     *     Exception Code (1 byte)
     *
     * ACK (error):
     *     Error Code (1 byte)
     */
    public MB_ReadException(boolean ack,
                            short sequence,
                            short station,
                            byte protocol,
                            byte function,
                            byte[] payload)
        throws IOException {
        super(FC, ack, sequence, station, protocol, function, payload);

        // Make sure the payload is a sane size
        if (!ack) {
            // Shouldn't contain anything
            if (payload.length != 0) {
                logger.error(String.format("Payload size is %d bytes, must be 0",
                    payload.length));
                throw new IOException("Payload is the wrong size");
            }
        }
        else if (!err) {
            // Non-error acknowledgment; should contain 1 byte: Exception Code
            if (payload.length != 1) {
                logger.error(String.format("Payload size is %d bytes, must be 1",
                    payload.length));
                throw new IOException("Payload is the wrong size");
            }
        }
    }

    public MB_ReadException() {
        // With no values, MB_IOMessage computes a size of zero and builds an empty payload.
        super(FC, false, false);
    }

    public MB_ReadException(boolean err, byte exceptionCode) {
        // The single code byte is an exception code when err is false and an error code when err
        // is true; both are read from offset 0.
        super(FC, true, err, exceptionCode);
    }

    public byte getCode() {
        // Only valid on non-error acknowledgments; requests and error replies throw
        // IllegalStateException.
        return getByte(0, true, false, "Exception Code");
    }

    public MB_ReadException acknowledge(byte code) {
        // Always builds a non-error acknowledgment; an error reply needs the two-argument
        // constructor with err set to true.
        MB_ReadException ack = new MB_ReadException(false, code);
        ack.setup(getSequence(), getStation());
        ack.setProtocol(getProtocol());
        return ack;
    }

    // Error codes, used when this message is an error
    public static final byte ERR_FUNCTION = 0x01;
    public static final byte ERR_IO = 0x04;

    @Override
    public String getErrorMessage() {
        if (!isError()) {
            return null;
        }
        return getErrorString(getErrorCode());
    }

    /**
     * Only codes 0x01 and 0x04 have text here; any other value yields "(Unknown)".
     */
    public static String getErrorString(byte code) {
        String rval = "(Unknown)";
        switch (code) {
        case ERR_FUNCTION:
            rval = "Unsupported function code";
            break;

        case ERR_IO:
            rval = "Error accessing registers";
            break;
        }

        return rval;
    }

    @Override
    public String describePayload(String indent) {
        StringBuilder rval = new StringBuilder();
        byte[] payload = getPayloadDirect();

        // Each payload byte gets its own line, and lines are joined by newlines with none after
        // the last one.
        for (int i = 0; i < payload.length; i++) {
            rval.append(String.format("%sData(%3d):  %s", indent, i, describeByte(payload[i])));

            // non-ack messages have no payload
            if (ack) {
                if (err) {
                    if (i == 0) {
                        rval.append(String.format(" Error Code = %s",
                            MB_ReadException.getErrorString(payload[0])));
                    }
                }
                else {
                    if (i == 0) {
                        rval.append(String.format(" Exception Code = %d",
                            this.getCode() & 0xFF));
                    }
                }
            }

            if (i < payload.length - 1) {
                rval.append("\n");
            }
        }

        return rval.toString();
    }
    /**
     * Valid only on a non-acknowledgment; returns the request's description as it is.
     */
    @Override
    public String describePayload(ModbusMessage request, String indent) {
        if (ack) {
            throw new IllegalStateException("Cannot ACK an ACK, nor describe such a construct");
        }
        if (!(request instanceof MB_ReadException)) {
            throw new IllegalArgumentException("ACK not an MB_ReadException message");
        }

        // We have no confirmation data in our acknowledgment
        return request.describePayload(indent);
    }
}
