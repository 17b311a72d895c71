package com.evrerix.io;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * A simple INI file parser. Note that this parser does not accept data
 * outside a section; any key/value line before the first section header is a
 * format error.
 * 
 * <p>
 * Keys and values have their leading and trailing whitespace removed.
 * 
 * <p>
 * If the parsing fails, an {@link IOException} will be thrown.
 * 
 */
public class INIParser {
    private Map<String, Map<String, String>> contents;

    /**
     * This starts empty, for building contents with setValue and then writing them out.
     */
    public INIParser() {
        this.contents = new LinkedHashMap<String, Map<String, String>>();
    }

    /**
     * Parse a file's contents as an INI file.
     * 
     * @param input The data to be parsed
     * @throws IOException If there is a problem reading, or the file is in a
     *             bad format
     */
    public INIParser(InputStream input) throws IOException {
        // InputStreamReader decodes with the platform default charset.
        this(new LineNumberReader(new InputStreamReader(input)));
    }

    /**
     * Parse a file's contents as an INI file.
     * 
     * @param input The data to be parsed
     * @throws IOException If there is a problem reading, or the file is in a
     *             bad format
     */
    public INIParser(LineNumberReader input) throws IOException {
        this.contents = new LinkedHashMap<String, Map<String, String>>();

        parse(input);
    }

    private void parse(LineNumberReader input) throws IOException {
        try {
            String section = null;

            String line;
            while ((line = input.readLine()) != null) {
                // Whitespace-only lines are skipped.
                if (line.trim().length() == 0)
                    continue;

                // If the line is a comment, skip it
                if (line.startsWith(";") || line.startsWith("#"))
                    continue;

                // Comments and headers are recognized only at the first character, so an indented
                // "[a]" or "; note" falls through to the key/value branch. A header must end in
                // ']' with nothing after it, and its name is not trimmed: "[ a ]" names section "
                // a ".
                if (line.startsWith("[")) {
                    if (line.endsWith("]")) {
                        // Section line
                        section =
                                line.substring(1, line.length() - 1);

                        // A repeated section fails the whole parse instead of merging.
                        if (contents.containsKey(section))
                            throw new Exception(String.format("Duplicate section '%s'", section));

                        this.contents.put(section,
                                new LinkedHashMap<String, String>());
                    }
                    else {
                        throw new Exception("Missing ']' character");
                    }
                }
                else {
                    // The line splits at its first '=', so "a=b=c" gives key "a" and value "b=c",
                    // and an empty key is allowed. A repeated key overwrites the value but keeps
                    // its first position in the order.
                    if (line.indexOf('=') == -1)
                        throw new Exception(("Missing '=' character"));

                    String key = line.substring(0, line.indexOf('=')).trim();
                    String value =
                            line.substring(line.indexOf('=') + 1).trim();

                    // This check follows the '=' check, so a line without '=' before any section
                    // reports the missing '='.
                    if (section == null) {
                        throw new Exception("Data found outside of a section");
                    }

                    this.contents.get(section).put(key, value);
                }
            }
        }
        catch (Exception e) {
            // Other exceptions are wrapped with the number of the line just read, so a fault on
            // the third line reports "line 3". IOExceptions from reading pass through unchanged.
            if (e instanceof IOException)
                throw (IOException) e;
            else
                throw new IOException(String.format("Bad file format (line %d): %s",
                        input.getLineNumber(), e.getMessage()), e);
        }
    }

    /**
     * Get a list of sections in this INI file, in the order that they appeared
     * in the file. The returned set is backed by this parser, so removing a
     * section from the set removes it from the parser.
     * 
     * <p>
     * Note that a section may have zero keys in it.
     * 
     * @return The list of sections
     */
    public Set<String> getSections() {
        // keySet is a live view backed by the map.
        return this.contents.keySet();
    }

    /**
     * Tests whether the given section has been defined.
     * 
     * @param section The section name to check for
     * @return {@code true} if the section has been created, {@code false} if
     *         not
     */
    public boolean sectionExists(String section) {
        return this.contents.containsKey(section);
    }

    /**
     * Get a list of keys in a section, in the order that they appeared in the
     * section in the file.
     * 
     * <p>
     * Note that a section may have zero keys in it.
     * 
     * @param section The section to query
     * @return The list of keys found in the section, or {@code null} if the
     *         section doesn't exist
     */
    public Set<String> getKeys(String section) {
        Map<String, String> keyMap = this.contents.get(section);

        if (keyMap == null)
            return null;
        else
            return keyMap.keySet();
    }

    /**
     * Get a value from the file.
     * 
     * @param section The section to query
     * @param key The key to retrieve
     * @return The value, or {@code null} if the section or key aren't present
     */
    public String getValue(String section, String key) {
        Map<String, String> keyMap = this.contents.get(section);

        if (keyMap == null)
            return null;
        else
            return keyMap.get(key);
    }

    /**
     * Get an Integer value from the file.
     * 
     * @param section The section to query
     * @param key The key to retrieve
     * @param defaultVal The default value to return if the section or key isn't
     *            present, or can't be parsed as an Integer
     * @return The value, or {@code defaultVal} if the section or key aren't
     *         present, or can't be parsed as an Integer
     */
    public Integer getIntValue(String section, String key, Integer defaultVal) {
        String value = getValue(section, key);

        if (value == null)
            return defaultVal;
        else {
            try {
                // Values set through setValue are not trimmed, and parseInt rejects surrounding
                // spaces, so such a value gives the default.
                return Integer.parseInt(value);
            }
            catch (NumberFormatException e) {
                return defaultVal;
            }
        }
    }

