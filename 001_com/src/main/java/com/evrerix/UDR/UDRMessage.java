package com.evrerix.UDR;

import com.evrerix.Station.IOMessage;
import com.evrerix.util.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * Defines a UDR message. Subclasses implement specific commands or
 * combinations of commands.
 */
public abstract class UDRMessage implements IOMessage
{
    /*
     * 0x00 = NOP, handled by UDR_NoOp.
     */
    public static final byte C_NOP = (byte) 0;

    /*
     * 0x01 = ACK, handled by UDR_Acknowledge.
     */
    public static final byte C_ACK = (byte) 1;

    /*
     * 0x02 = NAK, handled by UDR_NAcknowledge.
     */
    public static final byte C_NAK = (byte) 2;

    /*
     * 0x03 = VERS, handled by UDR_Version.
     */
    public static final byte C_VERS = (byte) 3;

    /*
     * 0x04 = NIO, handled by UDR_NumberIO.
     */
    public static final byte C_NIO = (byte) 4;

    /*
     * 0x0A = GETD, handled by UDR_GetD.
     */
    public static final byte C_GETD = (byte) 10;

    /*
     * 0x0B = GETB, handled by UDR_GetB.
     */
    public static final byte C_GETB = (byte) 11;

    /*
     * 0x0C = GETA, handled by UDR_GetA.
     */
    public static final byte C_GETA = (byte) 12;

    /*
     * 0x0D = GETS, handled by UDR_GetS.
     */
    public static final byte C_GETS = (byte) 13;

    /*
     * 0x0E = PUTD, handled by UDR_PutD.
     */
    public static final byte C_PUTD = (byte) 14;

    /*
     * 0x0F = PUTB, handled by UDR_PutB.
     */
    public static final byte C_PUTB = (byte) 15;

    /*
     * 0x10 = PUTA, handled by UDR_PutA.
     */
    public static final byte C_PUTA = (byte) 16;

    /*
     * 0x11 = SETD, handled by UDR_SetD.
     */
    public static final byte C_SETD = (byte) 17;

    /*
     * 0x12 = CLRD, handled by UDR_ClearD.
     */
    public static final byte C_CLRD = (byte) 18;

    /*
     * 0x18 = SCLOCK, handled by UDR_SetClock.
     */
    public static final byte C_SCLOCK = (byte) 24;

    /*
     * 0x19 = GCLOCK, handled by UDR_GetClock.
     */
    public static final byte C_GCLOCK = (byte) 25;

    /*
     * 0x1A = FILESYS, handled by UDR_Filesys.
     */
    public static final byte C_FILESYS = (byte) 26;

    /*
     * 0x20 = IOXCHG, handled by UDR_IOExchange.
     */
    public static final byte C_IOXCHG = (byte) 32;

    /*
     * First of a contiguous block of user-defined commands, handled by
     * UDR_User.
     */
    public static final byte C_USER = (byte) 0x60;

    /*
     * Last of the contiguous block of user-defined commands.
     */
    public static final byte C_USERMAX = (byte) 0x7F;

    /*
     * Gateway command.
     *
     * See UDR_Gateway for more details.
     */

    // 11010000
    public static final byte C_GWY = ((byte) ((0x03 << 6) | 0x10));

    /*
     * Prefix of a binary format message.
     */
    public static final byte F_BINARY = (byte) 0x29;

    /*
     * Prefix of an ASCII hex format message, which may end with a terminator.
     */
    public static final byte F_HEX = (byte) 0x5D;

    /*
     * Fixed CRC mode. Rather than use a CRC at the end of each message, use the
     * fixed bytes [0x1D, 0x0F].
     */
    public static final byte F_FIXEDCRC = (byte) 0x7D;

    /*
     * Data types.
     */
    public static final byte T_D_AIN = (byte) 0x00; // Default Analog In
    public static final byte T_D_AOUT = (byte) 0x01; // Default Analog Out
    public static final byte T_C_AIN = (byte) 0x02; // Communication Analog In
    public static final byte T_C_AOUT = (byte) 0x03; // Comm. Analog Out
    public static final byte T_P_AIN = (byte) 0x04; // Phys. Analog In
    public static final byte T_P_AOUT = (byte) 0x05; // Phys. Analog Out
    public static final byte T_D_DIN = (byte) 0x0A; // Default Digital In
    public static final byte T_D_DOUT = (byte) 0x0B; // Default Digital Out
    public static final byte T_C_DIN = (byte) 0x0C; // Comm. Digital In
    public static final byte T_C_DOUT = (byte) 0x0D; // Comm. Digital Out
    public static final byte T_P_DIN = (byte) 0x0E; // Phys. Digital In
    public static final byte T_P_DOUT = (byte) 0x0F; // Phys. Digital Out

    public static final byte T_LONGINT_IN = (byte) 0x14; // Long In
    public static final byte T_LONGINT_OUT = (byte) 0x15; // Long Out
    public static final byte T_FLOAT_IN = (byte) 0x16; // Float In
    public static final byte T_FLOAT_OUT = (byte) 0x17; // Float Out

    /**
     * T_USER follows directly after T_FLOAT_OUT. T_USERMAX stays below T_BIGENDIAN, so the flag
     * never overlaps a type.
     */
    public static final byte T_USER = (byte) 0x18; // First of a continuous
    // block of user-defined
    // types
    public static final byte T_USERMAX = (byte) 0x7F; // Last of a continuous
    // block of user-defined
    // types

    // Top bit of a type byte, marks big endian data
    public static final byte T_BIGENDIAN = (byte) 0x80;

