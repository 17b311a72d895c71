package com.evrerix.lang;

/**
 * A reference to a byte. Before using this class, consider a ByteBuffer, as it would work just as
 * well.
 */
public class ByteRef extends Number implements Comparable<Number> {
    protected byte value;

    /**
     * Allocate the ByteRef with a default value of zero.
     */
    public ByteRef() {
        value = 0;
    }

    /**
     * Allocate the ByteRef with a specific starting value.
     */
    public ByteRef(byte value) {
        this.value = value;
    }

    /**
     * Set the value of the ByteRef.
     */
    public void set(byte value) {
        this.value = value;
    }

    @Override
    public double doubleValue() {
        return value;
    }

    @Override
    public float floatValue() {
        return value;
    }

    @Override
    public int intValue() {
        // Masking with 0x0ff reads the byte as unsigned, so a stored -1 yields 255. longValue
        // masks the same way.
        return value & 0x0ff;
    }

    @Override
    public long longValue() {
        return value & 0x0ff;
    }

    @Override
    public int compareTo(Number num) {
        return intValue() - num.intValue();
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Number)) return false;

        Number num = (Number)o;
        return intValue() == num.intValue();
    }

    @Override
    public int hashCode() {
        // Uses the same unsigned value that equals compares, so ByteRefs that are equal share a
        // hash.
        return intValue();
    }
}
