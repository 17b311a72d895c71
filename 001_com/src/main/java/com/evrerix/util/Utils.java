package com.evrerix.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.CRC32;

import org.apache.log4j.Logger;
import org.garlatro.xml.Tag;
import org.garlatro.xml.XML;

/**
 * General utility methods.
 *
 */
public class Utils {
    private static final Logger logger = Logger.getLogger(thisClassName());

    public static final boolean DEBUG;
    public static final PrintStream DEBUG_TEXT_STREAM;
    public static final PrintStream DEBUG_EXCEPTION_STREAM;
    public static final File CUR_DIR;
    public static final XML xmlParser;
    public static final Random rand;
    public static final SecureRandom srand; // Random numbers that are less easy to guess

    private static final String BASE64_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
    private static final byte[] TRANS64;
    private static final byte[] RESTORE64;

    static {
        DEBUG_TEXT_STREAM = System.err;
        DEBUG_EXCEPTION_STREAM = System.err;

        XML xml = new XML();

        File f;
        try {
            // If resolving the working directory is denied, CUR_DIR is null.
            f = new File(".").getAbsoluteFile();
        }
        catch (SecurityException e) {
            f = null;
        }

        CUR_DIR = f;

        boolean deb;
        try {
            // DEBUG is fixed once, at class load, by whether a file named DEBUG exists in the
            // working directory. A SecurityException leaves it off.
            deb = new File("DEBUG").isFile();
        }
        catch (SecurityException e) {
            deb = false;
        }

        DEBUG = deb;
        xmlParser = xml;
        rand = new Random();
        srand = new SecureRandom();

        TRANS64 = BASE64_CHARS.getBytes();
        // RESTORE64 is the inverse of TRANS64, indexed by character code. 128 entries cover the
        // all-ASCII alphabet, and every code not in the alphabet maps to 0.
        RESTORE64 = new byte[128];

        // A byte counter is enough because the alphabet has 64 entries, below Byte.MAX_VALUE.
        for (byte i = 0; i < TRANS64.length; i++) {
            RESTORE64[TRANS64[i]] = i;
        }
    }

    /**
     * Find out whether the current OS is the Windows family.
     *
     * We cache the value of this so we don't try to access system properties too often.
     * Getting properties can trigger SecurityExceptions.
     */
    private static Boolean windows = null;
    public static boolean osIsWindows() {
        // This is a case-insensitive substring match on os.name. The cache is not locked, but
        // concurrent first calls only compute the same value.
        if (windows == null) {
            windows = (System.getProperty("os.name").toLowerCase().indexOf("windows") != -1);
        }
        return windows;
    }

    /**
     * Get the OS version as reported by the os.version property. This method will instantiate a
     * new Version object with every call, so it would be better to cache the result locally
     * so you don't tie up the garbage collector.
     *
     * @return The OS version.
     */
    public static Version osVersion() {
        return new Version(System.getProperty("os.version"));
    }

    /**
     * Write something to System.err <i>if and only if</i> the DEBUG flag was set
     * when the program was launched.
     * @param text The String to print to System.err.
     */
    public static void debug(String text)
    {
        if (Utils.DEBUG) Utils.DEBUG_TEXT_STREAM.println(text);
    }

    /**
     * Write something to System.err <i>if and only if</i> the DEBUG flag was set
     * when the program was launched.
     *
     * @param format The printf()-style format string.
     * @param args The arguments to format.
     */
    public static void debug(String format, Object... args) {
        if (DEBUG) DEBUG_TEXT_STREAM.printf(format, args);
    }

    /**
     * Print a stack trace to System.err <i>if and only if</i> the DEBUG flag was set
     * when the program was launched.
     * @param e The Throwable to trace.
     */
    public static void debug(Throwable e)
    {
        if (Utils.DEBUG) e.printStackTrace(Utils.DEBUG_EXCEPTION_STREAM);
    }

    /**
     * Write a block of bytes in hex to System.err <i>if and only if</i> the DEBUG
     * flag was set when the program was launched.
     * @param data The data to print.
     */
    public static void debug(String prefix, byte[] data)
    {
        if (Utils.DEBUG) Utils.debug(prefix, data, 0, data.length);
    }

    /**
     * Write a block of bytes in hex to System.err <i>if and only if</i> the DEBUG
     * flag was set when the program was launched.
     * @param data The data to print.
     * @param offset The position to start from in the data block.
     * @param length The number of bytes to print.
     */
    public static void debug(String prefix, byte[] data, int offset, int length)
    {
        if (Utils.DEBUG) {
            // Each line shows eight bytes with an extra space after the fourth: the prefix, then
            // "01 02 03 04  05 06 07 08 ".
            for (int i = offset; i < offset + length; i += 8) {
                StringBuilder text = new StringBuilder(prefix);

                for (int j = i; j < offset + length && j < i + 8; j++) {
                    text.append(String.format("%02x ", data[j]));
                    if (j == i + 3) {
                        text.append(" ");
                    }
                }

                DEBUG_TEXT_STREAM.println(text.toString());
            }
        }
    }

    /**
     * Acquire a lock on a file. Returns when the lock is acquired or fails after waiting
     * for <i>tries</i> tries.
     *
     * @param lockFile the file to lock on
     * @param tries the number of lock attempts before giving up
     * @throws IOException timed out while trying to acquire a lock on the file
     */
    public static void acquireLock(File lockFile, int tries) throws IOException
    {
        boolean acquiredLock = false;

        // Each failed try waits one second, including the last one, so giving up takes about tries
        // seconds. A tries of 0 or less throws at once.
        for (int attempt = 0; attempt < tries; attempt++) {
            // createNewFile creates the file only if it does not already exist, in one atomic
            // step. The lock belongs to whoever created the file and lasts while the file exists.
            acquiredLock = lockFile.createNewFile();

            // Did we get the lock?
            if (acquiredLock) {
                break;
            }
            else {
                // Wait for the aquisition delay
                Utils.sleep(1000);
            }
        }

        // Did we acquire the lock?
        if (!acquiredLock) {
            throw new IOException("Timed out while trying to acquire the lock file");
        }
    }