    /*
     * Platform values.
     */
    public static final short V_P_OLDNONSIXNET = 0;
    public static final short V_P_MUX = 110;
    public static final short V_P_60IBMN = 140;
    public static final short V_P_SIXTRAKGATEWAY = 200;
    public static final short V_P_SIXNETCONTROLROOM = 250;
    public static final short V_P_NEWNONSIXNET = 254;

    /**
     * 255 is the one address above 127 that putVar still writes as a single byte.
     */
    public static final short STA_ANY = 255;

    /**
     * The CRC starts from all ones. makeCRC and checkCRC must both start from this value.
     */
    private static final short CRC_INIT = (short) 0xFFFF;

    /**
     * <p>
     * The value a CRC check over a good message, including its CRC bytes,
     * ends up with. Its bytes 0x1D, 0x0F are also sent as the CRC in fixed
     * CRC mode.
     * </p>
     */
    private static final short CRC_MAGIC = (short) 0x1D0F;

    /*
     * Message fields
     */
    private byte command = (byte) 0xFF;
    /**
     * The 0xFF and 0xFFFF values mean unset. check() rejects them and toString prints them as
     * "Unset".
     */
    private byte format = (byte) 0xFF;
    private short destination = (short) 0xFFFF;
    private short source = (short) 0xFFFF;
    private byte session = (byte) 0x00;
    private byte sequence = (byte) 0x00;

    // 2 bytes of CRC are added at end automatically...
    private byte[] data = null;

    /**
     * An empty terminator means nothing is appended after the hex digits.
     */
    private String term = "";

    /**
     * Set the header fields of the message. To send the message, use the
     * {@link #build()} method.
     *
     * @param fmt Format field (binary/hex)
     * @param src Source field
     * @param dst Destination field
     * @param sess Session field
     * @param seq Sequence field
     */
    public final void setup(final byte fmt, final short src, final short dst,
        final byte sess, final byte seq)
    {
        // The command and data are not set here, and check() still requires both before build().
        this.setFormat(fmt);
        this.setSource(src);
        this.setDestination(dst);
        this.setSession(sess);
        this.setSequence(seq);
    }

    public final byte getCommand()
    {
        return this.command;
    }

    /**
     * Set the command.
     *
     * @param comm The command.
     */
    public void setCommand(final byte comm)
    {
        this.command = comm;
    }

    public final byte getFormat()
    {
        return this.format;
    }

    public final void setFormat(final byte fmt)
    {
        this.format = fmt;
    }

    public final short getDestination()
    {
        return this.destination;
    }

    public final void setDestination(final short dest)
    {
        this.destination = dest;
    }

    public final short getSource()
    {
        return this.source;
    }

    public final void setSource(final short src)
    {
        this.source = src;
    }

    public final byte getSession()
    {
        return this.session;
    }

    public final void setSession(final byte sess)
    {
        this.session = sess;
    }

    public final byte getSequence()
    {
        return this.sequence;
    }

    public final void setSequence(final byte seq)
    {
        this.sequence = seq;
    }

    /**
     * Return a COPY of the data in the message.
     */
    public byte[] getData()
    {
        // Null while the data is unset. The caller gets its own copy, so changes to it do not
        // reach the message.
        if (this.data == null)
            return null;

        byte[] data = new byte[this.data.length];
        System.arraycopy(this.data, 0, data, 0, data.length);
        return data;
    }

    /**
     * Sets the data for the packet. A copy of the given array is stored.
     *
     * @param data Data to set for message
     */
    public void setData(final byte[] data)
    {
        // The array is copied, so later changes to the caller's array do not alter the message.
        this.data = new byte[data.length];
        System.arraycopy(data, 0, this.data, 0, this.data.length);
    }

    public final String getTerm()
    {
        return this.term;
    }

    public final void setTerm(final String term)
    {
        this.term = term;
    }

    /**
     * Build a generic NAK packet in reply to this message. Source and
     * destination are swapped; format, session and sequence are copied. No
     * data is set.
     */
    public UDR_NAcknowledge nAcknowledge()
    {
        UDR_NAcknowledge nak = new UDR_NAcknowledge();
        // The reply goes back to the sender, which is why source and destination swap places.
        nak.setup(this.getFormat(), this.getDestination(), this.getSource(),
            this.getSession(), this.getSequence());

        return nak;
    }

    /**
     * Checks fields of the message to make sure they are filled out with legal
     * values.
     *
     * @throws IllegalStateException
     */
    private void check()
    {
        {
            boolean good = false;

            // The initial 0xFF is in no case and outside the user range, so a command must be set
            // before build().
            switch (this.command)
            {
                case C_GWY:
                case C_NOP:
                case C_ACK:
                case C_NAK:
                case C_VERS:
                case C_NIO:
                case C_GETD:
                case C_GETB:
                case C_GETA:
                case C_GETS:
                case C_PUTD:
                case C_PUTB:
                case C_PUTA:
                case C_SETD:
                case C_CLRD:
                case C_SCLOCK:
                case C_GCLOCK:
                case C_FILESYS:
                case C_IOXCHG:
                    good = true;
                    break;

                default:
                    // The user commands are 0x60 to 0x7F. Both are positive as bytes, so the
                    // signed compare works. C_GWY (0xD0) is negative and is matched by its own
                    // case.
                    if ((C_USER <= this.command)
                        && (this.command <= C_USERMAX))
                        good = true;

                    break;
            }

            if (!good)
                throw new IllegalStateException("Command not set to a legal"
                    + " value");
        }

        {
            boolean good = false;

            switch (this.format)
            {
                case F_BINARY:
                case F_HEX:
                case F_FIXEDCRC:
                    good = true;
                    break;

                default:
                    break;
            }

            if (!good)
                throw new IllegalStateException("Format not set to a legal"
                    + " value");
        }

        {
            boolean good = false;

            // Unset addresses are 0xFFFF, which is -1 as a short, so they fail this test. 255
            // (STA_ANY) passes.
            if ((0 <= this.destination) && (this.destination <= 15999))
                good = true;

            if (!good)
                throw new IllegalStateException("Destination not set to a"
                    + " legal value");
        }

        {
            boolean good = false;

            if ((0 <= this.source) && (this.source <= 15999))
                good = true;

            if (!good)
                throw new IllegalStateException("Source not set to a legal"
                    + " value");
        }

        if (this.data == null)
            throw new IllegalStateException("Data not set");

        {
            boolean good = false;

            if (this.format == F_HEX)
            {
                // Only the empty string, LF, CR or CR LF is accepted as a terminator. It is
                // checked only for HEX format, the only format that appends it.
                if (this.term.equals("") || this.term.equals("\n")
                    || this.term.equals("\r") || this.term.equals("\r\n"))
                    good = true;
            }
            else
            {
                good = true;
            }

            if (!good)
                throw new IllegalStateException("Terminator not set to a"
                    + " legal value");
        }
    }

