package com.evrerix.Modbus;

import com.evrerix.util.Conversion;
import com.evrerix.util.Utils;

import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * Base class for I/O messages, which appear to have some fields in common. Extenders
 * must extend down until at least telling whether the message is an acknowledgment or
 * an error.
 */
public abstract class MB_IOMessage extends ModbusMessage {
    private static final Logger logger = Logger.getLogger(Utils.thisClassName());

    // The function code associated with the extending class
    protected byte fc;

    protected boolean ack;
    protected boolean err;

    protected MB_IOMessage(byte expFC,
                           boolean ack,
                           short sequence,
                           short station,
                           byte protocol,
                           byte function,
                           byte[] payload)
        throws IOException {
        super(sequence, station, protocol, function, payload);
        this.ack = ack;
        this.fc = expFC;

        // A set high bit marks an error response. It is stripped so the code can be compared with
        // fc, e.g. 0x90 becomes 0x10 with err set.
        if ((function & ERR_MASK) == ERR_MASK) {
            // That bit is set; we are handling an error on this message
            function &= ~ERR_MASK;
            // This goes through the superclass because this class's setFunction override throws
            // IllegalArgumentException on a mismatch. Going around it lets a wrong code reach the
            // IOException check below instead.
            super.setFunction(function);
            err = true;
        }

        // The comparison uses the code with the error bit already removed, so an error response
        // for fc passes.
        if (function != fc) {
            logger.error(String.format("Wrong function code for %s: 0x%02x",
                getClass().getName(), function));
            throw new IOException("Wrong function code");
        }

        if (ack) {
            if (err) {
                // An error response carries exactly one byte, the error code that getErrorCode
                // reads at offset 0.
                if (payload.length != 1) {
                    logger.error(String.format("Payload size is %d bytes, must be 1",
                        payload.length));
                    throw new IOException("Payload is not the right size");
                }
            }
            else {
                // Non-error acknowledgments are checked by the subclasses
            }
        }
        else if (payload.length != 4) {
            logger.error(String.format("Payload size is %d bytes, must be 4",
                payload.length));
            throw new IOException("Payload is not the right size");
        }
    }