    /**
     * Get a Long value from the file.
     * 
     * @param section The section to query
     * @param key The key to retrieve
     * @param defaultVal The default value to return if the section or key isn't
     *            present, or can't be parsed as a Long
     * @return The value, or {@code defaultVal} if the section or key aren't
     *         present, or can't be parsed as a Long
     */
    public Long getLongValue(String section, String key, Long defaultVal) {
        String value = getValue(section, key);

        if (value == null)
            return defaultVal;
        else {
            try {
                return Long.parseLong(value);
            }
            catch (NumberFormatException e) {
                return defaultVal;
            }
        }
    }

    /**
     * Get a Float value from the file.
     * 
     * @param section The section to query
     * @param key The key to retrieve
     * @param defaultVal The default value to return if the section or key isn't
     *            present, or can't be parsed as a Float
     * @return The value, or {@code defaultVal} if the section or key aren't
     *         present, or can't be parsed as a Float
     */
    public Float getFloatValue(String section, String key, Float defaultVal) {
        String value = getValue(section, key);

        if (value == null)
            return defaultVal;
        else {
            try {
                return Float.parseFloat(value);
            }
            catch (NumberFormatException e) {
                return defaultVal;
            }
        }
    }

    /**
     * Get a Double value from the file.
     * 
     * @param section The section to query
     * @param key The key to retrieve
     * @param defaultVal The default value to return if the section or key isn't
     *            present, or can't be parsed as a Double
     * @return The value, or {@code defaultVal} if the section or key aren't
     *         present, or can't be parsed as a Double
     */
    public Double getDoubleValue(String section, String key, Double defaultVal) {
        String value = getValue(section, key);

        if (value == null)
            return defaultVal;
        else {
            try {
                return Double.parseDouble(value);
            }
            catch (NumberFormatException e) {
                return defaultVal;
            }
        }
    }

    /**
     * Get a Boolean value from the file.
     * 
     * @param section The section to query
     * @param key The key to retrieve
     * @param defaultVal The default value to return if the section or key isn't
     *            present, or isn't "true" or "false" (ignoring case)
     * @return The value, or {@code defaultVal} if the section or key aren't
     *         present, or aren't "true" or "false" (ignoring case)
     */
    public Boolean getBooleanValue(String section, String key,
            Boolean defaultVal) {
        String value = getValue(section, key);

        if (value == null) {
            return defaultVal;
        }
        else {
            // Only "true" and "false" count; values such as "yes" or "1" return the default.
            if (value.equalsIgnoreCase("true")) {
                return true;
            }
            else if (value.equalsIgnoreCase("false")) {
                return false;
            }
            else {
                return defaultVal;
            }
        }
    }

    /**
     * Set a value. Creates the section if it doesn't already exist.
     * 
     * @param section The section to modify
     * @param key The key to modify or create
     * @param value The value to set
     */
    public void setValue(String section, String key, String value) {
        Map<String, String> secMap = this.contents.get(section);
        if (secMap == null) {
            secMap = new LinkedHashMap<String, String>();
            // A new section is appended after all existing ones in output order.
            this.contents.put(section, secMap);
        }

        secMap.put(key, value);
    }

    /**
     * Remove a section from the file.
     * 
     * @param section The section to remove
     */
    public void removeSection(String section) {
        this.contents.remove(section);
    }

    /**
     * Remove a key from a section in the file. If the section does not currently
     * exist, nothing is done.
     * 
     * @param section The section to modify
     * @param key The key to remove
     */
    public void removeValue(String section, String key) {
        Map<String, String> secMap = this.contents.get(section);
        if (secMap == null) {
            return;
        }

        secMap.remove(key);
    }

    /**
     * Write this file out to a stream.
     * 
     * @param output The stream to write out to.
     * @throws IOException If the write fails
     */
    public void write(OutputStream output) throws IOException {
        // The PrintStream is flushed, not closed, so the caller's stream stays open. PrintStream
        // records write errors for checkError rather than throwing them.
        PrintStream out = new PrintStream(output);

        for (Map.Entry<String, Map<String, String>> entry : this.contents.entrySet()) {
            String section = entry.getKey();
            // Header and key lines end in "\n" on every platform. Each section, even an empty one,
            // is followed by a blank line from println, which uses the platform line separator.
            // Comments and blank lines from parsed input are not kept.
            out.printf("[%s]\n", section);

            Map<String, String> sectionContents = entry.getValue();

            for (Map.Entry<String, String> iterm : sectionContents.entrySet()) {
                out.printf("%s=%s\n", iterm.getKey(), iterm.getValue());
            }

            // That's the section done
            out.println();
        }

        out.flush();
        if (out.checkError())
            throw new IOException("Error writing to output stream");
    }

    /**
     * Get a byte array containing the file contents.
     * 
     * @return The byte array
     */
    public byte[] getBytes() {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();

            write(out);
            return out.toByteArray();
        }
        catch (IOException e) {
            // Shouldn't happen with the ByteArrayOutputStream
            throw new RuntimeException("Unexpected IOException", e);
        }
    }
}