    /**
     * Writes a variable length value: one byte below 128 or for 255, two bytes
     * with the top bit set otherwise. Counterpart of
     * {@link #getVar(byte[], int)}.
     *
     * @param val Value to write
     * @param data Array to put this value into
     * @param offset Location in array to put this variable
     * @return Location in array after the variable.
     */
    private static int putVar(final short val, final byte[] data, int offset)
    {
        // Addresses below 128, and 255 (STA_ANY), take one byte. Every other value takes two: the
        // first byte is 0x80 plus bits 8 to 13, the second is the low byte. For example 300
        // (0x012C) is written as 0x81, 0x2C. Only 14 bits fit, and check() keeps addresses at
        // 15999 (0x3E7F, written as 0xBE, 0x7F) or below.
        if ((val < 128) || (val == 255))
        {
            // Length of one
            data[offset++] = (byte) (val & 0xFF);
        }
        else
        {
            // Length of two
            final byte digit1 = (byte) ((0x80 | ((val >> 8) & 0x3F)) & 0xFF);
            // Bits 14 and 15 of val are dropped here. Only the 0x3F mask on the first byte limits
            // the range.
            final byte digit2 = (byte) (val & 0xFF);

            data[offset++] = digit1;
            data[offset++] = digit2;
        }

        return offset;
    }

    /**
     * Converts an array of bytes to a variable. Used in tandem with
     * {@link #putVar(short, byte[], int)}. With putVar(), this allows reading
     * and interpreting variable length data fields.
     *
     * @param data Array to get this data from
     * @param offset Location in the array to start
     * @return Variable value
     */
    private static short getVar(final byte[] data, int offset)
    {
        // This follows the same rule as readVar: a set top bit means two bytes, except for 0xFF.
        final byte d1 = data[offset++];
        short result;

        // If the top bit is set, get another digit
        if (((d1 & 0x80) != 0) && (d1 != (byte) 0xFF))
            result = (short) (((d1 << 8) & 0xFFFF) | (data[offset++] & 0xFFFF));
        else
            result = (short) d1;

        return result;
    }

    /**
     * Reads a variable length value from the stream in the given format.
     *
     * @throws IOException
     */
    private static short readVar(final InputStream i, final byte format)
        throws IOException
    {
        final byte d1 = read(i, format);
        short result;

        // 0xFF is kept as one byte because putVar writes 255 (STA_ANY) as a single byte, even
        // though its top bit is set.
        if (((d1 & 0x80) != 0) && (d1 != (byte) 0xFF))
        {
            result = (short) (((d1 & 0x3F) << 8) | (read(i, format) & 0xFF));
        }
        else
        {
            // The byte is masked so that 0xFF reads back as 255, not -1.
            result = (short) (d1 & 0xFF);
        }

        return result;
    }

