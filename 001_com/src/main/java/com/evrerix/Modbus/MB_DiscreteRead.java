package com.evrerix.Modbus;

import com.evrerix.util.Utils;

import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * A class representing any of the discrete Read commands.
 * 
 */
public abstract class MB_DiscreteRead
    extends MB_StandardRead {
    /**
     * A request payload holds the start address at offset 0 and the count at offset 2, both 2
     * bytes. An acknowledgement holds a byte count at offset 0, then that many bytes packed one
     * bit per register.
     */
    private static final Logger logger = Logger.getLogger(Utils.thisClassName());

    // No FC field in this class, must be provided by a subclass

    /**
     * Build up a function and validate it for correctness.
     * 
     * @param fc The function code
     * @param ack Acknowledge, or request?
     * @param seq The header's Sequence
     * @param sta The header's Station
     * @param proto The header's Protocol
     * @param unit The header's Unit
     * @param payload The message's payload
     * 
     * @throws IOException If the payload is the wrong size (and not an error
     *             message)
     */
    protected MB_DiscreteRead(byte fc, boolean ack, short seq, short sta, byte proto, byte unit,
            byte[] payload)
            throws IOException {
        super(fc, ack, seq, sta, proto, unit, payload);
    }

    /**
     * Build up a new discrete read request/ack/err
     * 
     * @param fc The function code
     * @param ack Acknowledge, or request?
     * @param err Error?
     * @param data The fields to put together
     */
    protected MB_DiscreteRead(byte fc, boolean ack, boolean err, Object... data) {
        // fc comes from the concrete subclass, since this class defines no FC of its own.
        super(fc, ack, err, data);
    }

    /**
     * Get the start address of this discrete read request.
     */
    public short getStart() {
        return getShort(0, false, false, "Start");
    }

    /**
     * Get the quantity (count) in this register read request.
     */
    public short getCount() {
        return getShort(2, false, false, "Count");
    }

    /**
     * Get the number of bytes in this register read acknowledgement.
     */
    public byte getByteCount() {
        return getByte(0, true, false, "Byte Count");
    }

    /**
     * Get the returned registers as returned by this register read
     * acknowledgement.
     */
    public byte[] getReturnedBytes() {
        // The byte count is masked so counts of 128 to 255 stay positive: 0xC8 gives 200 rather
        // than -56.
        return getByteArray(1, getByteCount() & 0xFF, true, false, "Bytes");
    }

    /**
     * Get a specific discrete register from a register read acknowledgement.
     * 
     * @param ix The index in the return of the register to get.
     */
    public boolean getRegister(int ix) {
        // Bit offsets start at 8 to skip the byte-count byte, so ix 0 is the first bit of payload
        // byte 1.
        return getBit(8 + ix, true, false, "Register");
    }

    /**
     * Get the discrete registers returned in a read acknowledgement.
     * 
     * @param n The number of discrete bits to get
     */
    public boolean[] getReturnedRegisters(int n) {
        // This uses the same bit offset as getRegister, so reading starts right after the byte
        // count.
        return getBitArray(8, n, true, false, "Register");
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
                        sb.append(String.format(" Error Code = %s", getErrorString(getErrorCode())));
                }
                else {
                    if (ix == 0)
                        sb.append(String.format(" Byte Count = %d", getByteCount() & 0xFF));
                    else if (ix == 1)
                        sb.append(String.format(" Returned registers"));
                }
            }
            else {
                // Request fields are 2 bytes wide, so labels land on bytes 0 and 2. Values are
                // masked to print unsigned.
                if (ix == 0)
                    sb.append(String.format(" Start = %d", getStart() & 0xFFFF));
                else if (ix == 2)
                    sb.append(String.format(" Count = %d", getCount() & 0xFFFF));
            }

            if (ix < data.length - 1)
                sb.append("\n");
        }

        return sb.toString();
    }

    @Override
    public String describePayload(ModbusMessage request, String indent) {
        // Only a non-ack instance may call this. The bytes shown are taken from the given request.
        if (ack)
            throw new IllegalStateException("Cannot ACK an ACK, nor describe such a construct");

        if (!(request instanceof MB_DiscreteRead))
            throw new IllegalArgumentException(
                                               "ACK not an MB_DiscreteRead message");

        MB_DiscreteRead readRequest = (MB_DiscreteRead) request;

        StringBuilder sb = new StringBuilder();

        byte[] data = readRequest.getPayloadDirect();

        for (int ix = 0; ix < data.length; ix++) {
            sb.append(String.format("%sData(%3d):  %s", indent, ix, describeByte(data[ix])));

            if (readRequest.err) {
                if (ix == 0)
                    sb.append(String.format(" Error Code = %s",
                                            readRequest.getErrorMessage()));
            }
            else {
                if (ix == 0)
                    sb.append(String.format(" Byte Count = %d", readRequest.getByteCount() &
                                                                0xFF));
                else if (ix == 1)
                    sb.append(String.format(" Returned registers"));
                else if (ix == data.length - 1) {
                    // Could be fewer registers than
                    // all the bits in this last
                    // byte; if that's the case then
                    // only show those registers
                    int bits = getCount() & 7;
                    // count & 7 is the count modulo 8. For example, count 10 gives 2 bits used in
                    // the last byte; a multiple of 8 gives 0 and no note.
                    if (bits > 0)
                        sb.append(String.format(" (Only first %d bits)", bits));
                }
            }

            if (ix < data.length - 1)
                sb.append("\n");
        }

        return sb.toString();
    }
}
