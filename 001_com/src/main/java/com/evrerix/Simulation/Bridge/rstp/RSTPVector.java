package com.evrerix.Simulation.Bridge.rstp;

/**
 * A common base for vectors that are compared and hashed by their bytes.
 *
 */
abstract class RSTPVector implements Comparable<RSTPVector> {
    /**
     * Get the underlying bytes of the vector, for comparison purposes.
     */
    public abstract byte[] getBytes();

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof RSTPVector)) {
            return false;
        }

        return (compareTo((RSTPVector) obj) == 0);
    }

    @Override
    public int compareTo(RSTPVector o2) {
        byte[] a = getBytes();
        byte[] b = o2.getBytes();

        for (int k = 0; k < a.length && k < b.length; k++) {
            if (a[k] != b[k]) {
                // Bytes compare as unsigned, so 0x80 (128) sorts above 0x7F (127) even though it
                // is negative as a Java byte.
                return (a[k] & 0xFF) - (b[k] & 0xFF);
            }
        }

        // When one array is a prefix of the other, the shorter one sorts first.
        if (a.length > b.length) {
            return 1;
        } else if (b.length > a.length) {
            return -1;
        } else {
            return 0;
        }
    }

    @Override
    public int hashCode() {
        int hash = 0;
        for (byte b : getBytes()) {
            // This is a signed sum. Equal byte arrays give equal sums, so the hash agrees with
            // equals.
            hash += b;
        }

        return hash;
    }
}