    /**
     * Construct a UDR_Message instance from the given input. Data before the
     * first format byte is skipped.
     *
     * @param i An InputStream to read a message from.
     * @return The UDR message read from the stream.
     * @throws IOException
     */
    public static UDRMessage receive(InputStream i) throws IOException
    {
        // Discard data until we reach a format character
        byte format, tmp;
        // Bytes are skipped until one of the three format bytes appears. End of stream before that
        // is an IOException.
        do
        {
            int x = i.read();

            if (x == -1)
                throw new IOException("Unexpected EOF");
            else
                tmp = (byte) x;
        } while ((tmp != F_HEX) && (tmp != F_BINARY) && (tmp != F_FIXEDCRC));

        format = tmp;

        // Length first, used to find the size of the data
        int length = ((int) read(i, format)) & 0xFF;

        // Each address lowers length by one, even when it took two bytes. This matches
        // buildNoCheck, which counts fields, not encoded bytes.
        short dest = readVar(i, format);
        length--;

        short src = readVar(i, format);
        length--;

        byte sess = read(i, format);
        length--;

        byte seq = read(i, format);
        length--;

        byte comm = read(i, format);
        length--;

        // The length also counts the two CRC bytes, so what remains is the data size. Any length
        // byte below 7 is rejected below.
        length -= 2; // For the CRC

        if (length < 0)
            throw new IOException("Message length too short");

        byte[] data = new byte[length];
        for (int n = 0; n < length; n++)
        {
            data[n] = read(i, format);
        }

        UDRMessage resp = null;

        // Each command byte selects its own subclass to parse the data. C_GWY and C_FILESYS go
        // through createInstance, which receives the data bytes.
        switch (comm)
        {
            case C_GWY:
                resp = UDR_Gateway.createInstance(data);
                break;

            case C_NOP:
                resp = new UDR_NoOp(data);
                break;

            case C_ACK:
                resp = new UDR_Acknowledge(data);
                break;

            case C_NAK:
                resp = new UDR_NAcknowledge(data);
                break;

            case C_VERS:
                resp = new UDR_Version(data);
                break;

            case C_NIO:
                resp = new UDR_NumberIO(data);
                break;

            case C_GETD:
                resp = new UDR_GetD(data);
                break;

            case C_GETB:
                resp = new UDR_GetB(data);
                break;

            case C_GETA:
                resp = new UDR_GetA(data);
                break;

            case C_GETS:
                resp = new UDR_GetS(data);
                break;

            case C_PUTD:
                resp = new UDR_PutD(data);
                break;

            case C_PUTB:
                resp = new UDR_PutB(data);
                break;

            case C_PUTA:
                resp = new UDR_PutA(data);
                break;

            case C_SETD:
                resp = new UDR_SetD(data);
                break;

            case C_CLRD:
                resp = new UDR_ClearD(data);
                break;

            case C_SCLOCK:
                resp = new UDR_SetClock(data);
                break;

            case C_GCLOCK:
                resp = new UDR_GetClock(data);
                break;

            case C_FILESYS:
                resp = UDR_Filesys.createInstance(data);
                break;

            case C_IOXCHG:
                resp = new UDR_IOExchange(data);
                break;

            default:
                // Unknown commands outside the user block end the read with an IOException.
                if ((C_USER <= comm) && (comm <= C_USERMAX))
                    resp = new UDR_User(comm, data);

                else
                    throw new IOException("Unknown command: " + comm);
        }

        // The header fields must be set before the CRC check below, because it rebuilds the
        // message from this object.
        resp.setFormat(format);
        resp.setDestination(dest);
        resp.setSource(src);
        resp.setSession(sess);
        resp.setSequence(seq);

        // Read the CRC
        byte crc1 = read(i, format);
        byte crc2 = read(i, format);

        // If it was supposed to be Fixed CRC mode, then verify that we got
        // the magic number
        if (format == F_FIXEDCRC)
        {
            // Only the exact bytes 0x1D, 0x0F give CRC_MAGIC. If crc2 has its top bit set, sign
            // extension fills the high byte and the compare fails.
            short magic = (short) ((crc1 << 8) | crc2);

            if (magic != CRC_MAGIC)
                throw new IOException("Fixed CRC does not match");
        }
        else
        {
            // Rebuild the message in binary, which the CRC covers, and verify the CRC from the
            // actual data
            resp.setFormat(F_BINARY);
            byte[] msg = resp.buildNoCheck();
            resp.setFormat(format);

            // Load in the existing CRC
            msg[msg.length - 2] = crc1;
            // The last two bytes of the rebuilt message are the CRC it computed. They are replaced
            // by the received bytes, so checkCRC runs over the received CRC.
            msg[msg.length - 1] = crc2;

            // Check CRC
            if (!checkCRC(msg))
            {
                // The rebuilt bytes are dumped to the debug output before the exception is thrown.
                Utils.debug("Received data has bad CRC:");
                Utils.debug("  ", msg);

                throw new IOException("CRC does not match");
            }
        }

        // If everything was right, return the received message
        return resp;
    }

    /**
     * Converts a binary packet into ASCII hex format. The format byte is kept
     * as it is, every following byte becomes two uppercase hex digits, and
     * room is left at the end for the terminator.
     *
     * @param data The binary packet, starting with the format byte.
     * @param termLen The length of the packet terminator in bytes.
     */
    private static byte[] makeHex(byte[] data, int termLen)
    {
        // The format byte stays one byte and each later byte becomes two characters. For example,
        // a 9-byte packet with a "\r\n" terminator gives 1 + 16 + 2 = 19 bytes, and the last 2
        // stay zero until the caller fills them.
        byte[] ascii = new byte[(data.length * 2) - 1 + termLen];

        // Store the format byte directly into the new array
        ascii[0] = data[0];
        int a = 1, d = 1;

        while (d < data.length)
        {
            // The >> 4 sign-extends negative bytes. The & 0x0F keeps only the high nibble.
            ascii[a] = (byte) (data[d] >> 4 & 0x0F);
            // Nibbles 10 to 15 become the uppercase letters 'A' to 'F'.
            if (ascii[a] < 10)
                ascii[a] += '0';
            else
                ascii[a] = (byte) (ascii[a] - 10 + 'A');

            a++;

            ascii[a] = (byte) (data[d] & 0x0F);
            if (ascii[a] < 10)
                ascii[a] += '0';
            else
                ascii[a] = (byte) (ascii[a] - 10 + 'A');

            a++;

            d++;
        }

        return ascii;
    }

