package com.evrerix.lang;

/**
 * A reference to a short. Before using this class, consider a ShortBuffer, as it would work just as
 * well.
 */
public class ShortRef extends Number implements Comparable<Number> {
    protected short value;

    /**
     * Allocate the ShortRef with a default value of zero.
     */
    public ShortRef() {
        value = 0;
    }

    /**
     * Allocate the ShortRef with a specific starting value.
     */
    public ShortRef(short value) {
        this.value = value;
    }

    /**
     * Set the value of the ShortRef.
     */
    public void set(short value) {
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
        // Masking with 0x0ffff reads the short as unsigned, so a stored -1 yields 65535. longValue
        // masks the same way.
        return value & 0x0ffff;
    }

    @Override
    public long longValue() {
        return value & 0x0ffff;
    }

    @Override
    public int compareTo(Number num) {
        return intValue() - num.intValue();
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Number)) return false;

        Number num = (Number)o;
        // Any Number is equal when its intValue matches the unsigned value, so a ShortRef holding
        // -1 equals an Integer 65535.
        return intValue() == num.intValue();
    }

    @Override
    public int hashCode() {
        return intValue();
    }
}