    /**
     * Builds an outgoing message from values, packed in order with no padding except after a
     * boolean[]. Accepted types are Byte, Short, Integer, Long, their primitive arrays, and
     * boolean[]. Any other type throws IllegalArgumentException. A null value matches no branch
     * and fails at getClass() with NullPointerException.
     */
    protected MB_IOMessage(byte expFC,
                           boolean ack,
                           boolean err,
                           Object... values) {
        // Error responses get the high bit set on the function code, e.g. 0x10 becomes 0x90. fc
        // keeps the plain code.
        super((byte)(expFC | (err ? ERR_MASK : 0)));
        this.ack = ack;
        this.err = err;
        this.fc = expFC;

        // Determine the size of the parameters
        int pos = 0;

        // The first pass only computes the payload size. The second pass writes the bytes. Both
        // passes must list the same types with the same widths, or the assert below fails.
        for (Object value : values) {
            if (value instanceof Byte) {
                pos += 1;
            }
            else if (value instanceof byte[]) {
                pos += (1 * ((byte[]) value).length);
            }
            else if (value instanceof Short) {
                pos += 2;
            }
            else if (value instanceof short[]) {
                pos += (2 * ((short[]) value).length);
            }
            else if (value instanceof Integer) {
                pos += 4;
            }
            else if (value instanceof int[]) {
                pos += (4 * ((int[]) value).length);
            }
            else if (value instanceof Long) {
                pos += 8;
            }
            else if (value instanceof long[]) {
                pos += (8 * ((long[]) value).length);
            }
            else if (value instanceof boolean[]) {
                // Round up to the next byte
                pos += (7 + ((boolean[]) value).length) >> 3;
            }
            else {
                throw new IllegalArgumentException(
                    "Not a recognized type: " + value.getClass().getSimpleName());
            }
        }

        int size = pos;
        // The new array starts all zero. The boolean packing below only ORs in set bits and relies
        // on that.
        byte[] payload = new byte[size];

        pos = 0;
        for (Object value : values) {
            if (value instanceof Byte) {
                payload[pos] = (Byte)value;
                pos++;
            }
            else if (value instanceof byte[]) {
                byte[] array = (byte[])value;
                for (int i = 0; i < array.length; i++) {
                    payload[pos] = array[i];
                    pos++;
                }
            }
            else if (value instanceof Short) {
                Conversion.shortToBytes(payload, pos, (Short)value);
                pos += 2;
            }
            else if (value instanceof short[]) {
                short[] array = (short[])value;
                for (int i = 0; i < array.length; i++) {
                    Conversion.shortToBytes(payload, pos, array[i]);
                    pos += 2;
                }
            }
            else if (value instanceof Integer) {
                Conversion.intToBytes(payload, pos, (Integer) value);
                pos += 4;
            }
            else if (value instanceof int[]) {
                int[] array = (int[]) value;
                for (int i = 0; i < array.length; i++) {
                    Conversion.intToBytes(payload, pos, array[i]);
                    pos += 4;
                }
            }
            else if (value instanceof Long) {
                Conversion.longToBytes(payload, pos, (Long) value);
                pos += 8;
            }
            else if (value instanceof long[]) {
                long[] array = (long[]) value;
                for (int i = 0; i < array.length; i++) {
                    Conversion.longToBytes(payload, pos, array[i]);
                    pos += 8;
                }
            }
            else if (value instanceof boolean[]) {
                // Booleans are packed least significant bit first, so element i goes to bit i % 8.
                // Each boolean[] starts on a fresh byte. For example, 10 booleans fill bits 0-7 of
                // one byte and bits 0-1 of the next, and pos advances by 2.
                boolean[] array = (boolean[])value;

                // Always start on a byte boundary
                int bpos = 0;

                for (int i = 0; i < array.length; i++) {
                    if (array[i]) {
                        payload[pos] |= (1 << bpos);
                    }
                    bpos++;

                    // After the increment this is true when bpos reaches 8, i.e. a byte is full.
                    if ((bpos & 7) == 0) {
                        bpos = 0;
                        pos++;
                    }
                }

                // Count a partially filled last byte
                if (bpos != 0) {
                    pos++;
                }
            }
            else {
                throw new AssertionError(
                    "Recognized list of types different between two loops; second does not include " +
                    value.getClass().getSimpleName());
            }
        }

        // This check runs only when assertions are enabled.
        assert size == pos;

        // And we're done
        super.setPayloadDirect(payload);
    }

    /**
     * Accepts only the plain function code and then does nothing. A code with the error bit set is
     * rejected as well. A null argument fails when unboxing.
     */
    @Override
    public void setFunction(Byte function) {
        if (function != fc) {
            throw new IllegalArgumentException(
                "Cannot change the function code of a specific message");
        }
    }

    /**
     * Replace the payload. Always throws an {@link IllegalStateException}, since the
     * payload of a specific message cannot be modified directly.
     *
     * @param payload The new payload for this message.
     */
    @Override
    public void setPayload(byte[] payload) {
        throw new IllegalStateException("Cannot directly modify the payload of a specific message");
    }

    /**
     * Helper function to verify that the containing message is of the right type for certain
     * information.
     *
     * @param ack True for an acknowledgment
     * @param err True for an error
     * @param name The name of the field being asked for, to include in an exception
     */
    private void verifyMessageType(Boolean ack, Boolean err, String name)
        throws IllegalStateException {
        if (ack != null) {
            if (ack && !this.ack) {
                throw new IllegalStateException(
                    "Acknowledgments do not have a '" + name + "' field");
            }
            else if (!ack && this.ack) {
                throw new IllegalStateException(
                    "Non-acknowledgments do not have a '" + name + "' field");
            }
        }

        if (err != null) {
            if (err && !this.err) {
                throw new IllegalStateException("Errors do not have a '" + name + "' field");
            }
            else if (!err && this.err) {
                throw new IllegalStateException(
                    "Non-errors do not have a '" + name + "' field");
            }
        }
    }