    /**
     * Converts data from ASCII hex format to binary. Returns null in the case
     * of an error.
     *
     * @param data The array of hex bytes.
     * @return The same information, but in raw binary, with the format byte
     * first.
     */
    protected static byte[] parseHex(byte[] data)
    {
        byte[] actual;

        // If the last byte is a CR or LF, then remove that as it isn't part
        // of the hex representation
        final byte last = data[data.length - 1];
        // At least two bytes are needed here, because the second-to-last byte is read.
        final byte next = data[data.length - 2];

        int len = data.length;

        // A trailing CR or LF is dropped. A CR just before the last byte is dropped too, so "\r\n"
        // loses both bytes.
        if ((last == 13) || (last == 10))
            len--;

        // A CR in the second-to-last position is dropped as well
        if (next == 13)
            len--;

        // One format byte plus one byte per two hex characters. For example, 19 bytes ending in
        // "\r\n" give len 17 and a 9-byte result.
        actual = new byte[(len / 2) + 1];

        // Handle the first byte (format byte)
        actual[0] = data[0];

        int a = 1, d = 1;
        while (a < actual.length)
        {
            byte x = data[d++];
            byte digit;

            if ((48 <= x) && (x <= 57))
            {
                digit = (byte) (x - 48);
            }
            else if ((97 <= x) && (x <= 97 + 5))
            {
                digit = (byte) (x - 97 + 10);
            }
            else if ((65 <= x) && (x <= 65 + 5))
            {
                digit = (byte) (x - 65 + 10);
            }
            else
            {
                // Any character that is not 0-9, a-f or A-F makes the whole result null.
                return null;
            }

            actual[a] = (byte) (digit << 4);

            x = data[d++];
            if ((48 <= x) && (x <= 57))
            {
                digit = (byte) (x - 48);
            }
            else if ((97 <= x) && (x <= 97 + 5))
            {
                digit = (byte) (x - 97 + 10);
            }
            else if ((65 <= x) && (x <= 65 + 5))
            {
                digit = (byte) (x - 65 + 10);
            }
            else
            {
                return null;
            }

            actual[a] |= digit;

            a++;
        }

        return actual;
    }

    /**
     * Compute the CRC for the given byte string, ignoring the format byte at
     * the beginning. The complemented result is inserted big-endian into the
     * byte array at the given offset. See {@link #crccitt(short, byte)}.
     *
     * @param data The data to add a CRC to.
     * @param off The offset of the end of the packet.
     * @return The new offset.
     */
    private static int makeCRC(byte[] data, int off)
    {
        short fcs = CRC_INIT;

        // The loop starts at index 1, so the format byte is outside the CRC. The length byte and
        // everything up to off are covered.
        for (int i = 1; i < off; i++)
            fcs = crccitt(fcs, data[i]);

        // The CRC is complemented before it is stored. Running the CRC over the packet plus these
        // two bytes then always ends at CRC_MAGIC, which checkCRC tests for.
        fcs = (short) (~fcs);

        // The high byte is written first, which is the big-endian order checkCRC expects.
        data[off++] = (byte) ((fcs >> 8) & 0xFF);
        data[off++] = (byte) (fcs & 0xFF);

        return off;
    }

    /**
     * Checks a CRC over the given data, including the CRC bytes themselves
     * (which must be in big-endian format to match {@link #makeCRC(byte[], int)}).
     *
     * A good result is <code>0x1d0f</code> rather than zero.
     *
     * @param data The data to check. This must not contain any framing for
     * transmission, only the raw packet data and checksum.
     * @return Whether the data seems to be good or not.
     */
    private static boolean checkCRC(byte[] data)
    {
        short fcs = CRC_INIT;

        for (int i = 1; i < data.length; i++)
        {
            fcs = crccitt(fcs, data[i]);
        }

        // A good packet ends at 0x1D0F, not zero, because of the complement added in makeCRC.
        return (fcs == CRC_MAGIC);
    }

    /**
     * Calculate the current CRC16 CCITT FCS with one more byte.
     *
     * @param oldfcs Old CRC.
     * @param b Byte for CRC.
     * @return New CRC.
     */
    public static short crccitt(short oldfcs, byte b)
    {
        // Swap the bytes of the old CRC, then mix in the new byte
        short temp = (short) ((((oldfcs & 0xFF) << 8) | ((oldfcs & 0xFF00) >> 8))
            ^ (b & 0xFF));

        // This is the table-free byte-wise form of CRC-CCITT (polynomial 0x1021). The shifts by 12
        // and 5 below match the x^12 and x^5 terms. The steps must run in this order, because each
        // one reads the result of the one before.
        temp = (short) (temp ^ (((temp & 0xF0) >> 4) & 0xFFFF));

        temp = (short) (temp ^ (((temp & 0x0F) << 12) & 0xFFFF));
        temp = (short) (temp ^ (((temp & 0xFF) << 5) & 0xFFFF));

        return temp;
    }

    /**
     * <p>
     * Reads one message byte from the stream. In HEX format the byte is
     * represented by two hex digits, the high nibble first; otherwise it is
     * read directly.
     * </p>
     *
     * @param i The InputStream to read from.
     * @param format The format of the message being read.
     * @return The byte read.
     * @throws IOException
     */
    private static byte read(InputStream i, byte format) throws IOException
    {
        byte result;

        // In HEX format, one message byte takes two characters, high nibble first, in either case.
        if (format == F_HEX)
        {
            int n1 = i.read(), n2 = i.read();

            // Only the second read is checked for EOF. An EOF on the first read gives -1, which
            // reaches the unexpected-char exception instead.
            if (n2 == -1)
                throw new IOException("Unexpected EOF");

            // n1
            if ((48 <= n1) && (n1 <= 57))
                n1 -= 48;
            else if ((97 <= n1) && (n1 <= 97 + 5))
                n1 = n1 - 97 + 10;
            else if ((65 <= n1) && (n1 <= 65 + 5))
                n1 = n1 - 65 + 10;
            else
                throw new IOException(String.format(
                    "Unexpected char in stream: " + "0x%02x", (byte) (n1 & 0xFF)));

            // The first digit becomes the high nibble.
            byte b = (byte) ((n1 << 4) & 0xF0);

            // n2
            if ((48 <= n2) && (n2 <= 57))
                n2 -= 48;
            else if ((97 <= n2) && (n2 <= 97 + 5))
                n2 = n2 - 97 + 10;
            else if ((65 <= n2) && (n2 <= 65 + 5))
                n2 = n2 - 65 + 10;
            else
                throw new IOException("Unexpected char in stream: " + (char) n2);

            b |= n2;

            result = b;
        }
        else
        {
            // Read it directly
            int temp = i.read();

            if (temp == -1)
                throw new IOException("Unexpected EOF");

            result = (byte) temp;
        }

        return result;
    }

