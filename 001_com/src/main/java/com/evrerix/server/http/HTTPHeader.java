package com.evrerix.server.http;

/**
 * One "Name: value" header line of an HTTP request or response.
 */
public class HTTPHeader {
    private final String name;
    private final String value;

    public HTTPHeader(String name, String value) {
        this.name = name;
        this.value = value;
    }

    /**
     * Parse a header line.
     * 
     * @param line
     *            The line, without its line ending.
     * @throws IllegalArgumentException
     *             If the line has no colon.
     */
    public HTTPHeader(String line) {
        int colon = line.indexOf(':');
        if (colon < 0) {
            throw new IllegalArgumentException("Not an HTTP header: " + line);
        }

        name = line.substring(0, colon).trim();
        value = line.substring(colon + 1).trim();
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    /**
     * A header equals another header or a String naming it; header names are compared without
     * regard to case.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof HTTPHeader) {
            return name.equalsIgnoreCase(((HTTPHeader) o).name);
        }
        return (o instanceof String) && name.equalsIgnoreCase((String) o);
    }

    @Override
    public int hashCode() {
        return name.toLowerCase().hashCode();
    }

    @Override
    public String toString() {
        return name + ": " + value;
    }
}