    /**
     * Get a bit value.
     *
     * @param bitNum The number of the bit to get (0 to size*8-1)
     * @param ack True if this only applies to acknowledgments, false if this only applies
     *            to non-acknowledgments, null if this applies to all.
     * @param err True if this only applies to errors, false if this only applies to
     *            non-errors, null if this applies to all.
     * @param name The name of the field, to display in exceptions.
     *
     * @throws IllegalStateException If this message is not of the right type
     */
    protected boolean getBit(int bitNum,
                             Boolean ack,
                             Boolean err,
                             String name)
        throws IllegalStateException {
        verifyMessageType(ack, err, name);

        // The bit numbering matches the boolean packing: byte bitNum >> 3, bit bitNum & 7. For
        // example, bit 42 is byte 5, bit 2. A bit past the payload throws
        // ArrayIndexOutOfBoundsException.
        return (getPayloadDirect()[(bitNum >> 3)] & (1 << (bitNum & 7))) != 0;
    }

    /**
     * Get an array of bit values.
     *
     * @param startBit The number of the first bit to get (0 to size*8-1)
     * @param numBits The number of bits to get.
     * @param ack True if this only applies to acknowledgments, false if this only applies
     *            to non-acknowledgments, null if this applies to all.
     * @param err True if this only applies to errors, false if this only applies to
     *            non-errors, null if this applies to all.
     * @param name The name of the field, to display in exceptions.
     *
     * @throws IllegalStateException If this message is not of the right type
     */
    protected boolean[] getBitArray(int startBit,
                                    int numBits,
                                    Boolean ack,
                                    Boolean err,
                                    String name)
        throws IllegalStateException {
        verifyMessageType(ack, err, name);

        boolean[] array = new boolean[numBits];
        byte[] payload = getPayloadDirect();

        for (int i = 0; i < numBits; i++) {
            // Each bit is located independently, so startBit need not fall on a byte boundary.
            array[i] = (payload[((startBit+i) >> 3)] & (1 << ((startBit+i) & 7))) != 0;
        }

        return array;
    }

    /**
     * Get a byte value.
     *
     * @param offset The offset of the byte within the payload.
     * @param ack True if this only applies to acknowledgments, false if this only applies
     *            to non-acknowledgments, null if this applies to all.
     * @param err True if this only applies to errors, false if this only applies to
     *            non-errors, null if this applies to all.
     * @param name The name of the field, to display in exceptions.
     *
     * @throws IllegalStateException If this message is not of the right type
     */
    protected byte getByte(int offset,
                           Boolean ack,
                           Boolean err,
                           String name)
        throws IllegalStateException {
        verifyMessageType(ack, err, name);

        return getPayloadDirect()[offset];
    }

    /**
     * Get an array of byte values.
     *
     * @param offset The offset of the first byte within the payload.
     * @param count The number of bytes to get.
     * @param ack True if this only applies to acknowledgments, false if this only applies
     *            to non-acknowledgments, null if this applies to all.
     * @param err True if this only applies to errors, false if this only applies to
     *            non-errors, null if this applies to all.
     * @param name The name of the field, to display in exceptions.
     *
     * @throws IllegalStateException If this message is not of the right type
     */
    protected byte[] getByteArray(int offset,
                                  int count,
                                  Boolean ack,
                                  Boolean err,
                                  String name)
        throws IllegalStateException {
        verifyMessageType(ack, err, name);

        // The result is a new array, so changing it does not alter the payload.
        byte[] array = new byte[count];
        System.arraycopy(getPayloadDirect(), offset, array, 0, count);
        return array;
    }

    /**
     * Get a short value.
     *
     * @param offset The offset of the short within the payload.
     * @param ack True if this only applies to acknowledgments, false if this only applies
     *            to non-acknowledgments, null if this applies to all.
     * @param err True if this only applies to errors, false if this only applies to
     *            non-errors, null if this applies to all.
     * @param name The name of the field, to display in exceptions.
     *
     * @throws IllegalStateException If this message is not of the right type
     */
    protected short getShort(int offset,
                             Boolean ack,
                             Boolean err,
                             String name)
        throws IllegalStateException {
        verifyMessageType(ack, err, name);

        return Conversion.bytesToShort(getPayloadDirect(), offset);
    }