    /**
     * Checks the fields of this object to assure that everything is filled in
     * with legal values, then returns the message as bytes.
     *
     * @throws IllegalStateException
     */
    public byte[] build()
    {
        check();
        return buildNoCheck();
    }

    @Override
    public byte[] getBytes()
    {
        return build();
    }

    @Override
    public void toStream(OutputStream out) throws IOException,
        IllegalStateException
    {
        out.write(this.getBytes());
    }

    /**
     * Builds the message bytes like {@link #build()}, but without checking
     * the fields first.
     */
    protected byte[] buildNoCheck()
    {
        // Length field: destination, source, session, sequence and command,
        // then the data and the CRC
        byte[] payload = (this.data == null) ? new byte[0] : this.data;
        int len = 5 + payload.length + 2;

        // Full packet size adds the format and length bytes
        int size = len + 2;

        // Addresses that need two bytes

        // source
        if ((this.source > 127) && (this.source != 255))
            size++;

        // destination
        if ((this.destination > 127) && (this.destination != 255))
            size++;

        // The length field counts each address as one field, whatever its encoded width. Only size
        // grows for two-byte addresses. For example, 3 data bytes with source 300 and destination
        // 1 give len = 5 + 3 + 2 = 10 and size = 10 + 2 + 1 = 13. Since len must fit in one byte,
        // at most 248 data bytes can be sent.
        if (len > 255)
            throw new IllegalArgumentException("Message is too long (length "
                + "is " + len + ")");

        // The buffer holds the binary packet. In HEX format it is replaced by a larger one below.
        byte[] data = new byte[size];
        int offset = 0;

        data[offset++] = this.format;
        data[offset++] = (byte) (len & 0xFF);

        // Addresses are variable length
        offset = putVar(this.destination, data, offset);
        offset = putVar(this.source, data, offset);

        data[offset++] = this.session;
        data[offset++] = this.sequence;
        data[offset++] = this.command;

        for (int n = 0; n < payload.length; n++)
        {
            data[offset++] = payload[n];
        }

        // Fixed CRC mode writes the constant bytes 0x1D, 0x0F. No CRC is computed over the data.
        if (this.format == F_FIXEDCRC)
        {
            data[offset++] = (byte) ((CRC_MAGIC >> 8) & 0xFF);
            data[offset++] = (byte) (CRC_MAGIC & 0xFF);
        }
        else
        {
            offset = makeCRC(data, offset);
        }

        // Represent component as ASCII-hex if we are supposed to do so
        if (this.format == F_HEX)
        {
            // The terminator bytes are copied in after the hex conversion, so they are sent as
            // they are, not as hex digits.
            byte[] tb = this.term.getBytes();

            // The CRC above is computed over the binary bytes. Hex conversion comes after it, so
            // the CRC is also sent as hex digits.
            data = makeHex(data, tb.length);

            // The terminator fills the bytes makeHex left free at the end, after the hex digits.
            System.arraycopy(tb, 0, data, data.length - tb.length, tb.length);
        }

        return data;
    }

    /**
     * Pretty prints the UDR message.
     *
     * @return A pretty String representation.
     * @see #toString(int)
     * @see #toString(String)
     */
    @Override
    public String toString()
    {
        return toString(0);
    }

    /**
     * Pretty prints the UDR message.
     *
     * @param indent The number of spaces to put in front of each line.
     * @return The nicely formatted string.
     * @see #toString()
     * @see #toString(String)
     */
    public String toString(int indent)
    {
        char[] indentChars = new char[indent];
        Arrays.fill(indentChars, ' ');
        String indStr = new String(indentChars);

        return toString(indStr);
    }

    /**
     * Pretty prints the UDR message.
     *
     * @param indent The characters to put in front of each line.
     * @return The nicely formatted string.
     * @see #toString()
     * @see #toString(int)
     */
    public String toString(String indent)
    {
        // buildNoCheck is used so that a message that would fail check() can still be printed.
        byte[] msg = buildNoCheck();

        /*
         * If the message is hex, then generate another byte buffer with the
         * binary information so that we can read real data rather than just the
         * ASCII representation of the binary data.
         */
        if (this.format == F_HEX)
        {
            // The hex bytes are turned back into binary. Then msg[1] is the length byte and the
            // last two bytes are the CRC, with the terminator stripped.
            msg = parseHex(msg);
        }

        StringBuilder sb = new StringBuilder();
        sb.append(String.format("%s%s\n", indent, getCommandString()));
        sb.append(String.format("%1$sFormat:      0x%2$02x   (%2$5d) %3$s\n",
            indent, this.format & 0xFF, getFormatString()));

        sb.append(String.format("%1$sLength:      0x%2$02x   (%2$5d)\n", indent,
            msg[1] & 0xFF));

        // 0xFFFF is the initial value, so it is printed as unset, not as an address.
        if (destination == (short) 0xFFFF)
            sb.append(String.format("%1$sDestination: 0xffff (Unset)\n",
                indent));
        else
            sb.append(String.format("%1$sDestination: 0x%2$04x (%2$5d)\n",
                indent, this.destination & 0xFFFF));

        if (source == (short) 0xFFFF)
            sb.append(String.format("%1$sSource:      0xffff (Unset)\n", indent));
        else
            sb.append(String.format("%1$sSource:      0x%2$04x (%2$5d)\n",
                indent, this.source & 0xFFFF));

        sb.append(String.format("%1$sSession:     0x%2$02x   (%2$5d)\n", indent,
            this.session & 0xFF));

        sb.append(String.format("%1$sSequence:    0x%2$02x   (%2$5d)\n", indent,
            this.sequence & 0xFF));

        sb.append(String.format("%1$sCommand:     0x%2$02x   (%2$5d) %3$s\n",
            indent, this.command & 0xFF, getCommandString()));

        // Print the data items in detail
        if (data == null)
            sb.append(String.format("%1$sData:               (Unset)\n", indent));
        else if (data.length == 0)
            sb.append(String.format("%1$sData:               ( None)\n", indent));
        else
        {
            sb.append(describeData(indent));
            sb.append("\n");
        }

        byte[] crc = new byte[2];
        // The CRC is taken from the last two bytes of the built packet. In fixed CRC mode these
        // are the constant bytes.
        System.arraycopy(msg, msg.length - 2, crc, 0, 2);

        sb.append(String.format("%1$sCRC(1):      0x%2$02x   (%2$5d)\n", indent,
            crc[0] & 0xFF));

        sb.append(String.format("%1$sCRC(2):      0x%2$02x   (%2$5d)", indent,
            crc[1] & 0xFF));

        return sb.toString();
    }

