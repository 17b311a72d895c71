/*
 * Shared base for the two multiple-write messages. It holds the payload-size checks on parsed
 * frames, the start, count and byte-count readers used by both, and the table of error codes. The
 * parsing constructor checks sizes after MB_IOMessage has handled the function code and error bit,
 * and the other constructors pass typed values straight through for packing.
 */
package com.evrerix.Modbus;

import com.evrerix.util.Utils;

import java.io.IOException;

import org.apache.log4j.Logger;

public abstract class MB_MultiWrite extends MB_IOMessage {
    private static final Logger logger = Logger.getLogger(Utils.thisClassName());

    protected MB_MultiWrite(byte fc,
                          boolean ack,
                          short sequence,
                          short station,
                          byte protocol,
                          byte function,
                          byte[] payload)
        throws IOException {
        super(fc, ack, sequence, station, protocol, function, payload);

        // Make sure the payload is a sane size
        if (!ack) {
            // Should contain at least 5 bytes: Start, Count, Byte Count
            if (payload.length < 5) {
                logger.error(String.format("Payload size is %d bytes, must be at least 5",
                    payload.length));
                throw new IOException("Payload is the wrong size");
            }

            // Should be followed by Byte Count bytes: [0,255]
            int byteCount = payload[4] & 0xFF;
            if ((payload.length - 5) != byteCount) {
                logger.error(String.format("Payload size is %d bytes, must be %d",
                    payload.length, byteCount + 5));
                throw new IOException("Payload is the wrong size");
            }
        }
        else if (!err) {
            // Non-error acknowledgment; should contain 4 bytes: Start, Count
            if (payload.length != 4) {
                logger.error(String.format("Payload size is %d bytes, must be 4",
                    payload.length));
                throw new IOException("Payload is the wrong size");
            }
        }
    }

    /** Used by MB_Multi*Write children that are constructing other messages. */
    protected MB_MultiWrite(byte fc,
                          boolean ack,
                          boolean err,
                          Object... values) {
        super(fc, ack, err, values);
    }

    protected MB_MultiWrite(byte fc, byte errCode) {
        // An error acknowledgment whose payload is the single error code byte; MB_IOMessage sets
        // the error bit on the function code.
        super(fc, true, true, errCode);
    }

    public short getStart() {
        // A null ack filter lets both requests and non-error acknowledgments read this field,
        // since both begin with start and count.
        return getShort(0, null, false, "Starting Address");
    }

    public short getCount() {
        return getShort(2, null, false, "Quantity of Outputs");
    }

    public int getByteCount() {
        // Masked so that byte counts above 127 read as 128 to 255 rather than as negatives.
        return getByte(4, false, false, "Byte Count") & 0xFF;
    }

    public static final byte ERR_FUNCTION = 0x01;
    public static final byte ERR_RANGE = 0x02;
    public static final byte ERR_COUNT = 0x03;
    public static final byte ERR_IO = 0x04;

    @Override
    public String getErrorMessage() {
        if (!isError()) {
            return null;
        }
        return getErrorString(getErrorCode());
    }

    /**
     * Any code outside the four constants yields "(Unknown)".
     */
    public static String getErrorString(byte code) {
        String rval = "(Unknown)";
        switch (code) {
        case ERR_FUNCTION:
            rval = "Unsupported function code";
            break;

        case ERR_RANGE:
            rval = "Illegal range";
            break;

        case ERR_COUNT:
            rval = "Invalid count";
            break;

        case ERR_IO:
            rval = "Error accessing registers";
            break;
        }

        return rval;
    }
}
