/*
 * Builds and reads the write-multiple-coils message (function code 0x0F), shaped like the register
 * version but with coil values packed as bits. A request holds a start address, a coil count, a
 * byte count and ceiling(N/8) bytes of coil bits, lowest bit first; a non-error acknowledgment
 * echoes the start and count; an error acknowledgment holds one error code. Construction and size
 * checks go through MB_MultiWrite and MB_IOMessage, and the bit readers index past the 5-byte
 * header.
 */
package com.evrerix.Modbus;

import com.evrerix.util.Utils;

import java.io.IOException;

import org.apache.log4j.Logger;

public class MB_MultiDOWrite extends MB_MultiWrite {
    private static final Logger logger = Logger.getLogger(Utils.thisClassName());


    public static final byte FC = 0x0F;

    public static String getFunctionName() {
        return "Write Multiple Coils";
    }

    /*
     * ACK (non-error):
     *     Starting Address (2 bytes)
     *     Quantity of Coils (2 bytes)
     *
     * Non-ACK:
     *     Starting Address (2 bytes)
     *     Quantity of Coils (2 bytes)
     *     Byte Count (1 byte)
     *     Output Values (ceiling(N/8))
     *
     * ACK (error):
     *     Error Code (1 byte)
     */
    public MB_MultiDOWrite(boolean ack,
                           short sequence,
                           short station,
                           byte protocol,
                           byte function,
                           byte[] payload)
        throws IOException {
        super(FC, ack, sequence, station, protocol, function, payload);
    }

    public MB_MultiDOWrite(short start,
                           boolean[] registers) {
        super(FC, false, false, start, (short) (registers.length & 0xFFFF),
            (byte) ((registers.length + 7 >> 3) & 0xFF), registers);

        // 0x7B0 is 1968 coils, which need 246 bytes of bit data; the check runs only after super
        // has built the payload.
        if (registers.length < 1 || registers.length > 0x7B0) {
            logger.error("Register count must be in the range [1, 1968]: " + registers.length);
            throw new IllegalArgumentException("Bad register count");
        }
    }

    public MB_MultiDOWrite(short firstRegister,
                           short numRegisters) {
        super(FC, true, false, firstRegister, numRegisters);
    }

    public MB_MultiDOWrite(byte code) {
        super(FC, code);
    }

    public boolean getRegister(int index) {
        // The 5 header bytes span 40 bits, so coil 3 is bit 43, which is bit 3 of payload byte 5.
        return getBit((40 + index), false, false, "Output Values");
    }

    public boolean[] getRegisters() {
        // Reads exactly the stored coil count, masked to unsigned; unused high bits in the last
        // byte are never read.
        return getBitArray(40, (getCount() & 0xFFFF), false, false, "Output Values");
    }

    /**
     * A non-error acknowledgment carrying the given start and count plus this message's sequence,
     * station and protocol.
     */
    public MB_MultiDOWrite acknowledge(short start, short count) {
        MB_MultiDOWrite ack = new MB_MultiDOWrite(start, count);
        ack.setup(getSequence(), getStation());
        ack.setProtocol(getProtocol());
        return ack;
    }

    public MB_MultiDOWrite acknowledge() {
        return acknowledge(getStart(), getCount());
    }

    @Override
    public String describePayload(String indent) {
        StringBuilder rval = new StringBuilder();
        byte[] payload = getPayloadDirect();

        for (int i = 0; i < payload.length; i++) {
            rval.append(String.format("%sData(%3d):  %s", indent, i, describeByte(payload[i])));

            if (ack) {
                if (err) {
                    if (i == 0) {
                        rval.append(String.format(" Error Code = %s",
                            MB_MultiWrite.getErrorString(payload[0])));
                    }
                }
                else {
                    if (i == 0) {
                        rval.append(String.format(" Start = %d",
                            this.getStart() & 0xFFFF));
                    }
                    else if (i == 2) {
                        rval.append(String.format(" Count = %d",
                            this.getCount() & 0xFFFF));
                    }
                }
            }
            else {
                if (i == 0) {
                    rval.append(String.format(" Start = %d",
                        this.getStart() & 0xFFFF));
                }
                else if (i == 2) {
                    rval.append(String.format(" Count = %d",
                        this.getCount() & 0xFFFF));
                }
                else if (i == 4) {
                    rval.append(String.format(" Byte Count"));
                }
                else if (i == 5) {
                    rval.append(String.format(" Register Values"));
                }
            }

            if (i < payload.length - 1) {
                rval.append("\n");
            }
        }

        return rval.toString();
    }

    @Override
    public String describePayload(ModbusMessage request, String indent) {
        // Works only on a non-acknowledgment and returns the request's own description unchanged.
        if (ack) {
            throw new IllegalStateException("Cannot ACK an ACK, nor describe such a construct");
        }
        if (!(request instanceof MB_MultiDOWrite)) {
            throw new IllegalArgumentException("ACK not an MB_MultiDOWrite message");
        }

        // We have no confirmation data in our acknowledgment
        return request.describePayload(indent);
    }
}