    /**
     * Pretty prints the UDR message.
     *
     * @param ack What this message was in response to.
     * @return A pretty String representation.
     * @see #toString(int)
     * @see #toString(String)
     */
    public String toString(UDR_Acknowledge ack)
    {
        return toString(ack, 0);
    }

    /**
     * Pretty prints the UDR message.
     *
     * @param ack What this message was in response to.
     * @param indent The number of spaces to put in front of each line.
     * @return The nicely formatted string.
     * @see #toString()
     * @see #toString(String)
     */
    public String toString(UDR_Acknowledge ack, int indent)
    {
        char[] indentChars = new char[indent];
        Arrays.fill(indentChars, ' ');
        String indStr = new String(indentChars);

        return toString(ack, indStr);
    }

    /**
     * Pretty prints the UDR message.
     *
     * @param ack What this message was in response to.
     * @param indent The characters to put in front of each line.
     * @return The nicely formatted string.
     * @see #toString()
     * @see #toString(int)
     */
    public String toString(UDR_Acknowledge ack, String indent)
    {
        byte[] msg = ack.buildNoCheck();

        /*
         * If the message is hex, then generate another byte buffer with the
         * binary information so that we can read real data rather than just the
         * ASCII representation of the binary data.
         */
        if (ack.getFormat() == F_HEX)
        {
            msg = parseHex(msg);
        }

        StringBuilder sb = new StringBuilder();
        sb.append(String.format("%sAcknowledgment to %s\n", indent,
            getCommandString()));

        sb.append(String.format("%1$sFormat:      0x%2$02x   (%2$5d) %3$s\n",
            indent, ack.getFormat() & 0xFF, ack.getFormatString()));

        sb.append(String.format("%1$sLength:      0x%2$02x   (%2$5d)\n", indent,
            msg[1] & 0xFF));

        if (ack.getDestination() == (short) 0xFFFF)
            sb.append(String.format("%1$sDestination: 0xffff (Unset)\n",
                indent));
        else
            sb.append(String.format("%1$sDestination: 0x%2$04x (%2$5d)\n",
                indent, ack.getDestination() & 0xFFFF));

        if (ack.getSource() == (short) 0xFFFF)
            sb.append(String.format("%1$sSource:      0xffff (Unset)\n", indent));
        else
            sb.append(String.format("%1$sSource:      0x%2$04x (%2$5d)\n",
                indent, ack.getSource() & 0xFFFF));

        sb.append(String.format("%1$sSession:     0x%2$02x   (%2$5d)\n", indent,
            ack.getSession() & 0xFF));

        sb.append(String.format("%1$sSequence:    0x%2$02x   (%2$5d)\n", indent,
            ack.getSequence() & 0xFF));

        sb.append(String.format("%1$sCommand:     0x%2$02x   (%2$5d) %3$s\n",
            indent, ack.getCommand() & 0xFF, ack.getCommandString()));

        // Print the data items in detail
        if (ack.getData() == null)
            sb.append(String.format("%1$sData:               (Unset)\n", indent));
        else if (ack.getData().length == 0)
            sb.append(String.format("%1$sData:               ( None)\n", indent));
        else
        {
            sb.append(describeData(ack, indent));
            sb.append("\n");
        }

        byte[] crc = new byte[2];
        System.arraycopy(msg, msg.length - 2, crc, 0, 2);

        sb.append(String.format("%1$sCRC(1):      0x%2$02x   (%2$5d)\n", indent,
            crc[0] & 0xFF));

        sb.append(String.format("%1$sCRC(2):      0x%2$02x   (%2$5d)", indent,
            crc[1] & 0xFF));

        return sb.toString();
    }

    /**
     * @return This message's command as a pretty String.
     */
    public String getCommandString()
    {
        // Only 0xFF has its own text here. Every other command is shown as its byte value.
        if (this.command == (byte) 0xFF)
            return "Unset";
        else
            return "Unknown " + this.command;
    }

    /**
     * @return This message's format field as a pretty String.
     */
    public String getFormatString()
    {
        switch (this.format)
        {
            // 0xFF is the initial format value.
            case (byte) (0xFF):
                return "Unset";

            case F_BINARY:
                return "Binary";

            case F_HEX:
                return "Hex";

            case F_FIXEDCRC:
                return "Fixed CRC";

            default:
                return "Unknown";
        }
    }

