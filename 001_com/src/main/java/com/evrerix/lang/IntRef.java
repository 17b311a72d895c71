package com.evrerix.lang;

/**
 * A reference to an int, for methods that hand a value back through an argument.
 */
public class IntRef extends Number implements Comparable<Number> {
    protected int value;

    /**
     * Allocate the IntRef with a default value of zero.
     */
    public IntRef() {
        value = 0;
    }

    /**
     * Allocate the IntRef with a specific starting value.
     */
    public IntRef(int value) {
        this.value = value;
    }

    /**
     * Set the value of the IntRef.
     */
    public void set(int value) {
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
        // Unlike ShortRef, the sign is kept, so -1 stays -1.
        return value;
    }

    @Override
    public long longValue() {
        return value;
    }

    @Override
    public int compareTo(Number num) {
        return Integer.compare(value, num.intValue());
    }

    @Override
    public boolean equals(Object o) {
        return (o instanceof Number) && value == ((Number)o).intValue();
    }

    @Override
    public int hashCode() {
        return value;
    }
}
