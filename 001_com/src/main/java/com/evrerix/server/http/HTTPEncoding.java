package com.evrerix.server.http;

import java.util.LinkedList;
import java.util.List;

/**
 * A class representing an HTTP content encoding specification and quality
 * value.
 * 
 */
public class HTTPEncoding implements Comparable<HTTPEncoding> {
    private final String name;
    /**
     * Stored as float; getQValue widens it to double, which is exact, so equals compares it
     * without rounding.
     */
    private final float qvalue;

    /**
     * Parse the value of an Accept-Encoding header into a list of encodings.
     * 
     * @param header
     *            The header value to parse.
     * 
     * @return The parsed encodings.
     */
    public static List<HTTPEncoding> parseEncodings(final String header) {
        List<HTTPEncoding> result = new LinkedList<HTTPEncoding>();
        StringBuilder name = new StringBuilder();
        StringBuilder value = new StringBuilder();
        boolean params = false;

        // Text before ';' is the name, and text after it up to ',' less its "q=" is collected as the
        // value for Float.parseFloat. Spaces are dropped everywhere. "gzip, deflate" yields gzip and
        // deflate, each with 1.0.
        for (char ch : header.toCharArray()) {
            if (ch == ';') {
                params = true;
            }
            else if (ch == ',') {
                // Finish this encoding and start parsing the next one
                if (value.length() == 0) value.append("1.0");

                // An entry whose value fails Float.parseFloat is dropped, not the whole header.
                try {
                    result.add(new HTTPEncoding(name.toString(), Float
                            .parseFloat(value.toString())));
                }
                catch (NumberFormatException ex) {
                    // Ignore the poorly-formatted field
                }

                // Reset for the next entry; a name left empty by ",," is still added with 1.0.
                name.setLength(0);
                value.setLength(0);
                params = false;
            }
            else if (ch == ' ') {
                // Ignore; HTTP allows them, but they are not meaningful here
            }
            else {
                // This should be a value or a parameter
                if (params) {
                    // Part of the parameters
                    value.append(ch);
                    if (value.toString().equals("q=")) value.setLength(0);
                }
                else {
                    name.append(ch);
                }
            }
        }

        // The last encoding is not followed by a comma
        if (name.length() > 0) {
            // After the last ',' an entry is added only if it has a name, so a trailing comma adds
            // nothing.
            if (value.length() == 0) value.append("1.0");

            try {
                result.add(new HTTPEncoding(name.toString(), Float
                        .parseFloat(value.toString())));
            }
            catch (NumberFormatException ex) {
                // Ignore the poorly-formatted field
            }
        }

        // Ensure that, if nothing else has declared the main identity encoding
        // ('*' or 'identity'), it gets listed with a quality of 1.0
        if (result.stream().noneMatch(e -> e.equals("*") || e.equals("identity"))) {
            result.add(new HTTPEncoding("identity", 1.0f));
        }

        return result;
    }

    /**
     * Construct an {@code HTTPEncoding} instance.
     * 
     * @param name
     *            The name associated with the encoding.
     * @param qvalue
     *            The quality value, a float between 0.0 and 1.0 (inclusive).
     */
    public HTTPEncoding(String name, float qvalue) {
        this.name = name;
        this.qvalue = qvalue;
    }

    /**
     * Get the encoding's public name.
     */
    public String getName() {
        return name;
    }

    /**
     * Get the encoding's quality value.
     */
    public double getQValue() {
        return qvalue;
    }

    /**
     * Render the encoding in text form.
     * 
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        // The q-value is printed with one decimal, e.g. gzip with 1.0 as "gzip;q=1.0".
        return String.format("%s;q=%.1f", name, Float.valueOf(qvalue));
    }

    /**
     * Determine whether the given object is equivalent to this one.
     * 
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof HTTPEncoding) {
            return ((HTTPEncoding) o).getName().equals(name) &&
                    (((HTTPEncoding) o).getQValue() == qvalue);
        }
        else if (o instanceof String) {
            // A String matches on name alone, ignoring the q-value; an HTTPEncoding must match
            // both.
            return name.equals((String) o);
        }
        else {
            return false;
        }
    }

    /**
     * Compare this {@code HTTPEncoding} instance to another, based solely on
     * their quality values.
     * 
     * @see java.lang.Comparable#compareTo(java.lang.Object)
     */
    @Override
    public int compareTo(HTTPEncoding o) {
        // Ordering uses only the q-value, so different encodings with equal q compare as 0.
        if (qvalue < o.getQValue()) {
            return -1;
        }
        else if (qvalue > o.getQValue()) {
            return 1;
        }
        else {
            return 0;
        }
    }
}