    /**
     * Ask a UDR object if the message it sent caused you to receive the given
     * acknowledgment in return. This implementation accepts every
     * acknowledgment.
     *
     * @param ack The UDR acknowledgment that should be caused by this message.
     * @return true.
     */
    public boolean verifyAck(UDR_Acknowledge ack)
    {
        // Every acknowledgment is accepted here.
        return true;
    }

    /**
     * Pretty describe the message data.
     *
     * @return A pretty String representation.
     * @see #describeData(String)
     */
    public String describeData()
    {
        return describeData(0);
    }

    /**
     * Pretty describe the message data.
     *
     * @param indent The number of spaces to put in front of each line.
     * @return The nicely formatted string.
     * @see #describeData()
     * @see #describeData(String)
     */
    public String describeData(int indent)
    {
        char[] indentChars = new char[indent];
        Arrays.fill(indentChars, ' ');
        String indStr = new String(indentChars);

        return describeData(indStr);
    }

    /**
     * Pretty describe the message data.
     *
     * @param ack What this message was in response to.
     * @return A pretty String representation.
     * @see #describeData(String)
     */
    public String describeData(UDR_Acknowledge ack)
    {
        return describeData(ack, 0);
    }

    /**
     * Pretty describe the message data.
     *
     * @param ack What this message was in response to.
     * @param indent The number of spaces to put in front of each line.
     * @return The nicely formatted string.
     * @see #describeData()
     * @see #describeData(String)
     */
    public String describeData(UDR_Acknowledge ack, int indent)
    {
        char[] indentChars = new char[indent];
        Arrays.fill(indentChars, ' ');
        String indStr = new String(indentChars);

        return describeData(ack, indStr);
    }

    /**
     * Pretty describe the message data.
     *
     * @param indent The characters to put in front of each line.
     * @return The nicely formatted string.
     * @see #describeData()
     * @see #describeData(int)
     */
    public String describeData(String indent)
    {
        StringBuilder sb = new StringBuilder();

        // No newline follows the last line. Callers such as toString add it.
        for (int i = 0; i < data.length; i++)
        {
            sb.append(String.format("%sData(%3d):   %s", indent, i,
                describeByte(this.data[i])));

            if (i < (data.length - 1))
                sb.append("\n");
        }

        return sb.toString();
    }

    /**
     * Pretty describe the message data.
     *
     * @param ack What this message was in response to.
     * @param indent The characters to put in front of each line.
     * @return The nicely formatted string.
     * @see #describeData()
     * @see #describeData(int)
     */
    public String describeData(UDR_Acknowledge ack, String indent)
    {
        // The whole acknowledgment is printed, header and CRC included, not just its data bytes.
        return ack.toString(indent);
    }

    /**
     * Pretty print the data in the byte.
     *
     * @param b The byte to pretty print.
     * @return The corresponding String.
     */
    public static String describeByte(byte b)
    {
        StringBuilder binary = new StringBuilder();

        binary.append(String.format("0x%1$02x   (%1$5d) [", b & 0xFF));

        for (int bit = 7; bit >= 0; bit--)
        {
            // A space splits the bits into nibbles. For example, 0xA5 gives "0xa5   (  165) [1010
            // 0101]".
            if (bit == 3)
                binary.append(' ');

            if ((b & (0x01 << bit)) == 0)
                binary.append('0');
            else
                binary.append('1');
        }

        binary.append(']');

        return binary.toString();
    }

    /**
     * Describe a data type byte.
     *
     * @param b The type byte.
     * @return The corresponding String.
     */
    public static String describeType(byte b)
    {
        String desc = "";

        // For a byte, b & ~0x7F is either 0 or -128 after sign extension. -128 means T_BIGENDIAN
        // is set.
        if ((b & ~0x7F) == -128)
        {
            desc += "BigEndian ";
            // The flag is cleared before the switch, so big-endian types match the same cases as
            // the plain ones.
            b &= 0x7F;
        }

        switch (b)
        {
            case T_D_AIN:
                desc += "Default Analog In";
                break;

            case T_D_AOUT:
                desc += "Default Analog Out";
                break;

            case T_C_AIN:
                desc += "Communication Analog In";
                break;

            case T_C_AOUT:
                desc += "Communication Analog Out";
                break;

            case T_P_AIN:
                desc += "Physical Analog In";
                break;

            case T_P_AOUT:
                desc += "Physical Analog Out";
                break;

            case T_D_DIN:
                desc += "Default Discrete In";
                break;

            case T_D_DOUT:
                desc += "Default Discrete Out";
                break;

            case T_C_DIN:
                desc += "Communication Discrete In";
                break;

            case T_C_DOUT:
                desc += "Communication Discrete Out";
                break;

            case T_P_DIN:
                desc += "Physical Discrete In";
                break;

            case T_P_DOUT:
                desc += "Physical Discrete Out";
                break;

            case T_LONGINT_IN:
                desc += "Long In";
                break;

            case T_LONGINT_OUT:
                desc += "Long Out";
                break;

            case T_FLOAT_IN:
                desc += "Float In";
                break;

            case T_FLOAT_OUT:
                desc += "Float Out";
                break;

            default:
                // With the top bit cleared, b is 0 to 127, so the signed compare against 0x18 to
                // 0x7F holds.
                if ((T_USER <= b) && (b <= T_USERMAX))
                    desc += "User " + b;
                else
                    desc += "Unknown " + b;
                break;
        }

        return desc;
    }
}