    /**
     * Get an array of short values.
     *
     * @param offset The offset of the first short within the payload.
     * @param count The number of shorts to get.
     * @param ack True if this only applies to acknowledgments, false if this only applies
     *            to non-acknowledgments, null if this applies to all.
     * @param err True if this only applies to errors, false if this only applies to
     *            non-errors, null if this applies to all.
     * @param name The name of the field, to display in exceptions.
     *
     * @throws IllegalStateException If this message is not of the right type
     */
    protected short[] getShortArray(int offset,
                                    int count,
                                    Boolean ack,
                                    Boolean err,
                                    String name)
        throws IllegalStateException {
        verifyMessageType(ack, err, name);

        short[] array = new short[count];
        for (int i = 0; i < count; i++) {
            // Shorts are read back to back, 2 bytes apart, starting at offset.
            array[i] = Conversion.bytesToShort(getPayloadDirect(), offset + 2*i);
        }
        return array;
    }

    /**
     * Get an int value.
     *
     * @param offset The offset of the int within the payload.
     * @param ack True if this only applies to acknowledgments, false if this only applies
     *            to non-acknowledgments, null if this applies to all.
     * @param err True if this only applies to errors, false if this only applies to
     *            non-errors, null if this applies to all.
     * @param name The name of the field, to display in exceptions.
     *
     * @throws IllegalStateException If this message is not of the right type
     */
    protected int getInt(int offset,
                         Boolean ack,
                         Boolean err,
                         String name)
        throws IllegalStateException {
        verifyMessageType(ack, err, name);

        return Conversion.bytesToInt(getPayloadDirect(), offset);
    }

    /**
     * Get an array of int values.
     *
     * @param offset The offset of the first int within the payload.
     * @param count The number of ints to get.
     * @param ack True if this only applies to acknowledgments, false if this only applies
     *            to non-acknowledgments, null if this applies to all.
     * @param err True if this only applies to errors, false if this only applies to
     *            non-errors, null if this applies to all.
     * @param name The name of the field, to display in exceptions.
     *
     * @throws IllegalStateException If this message is not of the right type
     */
    protected int[] getIntArray(int offset,
                                int count,
                                Boolean ack,
                                Boolean err,
                                String name)
        throws IllegalStateException {
        verifyMessageType(ack, err, name);

        int[] array = new int[count];
        for (int i = 0; i < count; i++) {
            // Ints are read back to back, 4 bytes apart, starting at offset.
            array[i] = Conversion.bytesToInt(getPayloadDirect(), offset + 4*i);
        }
        return array;
    }

    /**
     * Get a long value.
     *
     * @param offset The offset of the long within the payload.
     * @param ack True if this only applies to acknowledgments, false if this only applies
     *            to non-acknowledgments, null if this applies to all.
     * @param err True if this only applies to errors, false if this only applies to
     *            non-errors, null if this applies to all.
     * @param name The name of the field, to display in exceptions.
     *
     * @throws IllegalStateException If this message is not of the right type
     */
    protected long getLong(int offset,
                           Boolean ack,
                           Boolean err,
                           String name)
        throws IllegalStateException {
        verifyMessageType(ack, err, name);

        return Conversion.bytesToLong(getPayloadDirect(), offset);
    }

    /**
     * Get an array of long values.
     *
     * @param offset The offset of the first long within the payload.
     * @param count The number of longs to get.
     * @param ack True if this only applies to acknowledgments, false if this only applies
     *            to non-acknowledgments, null if this applies to all.
     * @param err True if this only applies to errors, false if this only applies to
     *            non-errors, null if this applies to all.
     * @param name The name of the field, to display in exceptions.
     *
     * @throws IllegalStateException If this message is not of the right type
     */
    protected long[] getLongArray(int offset,
                                  int count,
                                  Boolean ack,
                                  Boolean err,
                                  String name)
        throws IllegalStateException {
        verifyMessageType(ack, err, name);

        long[] array = new long[count];
        for (int i = 0; i < count; i++) {
            // Longs are read back to back, 8 bytes apart, starting at offset.
            array[i] = Conversion.bytesToLong(getPayloadDirect(), offset + 8*i);
        }
        return array;
    }

    public byte getErrorCode() {
        // This is valid only on error acknowledgments. Anything else throws IllegalStateException.
        return getByte(0, true, true, "Error Code");
    }

    @Override
    public Boolean isAcknowledgment() {
        return ack;
    }

    @Override
    public Boolean isError() {
        return err;
    }
}
