/*
 * Describes one addressable point on a station: its data type, direction, address and an optional
 * tag name. A point can be built from values or from an XML tag, and toXML writes the same
 * elements back. Every set overload turns its value into an int and passes it to set(int, ...),
 * which picks a UDRLib put call by data type and direction. The text label from toString is also
 * the basis for equals and hashCode.
 */
package com.evrerix.Automation;

import com.evrerix.Station.UDRLib;
import com.evrerix.util.Conversion;

import java.io.IOException;
import java.util.concurrent.TimeoutException;

import org.garlatro.xml.Tag;

public class IOPoint {
    public static enum Direction {
        Input, Output;
    }

    public static enum DataType {
        Discrete, Analog, Float, Long;
    }

    public String tagName;
    public DataType dataType;
    public Direction direction;
    public short address;

    public String lastKnownValue = null;
    // TODO: Maybe store a time/date with this?

    public IOPoint(final DataType dataType, final Direction direction,
            final short address) {
        this(null, dataType, direction, address);
    }

    public IOPoint(final String tagName, final DataType dataType,
            final Direction direction, final short address) {
        this.tagName = tagName;
        this.dataType = dataType;
        this.direction = direction;
        this.address = address;
    }

    public IOPoint(final Tag tag) {

        // The tag element may be absent and then gives null. The type and direction text must
        // match an enum constant name exactly, or valueOf throws IllegalArgumentException.
        tagName = tag.getStringContents("tag", null);
        dataType = DataType.valueOf(tag.getStringContents("type"));
        direction = Direction.valueOf(tag.getStringContents("direction"));
        // The cast keeps only the low 16 bits, so 70000 becomes 4464.
        address = (short) tag.getIntContents("address");
    }

    public Tag toXML() {
        final Tag tag = new Tag("iopoint");

        Tag temp;

        // The tag element is written only when a name is set, so reading this XML back through the
        // Tag constructor leaves the name null again.
        if (tagName != null) {
            tag.addContent(temp = new Tag("tag"));
            temp.addContent(tagName);
        }

        tag.addContent(temp = new Tag("type"));
        temp.addContent(dataType.name());

        tag.addContent(temp = new Tag("direction"));
        temp.addContent(direction.name());

        tag.addContent(temp = new Tag("address"));
        temp.addContent("" + address);

        return tag;
    }

    /**
     * true becomes 1 and false becomes 0, and the Discrete branch later treats any nonzero value
     * as true.
     */
    public void set(final boolean value, final short station, final UDRLib udr)
            throws IOException, TimeoutException {
        set(value ? 1 : 0, station, udr);
    }

    /**
     * The mask keeps the short's 16 bits without sign extension: -1 becomes 65535, and the Analog
     * branch's cast back to short gives -1 again.
     */
    public void set(final short value, final short station, final UDRLib udr)
            throws IOException, TimeoutException {
        set(value & 0xffff, station, udr);
    }

    /**
     * The raw bit pattern is passed on unchanged, and the Float branch writes those four bytes.
     */
    public void set(final float value, final short station, final UDRLib udr)
            throws IOException, TimeoutException {
        set(Float.floatToRawIntBits(value), station, udr);
    }

    /**
     * Set the value of this point on the given station to the given new value
     * using the library provided.
     *
     * @param newValue The new value to set.
     * @param station The station's address.
     * @param udr The library to use.
     *
     * @throws IOException if an I/O error occurs.
     * @throws TimeoutException if the blox times out in the course of normal
     *             operations.
     */
    public void set(final int newValue, final short station, final UDRLib udr)
            throws IOException, TimeoutException {
        // The switch has no default branch. Analog sends only the low 16 bits of newValue. Float
        // and Long write four bytes at a byte offset of address * 4, so address 3 gives offset 12.
        // The short cast wraps from address 8192 on, since 32768 becomes -32768.
        switch (dataType) {
        case Analog:
            final short[] analogValues = new short[] { (short) newValue };

            switch (direction) {
            case Input:
                udr.putA(station, (byte) 0, address, (short) 1,
                        analogValues);
                break;

            case Output:
                udr.putA(station, (byte) 1, address, (short) 1,
                        analogValues);
                break;
            }
            break;

        case Discrete:
            final boolean[] discreteValues = new boolean[] { newValue != 0 };

            switch (direction) {
            case Input:
                udr.putD(station, (byte) 10, address, (short) 1,
                        discreteValues);
                break;

            case Output:
                udr.putD(station, (byte) 11, address, (short) 1,
                        discreteValues);
                break;
            }
            break;

        case Float:
            final byte[] buf = new byte[4];
            Conversion.intToBytes(buf, 0, newValue);

            switch (direction) {
            case Input:
                udr.putB(station, (byte) 22, (short) (address * 4),
                        (short) 4, buf);
                break;

            case Output:
                udr.putB(station, (byte) 23, (short) (address * 4),
                        (short) 4, buf);
                break;
            }
            break;

        case Long:
            final byte[] buf2 = new byte[4];
            Conversion.intToBytes(buf2, 0, newValue);

            switch (direction) {
            case Input:
                udr.putB(station, (byte) 20, (short) (address * 4),
                        (short) 4, buf2);
                break;

            case Output:
                udr.putB(station, (byte) 21, (short) (address * 4),
                        (short) 4, buf2);
                break;
            }
            break;
        }
    }

    /**
     * For example, tag name PUMP with Analog, Output and address 5 gives "PUMP[AO5]". Without a
     * tag name it gives "[AO5]".
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();

        if (tagName != null) {
            sb.append(tagName);
        }

        sb.append("[");
        switch (dataType) {
        case Analog:
            sb.append("A");
            break;

        case Discrete:
            sb.append("D");
            break;

        case Float:
            sb.append("F");
            break;

        case Long:
            sb.append("L");
            break;
        }

        switch (direction) {
        case Input:
            sb.append("I");
            break;

        case Output:
            sb.append("O");
            break;
        }

        sb.append(address);
        sb.append("]");

        return sb.toString();
    }

    @Override
    public boolean equals(final Object _point) {
        if (!(_point instanceof IOPoint)) {
            return false;
        }

        final IOPoint point = (IOPoint) _point;

        // Points are equal when their labels match, so lastKnownValue plays no part. hashCode uses
        // the same label, which keeps the two methods consistent.
        return toString().equals(point.toString());
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }
}