    /**
     * Repeatedly <code>Thread.sleep()</code> until the timeout is met. Useful because
     * <code>Thread.sleep()</code> claims that it is possible that it will return before
     * the sleep time is met.
     *
     * @param delay The number of milliseconds to sleep for.
     */
    public static void sleep(long delay) {
        if (delay <= 0) return;

        // endTime fixes the deadline, so an early wake-up sleeps only for the remainder. A delay
        // of 0 or less returns without sleeping.
        long endTime = System.currentTimeMillis() + delay;

        while (System.currentTimeMillis() < endTime) {
            try {
                // Sleep until the timeout happens
                Thread.sleep(endTime - System.currentTimeMillis());
            }
            catch (InterruptedException ie) {
                // The interrupt is rethrown as InterruptedOperationException, which this method
                // throws without a throws clause.
                throw new InterruptedOperationException(ie);
            }
        }
    }

    /**
     * Create a formatted and localized string representing a date/time.
     *
     * @param time The date and time.
     * @return A formatted string.
     */
    public static String formatShortDate(long time) {
        // This is a date-only format in the default locale, with no time of day.
        return DateFormat.getDateInstance(DateFormat.SHORT).format(new Date(time));
    }

    /**
     * Create a formatted and localized string representing a date/time.
     *
     * @param time The date and time.
     * @return A formatted string.
     */
    public static String formatMediumDate(long time) {
        return DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date(time));
    }

    /**
     * Create a formatted and localized string representing a date/time.
     *
     * @param time The date and time.
     * @return A formatted string.
     */
    public static String formatLongDate(long time) {
        return DateFormat.getDateInstance(DateFormat.LONG).format(new Date(time));
    }

    /**
     * Convert a String into a String that is encoded in Base 64.
     *
     * @param src The source String.
     * @return A new String, the Base 64 version of <code>src</code>.
     */
    public static String encode64(String src) {
        return encode64(src.getBytes());
    }

    /**
     * Convert an array of bytes into a String that is encoded in Base 64.
     *
     * @param decoded The array of bytes.
     * @return A new String, the Base 64 version of <code>decoded</code>.
     */
    public static String encode64(byte[] decoded) {
        StringBuilder buffer = new StringBuilder();
        // extra is how many zero bytes pad the input to a multiple of 3. A 4-byte input gives 4 %
        // 3 = 1, so extra = 2, and the last two of its 8 output characters become '='. An empty
        // input gives extra 0 and an empty string.
        int extra = decoded.length % 3;

        if (extra > 0) extra = 3 - extra;

        // Create a copy of the array so we can pad it
        byte[] temp = new byte[decoded.length + extra];

        System.arraycopy(decoded, 0, temp, 0, decoded.length);

        // Pad the end
        for (int i = 0; i < extra; i++) {
            temp[temp.length - i - 1] = 0;
        }

        // Groups are read from the padded copy, so temp[i + 1] and temp[i + 2] stay in bounds for
        // a short last group.
        for (int i = 0; i < decoded.length; i += 3) {
            // A newline goes before each group that starts a new 76-character line, which is after
            // every 19 groups. decode64 strips these newlines again.
            if (i > 0 && ((i / 3) * 4) % 76 == 0) buffer.append('\n');

            // Convert the next chunk into a single int
            int val = ((((int)temp[i]) & 0xFF) << 16)
            | ((((int)temp[i + 1]) & 0xFF) << 8)
            | (((int)temp[i + 2]) & 0xFF);

            // Pull out four characters
            buffer.append("" + (char)TRANS64[(val >>> 18) & 0x3F] +
                    (char)TRANS64[(val >>> 12) & 0x3F] +
                    (char)TRANS64[(val >>> 6) & 0x3F] +
                    (char)TRANS64[val & 0x3F] );
        }

        // Replace extra letters with =
        for (int i = 0; i < extra; i++) {
            // Newlines only ever come before a group, so the last extra characters always belong
            // to the final group.
            buffer.replace(buffer.length() - i - 1, buffer.length() - i, "=");
        }

        return buffer.toString();
    }

    /**
     * Convert a String that is encoded in Base 64 into an array of bytes.
     *
     * @param encoded The Base 64 String.
     * @return A new array of bytes, the binary decoded version of <code>encoded</code>.
     */
    public static byte[] decode64(String encoded) {
        // Clean up the string and get it into a byte array
        encoded = encoded.replaceAll("[^" + BASE64_CHARS + "=]", "");
        // The filter above keeps only alphabet characters and '='. This keeps every src[i] below
        // 128, so it is a valid index into RESTORE64, and it also drops the newlines that encode64
        // adds.
        byte[] src = encoded.getBytes();

        // Clean up the back
        int extra = 0;
        // Each trailing '=' becomes byte 0, which RESTORE64 maps to 0 bits. extra counts how many
        // decoded bytes to drop at the end.
        for (int i = src.length - 1; i >= 0; i--) {
            if (src[i] == '=') {
                src[i] = 0;
                extra++;
            }
            else {
                break;
            }
        }

        // For example, 8 characters ending in two '=' fill a 6-byte buffer, of which 6 - 2 = 4
        // bytes are returned.
        byte[] buffer = new byte[(src.length * 3) / 4];
        int out = 0;

        for (int i = 0; i < src.length; i += 4) {
            int val = ((RESTORE64[src[i]] & 0x3F) << 18) |
            ((RESTORE64[src[i + 1]] & 0x3F) << 12) |
            ((RESTORE64[src[i + 2]] & 0x3F) << 6) |
            ((RESTORE64[src[i + 3]] & 0x3F));

            buffer[out++] = (byte)((val >>> 16) & 0xFF);
            buffer[out++] = (byte)((val >>> 8) & 0xFF);
            buffer[out++] = (byte)((val) & 0xFF);
        }

        byte[] retval = new byte[buffer.length - extra];
        System.arraycopy(buffer, 0, retval, 0, retval.length);

        return retval;
    }

    /**
     * Converts a dotted subnet mask to a CIDR route prefix. For
     *     instance, if the subnet is 255.255.255.0, this will return 24.
     *
     * @param subnetStr The subnet mask, in dotted notation.
     * @return The length of the corresponding route prefix.
     */
    public static short prefixFromSubnet(String subnetStr) {
        short ret = 0;
        boolean oneFound = true;

        StringTokenizer st = new StringTokenizer(subnetStr, ".");

        // When there are more than four tokens, the leading ones are dropped so only the last four
        // count.
        while (st.countTokens() > 4) {
            st.nextToken();
        }

        while (st.hasMoreTokens()) {
            byte octet;
            try {
                // Only the low 8 bits of each value are used, so 256 counts as 0 and 511 as 255.
                octet = (byte)(Integer.parseInt(st.nextToken()) & 0xFF);
            }
            catch (NumberFormatException nfe) {
                break;
            }

            for (int i = 7; i >= 0; i--) {
                int bt = (octet >> i) & 0x01;

                if (bt == 0) {
                    oneFound = false;
                }
                else if (oneFound) {
                    ret++;
                }
                else {
                    return ret;
                }
            }
        }

        return ret;
    }

    /**
     * Creates a dotted subnet mask from a route prefix.
     *
     * @param prefix
     * @return A String of a subnet mask, e.g. "255.255.255.0"
     */
    public static String subnetFromPrefix(int prefix) {
        try {
            String subnet = "";

            // Each octet takes up to 8 of the remaining prefix bits. A prefix of 20 gives 8, 8, 4
            // and 0, which is 255.255.240.0. Prefixes above 32 give 255.255.255.255.
            for (int i = 0; i < 4; i++) {
                int octVal = prefix>=8?8:prefix;
                prefix = prefix - 8;

                if (prefix < 0) prefix = 0;

                if (subnet.length() > 0) subnet += ".";

                // Each case is the octet with octVal high bits set, 256 - 2^(8 - octVal). For
                // example, 4 gives 256 - 16 = 240.
                switch(octVal) {
                case 0:
                    subnet += "0";
                    break;
                case 1:
                    subnet += "128";
                    break;
                case 2:
                    subnet += "192";
                    break;
                case 3:
                    subnet += "224";
                    break;
                case 4:
                    subnet += "240";
                    break;
                case 5:
                    subnet += "248";
                    break;
                case 6:
                    subnet += "252";
                    break;
                case 7:
                    subnet += "254";
                    break;
                case 8:
                    subnet += "255";
                    break;
                }
            }

            return subnet;
        }
        catch (NumberFormatException nfe) {
            return "0.0.0.0";
        }
    }

    /**
     * Parse out the pieces of an IP address.
     *
     * @param ip A dotted-numeric representation of an IP address, e.g. 192.168.0.2.
     * @return An array containing the four parts of the IP, in the order that they appear. Each
     *     will be in the range [0,255].
     *
     * @throws NumberFormatException If the input does not contain exactly four numerals,
     *     separated by .s.
     */
    public static int[] parseIP(String ip)
        throws NumberFormatException
    {
        int[] ret = new int[4];

        StringTokenizer st = new StringTokenizer(ip, ".");
        for (int i = 0; i < ret.length; i++) {
            if (!st.hasMoreTokens()) {
                throw new NumberFormatException("There must be exactly four pieces to an IP address, " +
                                                "separated by .s, not enough");
            }

            ret[i] = Integer.parseInt(st.nextToken());
            if (ret[i] < 0 || ret[i] > 255) {
                throw new NumberFormatException("Each piece of an IP address must be in the range " +
                                                "[0-255]: " + ret[i]);
            }
        }

        // A fifth piece is rejected just like a missing one.
        if (st.hasMoreTokens()) {
            throw new NumberFormatException("There must be exactly four pieces to an IP address, " +
                                            "separated by .s, found extras");
        }

        return ret;
    }

    /**
     * Assemble an IP address from its pieces.
     *
     * @param parts An array containing the four parts of the IP, in the order that they
     *     should appear. Each should be in the range [0,255].
     * @return A dotted-numeric representation of an IP address, e.g. 192.168.0.2.
     */
    public static String makeIP(int[] parts)
    {
        return String.format("%d.%d.%d.%d",
                             parts[0], parts[1], parts[2], parts[3]);
    }

    public static String makeIP(int ip)
    {
        byte[] bytes = new byte[4];
        Conversion.intToBytes(bytes, 0, ip);
        // The & 0xff turns signed bytes back into 0..255, so byte -64 prints as 192.
        return String.format("%d.%d.%d.%d",
                             bytes[0] & 0xff, bytes[1] & 0xff,
                             bytes[2] & 0xff, bytes[3] & 0xff);
    }

    /**
     * Read bytes from a stream until the given character set is encountered.
     * If EOF is encountered, throws an IOException.
     *
     * @param in The stream to read from.
     * @param until The first matching character set at which to stop
     *     reading.
     *
     * @throws IOException If an I/O error occurs or end of stream occurs.
     */
    public static void readUntil(InputStream in, byte[] until)
        throws IOException
    {
        int pos = 0;
        // An empty until returns at once without reading anything.
        while (pos < until.length) {
            // Thread.interrupted() clears the interrupt flag while checking it.
            if (Thread.interrupted()) {
                throw new InterruptedOperationException();
            }

            int val = in.read();

            if (val == -1)  {
                throw new IOException("Unexpected end of stream");
            }
            else if ((byte)val == until[pos]) {
                pos += 1;
            }
            else {
                pos = matchFallback(until, pos, (byte)val);
            }
        }
    }

    /**
     * After pattern[0..pos) matched and b did not match pattern[pos], find the
     * length of the longest prefix of pattern that ends the bytes read so far.
     */
    private static int matchFallback(byte[] pattern, int pos, byte b) {
        for (int k = pos; k > 0; k--) {
            if (pattern[k - 1] != b) continue;
            boolean ok = true;
            for (int j = 0; j < k - 1; j++) {
                if (pattern[j] != pattern[pos - k + 1 + j]) {
                    ok = false;
                    break;
                }
            }
            if (ok) return k;
        }
        return 0;
    }

    /**
     * Read bytes from a stream until the given string is encountered.
     * If EOF is encountered, throws an IOException.
     *
     * @param in The stream to read from.
     * @param until The first matching string at which to stop
     *     reading.
     *
     * @throws IOException If an I/O error occurs or end of stream occurs.
     */
    public static void readUntil(InputStream in, String until)
        throws IOException
    {
        readUntil(in, until.getBytes());
    }

    /**
     * Read bytes from a stream until the given string is encountered, and
     * return them as a String.
     * If EOF is encountered, throws an IOException.
     *
     * @param in The stream to read from.
     * @param until The first matching String at which to stop reading.
     *
     * @return The String that was read from the stream, <b>not including
     *     <code>until</code></b>.
     *
     * @throws IOException If an I/O error occurs or end of stream occurs.
     */
    public static String returnUntil(InputStream in, String until)
        throws IOException
    {
        byte[] utBytes = until.getBytes();

        int pos = 0;
        StringBuilder buf = new StringBuilder();

        // An empty until returns "" without reading anything.
        while (pos < utBytes.length) {
            if (Thread.interrupted()) {
                throw new InterruptedOperationException();
            }

            int val = in.read();

            if (val == -1) {
                throw new IOException("Unexpected end of stream");
            }
            else if ((byte)val == utBytes[pos]) {
                pos += 1;
            }
            else {
                pos = matchFallback(utBytes, pos, (byte)val);
            }

            // The bytes of until are appended too and cut off after the loop. Each byte becomes
            // one char by its unsigned value, not through a charset.
            buf.append((char)val);
        }

        // Discard the characters that contain 'until'
        buf.setLength(buf.length() - utBytes.length);

        return buf.toString();
    }

    /**
     * Read bytes up to the end of some InputStream.
     *
     * @param in The stream to read from.
     * @throws IOException If an I/O error occurs.
     */
    public static void readToEOF(InputStream in)
        throws IOException
    {
        // skip() does not return a negative count, so the loop ends only when the single-byte
        // read() reports end of stream, or on interrupt. That read is what detects the end,
        // because skip alone does not signal it.
        while (in.skip(1024) > -1) {
            if ( in.read() == -1 ) break;

            if (Thread.interrupted()) {
                throw new InterruptedOperationException();
            }
        }
    }

    /**
     * Read bytes up to the end of some InputStream.
     *
     * @param in The stream to read from.
     * @throws IOException If an I/O error occurs.
     */
    public static byte[] bytesToEOF(InputStream in)
        throws IOException
    {
        List<byte[]> chunks = new LinkedList<byte[]>();
        byte[] buf = new byte[1024];
        int offset = 0, rCount;

        while ((rCount = in.read(buf)) != -1) {
            // The check comes after a read, so an interrupt discards data already read.
            if (Thread.interrupted()) {
                throw new InterruptedOperationException();
            }

            // A short read is copied into an exact-size array. A full buffer is stored as is and a
            // fresh one is allocated, so the next read cannot overwrite the stored chunk.
            if (rCount < buf.length) {
                byte[] temp = new byte[rCount];
                System.arraycopy(buf, 0, temp, 0, temp.length);
                chunks.add(temp);
            }
            else {
                chunks.add(buf);
                buf = new byte[buf.length];
            }

            // offset is the running total and later sizes the result array.
            offset += rCount;
        }

        // Compile the array
        byte[] ret = new byte[offset];

        offset = 0;
        for (byte[] chunk : chunks) {
            System.arraycopy(chunk, 0, ret, offset, chunk.length);
            offset += chunk.length;
        }

        return ret;
    }

    /**
     * Read bytes up to the end of some InputStream, returning the data as
     * a String.
     *
     * @param in The stream to read from.
     * @throws IOException If an I/O error occurs.
     */
    public static String returnToEOF(InputStream in)
        throws IOException
    {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();

        byte[] tempBuf = new byte[1024];
        int rCount;

        while ((rCount = in.read(tempBuf)) > -1) {
            if (Thread.interrupted()) {
                throw new InterruptedOperationException();
            }

            buf.write(tempBuf, 0, rCount);
        }

        return buf.toString();
    }

    /**
     * Get a read-only iterator for an existing iterator.
     *
     * @param <E> The type of objects to iterate over.
     * @param it The source iterator.
     * @return A new read-only iterator.
     */
    public static <E> Iterator<E> readOnlyIterator(final Iterator<E> it) {
        return new Iterator<E>() {
            @Override
            public boolean hasNext() {
                return it.hasNext();
            }

            @Override
            public E next() {
                return it.next();
            }

            @Override
            public void remove() {
                throw new UnsupportedOperationException("Cannot remove objects from this " +
                                                        "iterator");
            }
        };
    }

    /**
     * Encode a string by mirroring letters and digits (A becomes Z, a becomes z,
     *     0 becomes 9 and so on). Only the letters A-Z, a-z and the numbers
     *     0-9 are affected.
     *
     * @param str The string to encode.
     * @return An encoded string.
     */
    public static String rot13(String str)
    {
        char[] chars = str.toCharArray();

        // Characters are mirrored within each range: '0' and '9', 'a' and 'z', 'M' and 'N' swap.
        // Applying this twice restores the original, and other characters are unchanged.
        for (int i = 0; i < chars.length; i++) {
            if ('0' <= chars[i] && chars[i] <= '9') {
                chars[i] = (char)((9 - (chars[i] - '0')) + '0');
            }
            else if ('a' <= chars[i] && chars[i] <= 'z') {
                chars[i] = (char)((25 - (chars[i] - 'a')) + 'a');
            }
            else if ('A' <= chars[i] && chars[i] <= 'Z') {
                chars[i] = (char)((25 - (chars[i] - 'A')) + 'A');
            }
            else chars[i] = chars[i];
        }

        return new String(chars);
    }

    /**
     * Create a {@link Vector} containing the items specified.
     *
     * @param <E> The type of elements in the list (constrained by the
     *     elements passed in).
     * @param vals The values to put into the list.
     * @return A Vector with those elements.
     */
    public static <E> Vector<E> makeVector(E... vals)
    {
        Vector<E> vect = new Vector<E>(vals.length);

        for (E val : vals) {
            vect.add(val);
        }

        return vect;
    }

    /**
     * Create a linked list containing the items specified.
     *
     * @param <E> The type of elements in the list (constrained by the
     *     elements passed in).
     * @param vals The values to put into the list.
     * @return A linked list.
     *
     * @see #makeArrayList(Object...)
     */
    public static <E> LinkedList<E> makeLinkedList(E... vals)
    {
        LinkedList<E> list = new LinkedList<E>();

        for (E val : vals) {
            list.add(val);
        }

        return list;
    }

    /**
     * Create a hash set containing the items specified.
     *
     * @param <E> The type of elements in the list (constrained by the
     *     elements passed in).
     * @param vals The values to put into the list.
     * @return A hash set.
     *
     * @see #makeArrayList(Object...)
     */
    public static <E> HashSet<E> makeHashSet(E... vals) {
        // Duplicate values collapse, so the set can be smaller than vals.
        HashSet<E> list = new HashSet<E>(vals.length);

        for (E val : vals) {
            list.add(val);
        }

        return list;
    }

    /**
     * Create an array list containing the items specified. This method
     * doesn't tend to buy anything unless you're using a very distinctive
     * type parameter which would make initialization lengthy.
     *
     * <p>Suppose you have a type X, which takes a type parameter Y and
     * another multiplied type parameter Z. And suppose you want the
     * following list:</p>
     *
     * <code>List&lt;X&lt;Y&lt;Z&gt;, Y&lt;Z&gt;, Y&lt;Z&gt;, X&lt;Y&lt;Z&gt;, Z, Z&gt;&gt; list = ?</code>
     *
     * <p>Instead of doing this:</p>
     *
     * <code>List&lt;X&lt;Y&lt;Z&gt;, Y&lt;Z&gt;, Y&lt;Z&gt;, X&lt;Y&lt;Z&gt;, Z, Z&gt;&gt; list =
     * new ArrayList&lt;X&lt;Y&lt;Z&gt;, Y&lt;Z&gt;, Y&lt;Z&gt;, X&lt;Y&lt;Z&gt;, Z, Z&gt;&gt;
     * ();</code>
     *
     * <p>Use this instead:</p>
     *
     * <code>List&lt;X&lt;Y&lt;Z&gt;, Y&lt;Z&gt;, Y&lt;Z&gt;, X&lt;Y&lt;Z&gt;, Z, Z&gt;&gt; list =
     * makeArrayList(val1, val2, val3, val4);</code>
     *
     * <p>Where this method infers the type parameters from the values passed
     * in, but they're still compile-time checked, so you still get all the
     * help of a cleanly parameterized type.</p>
     *
     * @param <E> The type of elements in the list (constrained by the
     *     elements passed in).
     * @param vals The values to put into the list.
     * @return An array list.
     */
    public static <E> ArrayList<E> makeArrayList(E... vals) {
        ArrayList<E> list = new ArrayList<E>(vals.length);

        for (E val : vals) {
            list.add(val);
        }

        return list;
    }

    /**
     * Split a String into an array of Strings, one per line. Strips
     *     newline characters, but preserves empty lines. Lines may end
     *     with '\r\n' or '\n'.
     *
     * @param s The String to break into lines.
     * @return The lines contained within the String.
     */
    public static String[] getLines(String s) {
        // With returnDelims set, each "\n" is its own token. An empty line is added only when a
        // "\n" follows another "\n" or starts the text. So "a\n\nb" gives ["a", "", "b"], "\na"
        // gives ["", "a"], and "a\n" gives just ["a"].
        StringTokenizer st = new StringTokenizer(s, "\n", true);
        boolean lastWasStr = false;

        Vector<String> lines = new Vector<String>();
        while (st.hasMoreTokens()) {
            String line = st.nextToken();

            // Stripping "\r" makes "\r\n" endings work. A line holding only "\r" becomes an empty
            // line.
            if (line.endsWith("\r")) {
                line = line.substring(0, line.length() - 1);
            }

            if (line.equals("\n")) {
                // Two newlines in a row?
                if (!lastWasStr) {
                    lines.add("");
                }

                lastWasStr = false;
            }
            else {
                // A String, add it
                lines.add(line);
                lastWasStr = true;
            }
        }

        return lines.toArray(new String[0]);
    }

    /**
     * Combine a number of lines into one large String, seperated from each
     *     other by '\n's.
     *
     * @param s A collection of lines to combine.
     * @return A String which can be broken back apart by {@link #getLines(String)}.
     */
    public static String combineLines(String[] s) {
        return combineStrings(s, "\n");
    }

    /**
     * Combine a number of lines into one large String, seperated from each
     *     other by the line endings for the current OS.
     *
     * @param s A collection of lines to combine.
     * @return A String which can be broken back apart by {@link #getLines(String)}.
     */
    public static String combineLinesNatively(String[] s) {
        return combineStrings(s, System.getProperty("line.separator"));
    }

    /**
     * Combine a number of strings into one large String, seperated from
     *     each other by a specified separator.
     *
     * @param s A collection of strings to combine.
     * @param sep The separator string.
     * @return A new String composed of the original strings separated by the
     *     separator.
     */
    public static String combineStrings(String[] s, String sep) {
        StringBuilder builder = new StringBuilder();

        // The separator follows every element, including the last: {"a", "b"} with "\n" gives
        // "a\nb\n". getLines ignores that final "\n", so lines round-trip. An empty array gives
        // "".
        for (int i = 0; i < s.length; i++) {
            builder.append(s[i]);

            // Always add the separator
            builder.append(sep);
        }

        return builder.toString();
    }

    /**
     * Get an MD5 digester.
     *
     * @return An MD5 digester.
     *
     * @see java.security.MessageDigest
     */
    public static MessageDigest getMD5Digester() {
        try {
            // getInstance returns a new digester on each call, so it is not shared between
            // callers. Missing algorithms are wrapped in an unchecked exception.
            return MessageDigest.getInstance("MD5");
        }
        catch (NoSuchAlgorithmException nsae) {
            throw new RuntimeException(nsae);
        }
    }

    /**
     * Calculate the MD5 checksum of an array of bytes.
     *
     * @param data The data to calculate the checksum of.
     * @return The checksum as a hex string, always 32 characters (16 bytes).
     */
    public static String md5sum(byte[] data) {
        return Conversion.bytesToHex(Utils.getMD5Digester().digest(data));
    }

    /**
     * Get a SHA1 digester.
     *
     * @return An SHA1 digester.
     */
    public static MessageDigest getSHA1Digester() {
        try {
            return MessageDigest.getInstance("SHA1");
        }
        catch (NoSuchAlgorithmException nsae) {
            throw new RuntimeException(nsae);
        }
    }

    /**
     * Calculate the SHA1 checksum of an array of bytes.
     *
     * @param data The data to calculate the checksum of.
     * @return The checksum as a hex string, always 40 characters (20 bytes).
     */
    public static String sha1sum(byte[] data) {
        return Conversion.bytesToHex(Utils.getSHA1Digester().digest(data));
    }

    /**
     * Get a single MessageDigest object for calculating SHA-256 hashes.
     *
     * @return An SHA-256 digester.
     */
    public static MessageDigest getSHA256Digester() {
        try {
            return MessageDigest.getInstance("SHA-256");
        }
        catch (NoSuchAlgorithmException nsae) {
            throw new RuntimeException(nsae);
        }
    }

    /**
     * Calculate the SHA-256 checksum of an array of bytes.
     *
     * @param data The data to calculate the checksum of.
     * @return The checksum as a hex string, always 64 characters (32 bytes).
     */
    public static String sha256sum(byte[] data) {
        return Conversion.bytesToHex(Utils.getSHA256Digester().digest(data));
    }

    /**
     * Calculate the CRC-32 of some data.
     *
     * @param data The data to checksum.
     * @param offset The offset to begin at.
     * @param len The number of bytes to checksum, starting at the given
     *     offset.
     * @return The resulting CRC-32.
     */
    public static int crc32(byte[] data, int offset, int len) {
        CRC32 crc = new CRC32();
        crc.update(data, offset, len);

        // getValue holds an unsigned 32-bit value. The cast keeps the bits, so a CRC of 0xFFFFFFFF
        // returns -1.
        return (int)(crc.getValue() & 0xFFFFFFFFL);
    }

    /**
     * Parse an integer, understanding ints that start with 0x (hex) and
     *     those that start with 0 (octal).
     *
     * @param s The String to parse.
     * @return The long value of s.
     *
     * @see java.lang.Long#parseLong(String)
     * @see java.lang.Long#parseLong(String, int)
     */
    public static long parseLong(String s) {
        // Support hex and octal
        if (s.startsWith("0x") || s.startsWith("0X")) {
            // For example, "0x1F" parses as 31. A sign before the prefix, as in "-0x1F", does not
            // start with "0", so it falls to the decimal branch and throws NumberFormatException.
            return Long.parseLong(s.substring(2), 16);
        }
        else if (s.startsWith("0")) {
            // Any other leading 0 means octal: "010" is 8, "0" is 0, and "08" throws
            // NumberFormatException.
            return Long.parseLong(s, 8);
        }
        else return Long.parseLong(s, 10);
    }

    /**
     * Parse an integer, understanding ints that start with 0x (hex) and
     *     those that start with 0 (octal).
     *
     * @param s The String to parse.
     * @return The integer value of s.
     *
     * @see java.lang.Integer#parseInt(String)
     * @see java.lang.Integer#parseInt(String, int)
     */
    public static int parseInt(String s) {
        // Support hex and octal
        if (s.startsWith("0x") || s.startsWith("0X")) {
            // The prefix rules match parseLong: "0x1F" is 31 and "010" is 8.
            return Integer.parseInt(s.substring(2), 16);
        }
        else if (s.startsWith("0")) {
            return Integer.parseInt(s, 8);
        }
        else return Integer.parseInt(s, 10);
    }

    /**
     * Correct a path to match the OS it is running on. On Windows, a path
     *     like "/c/foo/bar.txt" becomes "c:\foo\bar.txt"; elsewhere, a path
     *     like "c:\foo\bar.txt" becomes "/c/foo/bar.txt". Other paths are
     *     returned unchanged.
     *
     * @param path The path to convert.
     * @return A converted path.
     */
    public static String correctPathToOS(String path)
    {
        if (osIsWindows()) {
            // Convert the simple way: "/c/foo/bar.txt" ->
            // "c:\foo\bar.txt"
            if (path.matches("^/[a-zA-Z]/.*")) {
                StringBuilder newPath = new StringBuilder();

                // The drive letter is expected at index 1 and a separator at index 2, and copying
                // resumes at index 3. So "/c/foo/bar.txt" becomes "c:\foo\bar.txt".
                newPath.append(path.charAt(1));
                newPath.append(":\\");

                for (int i = 3; i < path.length(); i++) {
                    char c = path.charAt(i);

                    if (c == '/') {
                        newPath.append("\\");
                    }
                    else {
                        newPath.append(c);
                    }
                }

                path = newPath.toString();
            }
        }
        else {
            // Convert from Windows to UNIX: "c:\foo\bar.txt" ->
            // "/c/foo/bar.txt"
            if (path.matches("^[a-zA-Z]:\\\\.*")) {
                StringBuilder newPath = new StringBuilder();

                newPath.append("/");
                // The drive letter is lowercased, so "C:\foo\bar.txt" becomes "/c/foo/bar.txt".
                newPath.append(Character.toLowerCase(path.charAt(0)));
                newPath.append("/");

                for (int i = 3; i < path.length(); i++) {
                    char c = path.charAt(i);

                    if (c == '\\') {
                        newPath.append("/");
                    }
                    else {
                        newPath.append(c);
                    }
                }

                path = newPath.toString();
            }
        }

        return path;
    }

    /**
     * Examine the first kilobyte of a byte array and determine whether
     *     the data is binary (contains 0 bytes) or is textual data only.
     *
     * @param data The data to check.
     * @return Whether the data contains binary data.
     */
    public static boolean isBinaryData(byte[] data) {
        // Only the first 1024 bytes (1 << 10) are checked, so a zero byte beyond that is not seen.
        for (int i = 0; i < (1 << 10) && i < data.length; i++) {
            if (data[i] == 0) {
                return true;
            }
        }

        return false;
    }

    /**
     * Convert a tag into XML and return an InputStream to read it.
     *
     * @param tag The root tag to convert.
     * @param ueh The error handler for the spawned thread. May be null.
     * @return An InputStream to read the resulting XML.
     * @throws IOException If an I/O error occurs while setting up the pipe.
     */
    public static InputStream createXMLInputStream(final Tag tag, Thread.UncaughtExceptionHandler ueh)
        throws IOException
    {
        final PipedOutputStream pos = new PipedOutputStream();
        PipedInputStream in = new PipedInputStream(pos);

        Runnable run = new Runnable() {
            @Override
            public void run() {
                try {
                    xmlParser.writeXMLStream(tag, pos);
                }
                catch (IOException ioe) {
                    try {
                        // Closing the writing end on failure lets the reader stop waiting for more
                        // data.
                        pos.close();
                    }
                    catch (IOException e) { /* Ignore this one, we're already going down in
                                               flames */ }

                    // The failure goes to the thread's handler, which is ueh if one was given,
                    // otherwise the thread group's default handling.
                    Thread.currentThread().getUncaughtExceptionHandler().uncaughtException(
                        Thread.currentThread(), ioe);
                }
            }
        };

        // The writer runs on its own thread because a piped stream pair used from a single thread
        // blocks once the pipe buffer fills.
        Thread t = new Thread(run);
        if (ueh != null) t.setUncaughtExceptionHandler(ueh);
        t.start();

        return in;
    }

    /**
     * Parse a string as XML.
     *
     * @param str The string to convert to XML.
     * @param strict Whether to use strict XML formatting.
     * @return The parsed XML.
     */
    public static Tag parseXML(String str, boolean strict)
        throws IOException
    {
        return xmlParser.parseXML(new ByteArrayInputStream(str.getBytes()), false, strict);
    }

    /**
     * Format the elements of a collection into a delimited string, with
     *     the specified separator.
     *
     * @param items The collection of items to format.
     * @param separator The string to put between each item.
     * @return A new string composed of all the items and separators.
     */
    public static String makeString(Collection<String> items, String separator) {
        StringBuilder s = new StringBuilder();

        // The collection's lock is held while iterating. This keeps out writers that lock the same
        // object, as synchronized wrappers do.
        synchronized (items) {
            for (String item : items) {
                // Add a seperator, IFF necissary
                if (s.length() > 0) {
                    s.append(separator);
                }

                s.append(item);
            }
        }

        return s.toString();
    }

    /**
     * Create a string composed of a character repeated a set number of
     *     times.
     *
     * @param ch The character to repeat.
     * @param count The number of times to repeat it.
     * @return A new string with the character repeated.
     */
    public static String multiplyChar(char ch, int count) {
        // A count of 0 gives "", and a negative count throws NegativeArraySizeException.
        char[] chs = new char[count];
        Arrays.fill(chs, ch);
        return new String(chs);
    }

    /**
     * Split a string on a delimiter. Text may be quoted with ', " or `
     *     to prevent items from being interpreted as field delimiters.
     *
     * @param line The line to split into fields.
     * @param fieldDelim The delimiter that separates fields.
     * @param trim Whether to trim whitespace from the elements.
     * @return The split line, with field delimiters removed.
     */
    public static String[] tokenize(String line, String fieldDelim, boolean trim) {
        // A null line gives null, and an empty line gives no fields rather than one empty field.
        if (line == null) {
            return null;
        }
        else if (line.length() == 0) {
            return new String[0];
        }

        List<String> fields = new LinkedList<String>();
        // quote holds the open quote character, or 0 outside quotes. Quote characters are dropped
        // from the output. Inside quotes, the delimiter and the other two quote characters are
        // literal: "a,'b,c',d" split on "," gives ["a", "b,c", "d"], and x'y'z gives xyz.
        char quote = 0;
        StringBuilder field = new StringBuilder();
        char[] lineChrs = line.toCharArray();

        for (int i = 0; i < lineChrs.length; i++) {
            char c = lineChrs[i];

            if (quote == 0) {
                // Not currently quoted, accept a quote character, a field delimiter, or
                //     anything else (except field delim)

                switch (c) {
                case '\'':
                case '"':
                case '`':
                    // Update the quote character so we know.
                    quote = c;
                    break;

                default:
                    // The delimiter may be several characters long. It is matched against the
                    // original line starting at position i.
                    if (line.startsWith(fieldDelim, i)) {
                        i += fieldDelim.length() - 1; // Skip the rest of the delim
                        if (trim) {
                            fields.add(field.toString().trim());
                        }
                        else {
                            fields.add(field.toString());
                        }
                        field.setLength(0);
                    }
                    else {
                        // Regular character, continue to accumulate
                        field.append(c);
                    }
                }
            }
            else {
                // Currently quoted

                if (c == quote) {
                    // Trying to close the quote
                    quote = 0;
                }
                else {
                    // Regular character, continue to accumulate
                    field.append(c);
                }
            }
        }

        // An unterminated quote throws instead of returning partial fields.
        if (quote != 0) {
            throw new IllegalStateException(
                                            "Unclosed quote: " + quote);
        }

        // Add the final field (after the final delimiter)
        if (trim) {
            // The last field is always added, so "a," gives ["a", ""], and a line with no
            // delimiter gives one field.
            fields.add(field.toString().trim());
        }
        else {
            fields.add(field.toString());
        }

        return fields.toArray(new String[fields.size()]);
    }

    /**
     * Sort a collection of strings. Sorts elements by Unicode values.
     *
     * @param toSort The collection of strings to sort.
     * @return A sorted list containing the elements of the original
     *     collection.
     */
    public static List<String> sortStrings(Collection<String> toSort) {
        String[] names;
        // The collection is copied under its lock and the copy is sorted outside it. Arrays.sort
        // orders by UTF-16 code units and throws NullPointerException on a null element.
        synchronized (toSort) {
            names = toSort.toArray(new String[toSort.size()]);
        }
        Arrays.sort(names);
        return makeLinkedList(names);
    }

    /**
     * Parse a date/time value in the standard format (yyyy-MM-dd HH:mm:ss)
     * as a Date object.
     *
     * @param dateTimeStr The date/time value in string form.
     * @return The parsed value.
     *
     * @throws ParseException If the string cannot be parsed.
     */
    public static Date parseStandardDateTime(String dateTimeStr)
        throws ParseException
    {
        // A new SimpleDateFormat is made on each call because instances are not thread-safe.
        // Parsing uses the JVM default time zone.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(dateTimeStr);
    }

    /**
     * Parse a date/time value in a timezone-enabled format
     * (yyyy-MM-dd HH:mm:ss z) as a Date object.
     *
     * @param dateTimeTZStr The date/time value in string form.
     * @return The parsed value.
     *
     * @throws ParseException If the string cannot be parsed.
     */
    public static Date parseTZDateTime(String dateTimeTZStr)
        throws ParseException
    {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z").parse(dateTimeTZStr);
    }

    /**
     * Format a date value in the standard format (yyyy-MM-dd HH:mm:ss) as
     * a String.
     *
     * @param date The date value to format.
     * @param utc Whether to append the time zone.
     * @return A formatted stringified date.
     */
    public static String formatStandardDateTime(Date date, boolean utc) {
        if (date == null) return "";

        SimpleDateFormat sdf;

        // utc only adds the zone name. The time itself is still formatted in the JVM default zone.
        if (utc) {
            sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z");
        }
        else {
            sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        }

        return sdf.format(date);
    }

    /**
     * Parse a date in the standard format (yyyy-MM-dd) as a Date object.
     *
     * @param dateStr The date in string form.
     * @return The parsed value.
     *
     * @throws ParseException If the string cannot be parsed.
     */
    public static Date parseStandardDate(String dateStr)
        throws ParseException
    {
        return new SimpleDateFormat("yyyy-MM-dd").parse(dateStr);
    }

    /**
     * Format a date value in the standard format (yyyy-MM-dd) as a String.
     *
     * @param date The date value to format.
     * @return A formatted stringified date.
     */
    public static String formatStandardDate(Date date) {
        if (date == null) return "";

        return new SimpleDateFormat("yyyy-MM-dd").format(date);
    }

    /**
     * Parse a time in the standard format (HH:mm:ss) as a Date object.
     *
     * @param timeStr The time in string form.
     * @return The parsed value.
     *
     * @throws ParseException If the string cannot be parsed.
     */
    public static Date parseStandardTime(String timeStr)
        throws ParseException
    {
        return new SimpleDateFormat("HH:mm:ss").parse(timeStr);
    }

    /**
     * Format a time in the standard format (HH:mm:ss) as a String.
     *
     * @param time The time to format.
     * @return A formatted stringified time.
     */
    public static String formatStandardTime(Date time) {
        if (time == null) return "";

        return new SimpleDateFormat("HH:mm:ss").format(time);
    }

    /**
     * Return the name of the first existing file from a list of
     * names.
     *
     * @param names The names to check.
     * @return The first name that exists, or null if no names match.
     */
    public static String getFirstExistingFile(String... names) {
        for (String name : names) {
            try {
                if (new File(name).isFile()) {
                    return name;
                }
            }
            catch (Exception e) { /* Ignore */ }
        }

        // No matches
        return null;
    }

    /**
     * Format a time duration as Date object as a human-readable string
     * (e.g. 3 days 7 hours 43 minutes 17 seconds).
     *
     * @param time The time value to format.
     * @return A formatted string.
     */
    public static String formatTimeDurationLong(Date time) {
        if (time == null) return "";

        // The Date is read as a duration in milliseconds since the epoch. Anything under a whole
        // second is dropped.
        long secTime = time.getTime() / 1000;

        long minutes = secTime / 60;
        long hours = minutes / 60;
        long days = hours / 24;

        // For example, 286997 s splits into 3 days, 7 hours, 43 minutes and 17 seconds.
        long seconds = secTime - (minutes * 60);
        minutes = minutes - (hours * 60);
        hours = hours - (days * 24);

        StringBuilder result = new StringBuilder();

        if (days > 0) {
            result.append(String.format("%d day", days));
            if (days != 1) {
                result.append("s");
            }
            result.append(" ");
        }

        // Once a larger unit is printed, every smaller unit is printed too, even at zero: 3600000
        // ms gives "1 hour 0 minutes 0 seconds". A duration under one second, or a negative one,
        // gives "".
        if (hours > 0 || days > 0) {
            result.append(String.format("%d hour", hours));
            if (hours != 1) {
                result.append("s");
            }
            result.append(" ");
        }

        if (minutes > 0 || hours > 0 || days > 0) {
            result.append(String.format("%d minute", minutes));
            if (minutes != 1) {
                result.append("s");
            }
            result.append(" ");
        }

        if (seconds > 0 || minutes > 0 || hours > 0 || days > 0) {
            result.append(String.format("%d second", seconds));
            if (seconds != 1) {
                result.append("s");
            }
        }

        return result.toString();
    }

    /**
     * Format a time duration as Date object as a terse string
     * (e.g. 66:07:43).
     *
     * @param time The time value to format.
     * @return A formatted string.
     */
    public static String formatTimeDurationShort(Date time) {
        if (time == null) return "";

        long secTime = time.getTime() / 1000;

        long minutes = secTime / 60;
        long hours = minutes / 60;

        long seconds = secTime - (minutes * 60);
        minutes = minutes - (hours * 60);

        // Hours are not wrapped into days, so 238063 s gives 66:07:43.
        return String.format("%02d:%02d:%02d", hours, minutes, seconds);
    }

    /**
     * Try to find a resource in a number of class loaders. Order of
     *     precedence: (1) provided ClassLoader; (2) current thread's
     *     context ClassLoader; (3) the Runtime class's ClassLoader; (4) System
     *     ClassLoader.
     *
     * @param resource The resource to search for.
     * @param loader A ClassLoader to search first; may be null.
     * @return The resource URL, or <code>null</code> if it wasn't found.
     */
    public static URL findResource(String resource, ClassLoader loader)
    {
        // Runtime is a core class, so its loader is normally null. Null loaders, including a null
        // argument, are skipped.
        ClassLoader[] loaders = new ClassLoader[] {
            loader,
            Thread.currentThread().getContextClassLoader(),
            Runtime.getRuntime().getClass().getClassLoader(),
            ClassLoader.getSystemClassLoader()
        };

        for (ClassLoader ldr : loaders) {
            if (ldr != null) {
                URL uri = ldr.getResource(resource);
                if (uri != null) return uri;
            }
        }

        // No matches
        return null;
    }

    /**
     * Return a slice of a collection as a new collection. The new
     *     collection will be an instance of {@link ArrayList}.
     *
     * @param <E> The type of collection.
     * @param collection The collection to slice.
     * @param startIndex The start position of the slice, 0-based.
     * @param length The length of the slice. If this is past the end of
     *     the collection, the rest of the collection will be returned.
     * @return A new collection.
     */
    public static <E> List<E> slice(Collection<E> collection,
        int startIndex, int length)
    {
        // A negative length makes this ArrayList constructor throw IllegalArgumentException.
        List<E> slice = new ArrayList<E>(length);

        Iterator<E> it = collection.iterator();

        // The loop stops at index startIndex + length - 1 and skips elements before startIndex. So
        // slice([a,b,c,d], 1, 2) gives [b, c], and slice([a,b,c,d], 3, 10) gives [d].
        for (int i = 0; it.hasNext() && i < startIndex + length; i++) {
            E next = it.next();
            if (startIndex <= i) slice.add(next);
        }

        return slice;
    }

    /**
     * Get the name of the class that called this method. This is very
     * useful in order to initialize a class's {@link Logger}.
     *
     * @return The name of the class that called this method.
     */
    public static String thisClassName() {
        Throwable t = new Throwable();
        t.fillInStackTrace();
        StackTraceElement[] tr = t.getStackTrace();

        try {
            // tr[0] is this method and tr[1] is its caller. This is how the logger field above
            // gets this class's name. The catch covers a VM that leaves frames out of the trace.
            return tr[1].getClassName();
        }
        catch (ArrayIndexOutOfBoundsException aioobe) {
            // *shouldn't* happen
            return Object.class.getName();
        }
    }

    /**
     * Read the entire contents of a file into a byte array. Limits files
     *     to 2GB.
     *
     * @param file The file to read the contents of.
     * @return The contents of the file.
     * @throws IOException If the file is too large, or an I/O error occurs.
     */
    public static byte[] readFile(File file)
        throws IOException
    {
        // The array is sized from length() up front, and a Java array cannot hold more than
        // Integer.MAX_VALUE bytes.
        if (file.length() > Integer.MAX_VALUE) {
            throw new IOException("File is too large");
        }

        byte[] data = new byte[(int)file.length()];

        InputStream in = new FileInputStream(file);

        try {
            int rCount, offset = 0;
            // read may return fewer bytes than asked, so the loop runs until the array is full. A
            // file that shrinks after the length check throws, and bytes added after the check are
            // not read.
            while (offset < data.length) {
                rCount = in.read(data, offset, data.length - offset);
                if (rCount == -1) {
                    throw new IOException("Unexpected end of file");
                }

                offset += rCount;
            }
        }
        finally {
            in.close();
        }

        return data;
    }
}
