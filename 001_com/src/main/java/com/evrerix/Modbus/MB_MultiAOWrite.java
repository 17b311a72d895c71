/*
 * Builds and reads the write-multiple-registers message (function code 0x10) in three shapes. A
 * request carries a start address, a register count, a byte count and the register values; a
 * non-error acknowledgment echoes the start and count; an error acknowledgment holds one error
 * code. Parsed frames enter through the first constructor, where MB_MultiWrite checks sizes, while
 * the other constructors hand typed values to MB_IOMessage, which packs them into the payload in
 * argument order. Readers pick fields at fixed payload offsets, and acknowledge builds the
 * matching reply.
 */
package com.evrerix.Modbus;

import com.evrerix.util.Utils;

import java.io.IOException;

import org.apache.log4j.Logger;

public class MB_MultiAOWrite extends MB_MultiWrite {
    private static final Logger logger = Logger.getLogger(Utils.thisClassName());


    public static final byte FC = 0x10;

    public static String getFunctionName() {
        return "Write Multiple Registers";
    }

    /*
     * ACK (non-error):
     *     Starting Address (2 bytes)
     *     Quantity of Registers (2 bytes)
     *
     * Non-ACK:
     *     Starting Address (2 bytes)
     *     Quantity of Registers (2 bytes)
     *     Byte Count (1 byte)
     *     Register Values (N*2 bytes)
     *
     * ACK (error):
     *     Error Code (1 byte)
     */
    public MB_MultiAOWrite(boolean ack,
                           short sequence,
                           short station,
                           byte protocol,
                           byte function,
                           byte[] payload)
        throws IOException {
        super(FC, ack, sequence, station, protocol, function, payload);
    }

    public MB_MultiAOWrite(short start,
                           short[] registers) {
        // The values pack as 2 bytes of start, 2 bytes of count, 1 byte of byte count and 2 bytes
        // per register, so 3 registers give a payload of 5 + 6 = 11 bytes with a byte count of 6.
        super(FC, false, false, start, (short) (registers.length & 0xFFFF),
            (byte) ((2 * registers.length) & 0xFF), registers);

        // This check runs only after super has built the payload, since Java requires the super
        // call first; an out-of-range array still ends in the exception.
        if (registers.length < 1 || registers.length > 123) {
            logger.error("Register count must be in the range [1, 123]: " + registers.length);
            throw new IllegalArgumentException("Bad register count");
        }
    }

    public MB_MultiAOWrite(short firstRegister,
                           short numRegisters) {
        super(FC, true, false, firstRegister, numRegisters);
    }

    public MB_MultiAOWrite(byte code) {
        super(FC, code);
    }

    public short getRegister(int index) {
        // Register values follow the 5-byte header, so index 2 is read from payload offset 5 + 2*2
        // = 9; only valid on non-error requests.
        return getShort((5 + 2 * index), false, false, "Output Values");
    }

    public short[] getRegisters() {
        // The count is masked to read it as unsigned, so a stored value above 32767 does not
        // become a negative array size.
        return getShortArray(5, (getCount() & 0xFFFF), false, false, "Output Values");
    }

    /**
     * Produces a non-error acknowledgment with the given start and count, passing this message's
     * sequence and station to setup and its protocol to setProtocol.
     */
    public MB_MultiAOWrite acknowledge(short start, short count) {
        MB_MultiAOWrite ack = new MB_MultiAOWrite(start, count);
        ack.setup(getSequence(), getStation());
        ack.setProtocol(getProtocol());
        return ack;
    }

    public MB_MultiAOWrite acknowledge() {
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
                else if (i >= 5 && ((i - 5) % 2) == 0) {
                    rval.append(String.format(" Register Value = %d",
                        this.getRegister((i - 5) / 2)));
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
        // Only callable on a non-acknowledgment; the result is the given request's own payload
        // description, with nothing from this message added.
        if (ack) {
            throw new IllegalStateException("Cannot ACK an ACK, nor describe such a construct");
        }
        if (!(request instanceof MB_MultiAOWrite)) {
            throw new IllegalArgumentException("ACK not an MB_MultiAOWrite message");
        }

        // We have no confirmation data in our acknowledgment
        return request.describePayload(indent);
    }
}
