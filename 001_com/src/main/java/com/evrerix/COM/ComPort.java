package com.evrerix.COM;

import com.evrerix.util.Utils;

import java.io.IOException;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

/**
 * A native implementation of a COM port.
 *
 * Note that to use the DLL outside of its JAR file, you will need to set the
 * library path. This can be done as follows:
 * <ul>
 * <li>Print out the value of System.getProperty("java.library.path"); and add
 * that to your PATH.
 * <li>Compile a new comport.dll containing only the methods, and include that
 * compiled DLL in your class path.
 * </ul>
 * 
 */
public class ComPort {
    private static final Logger logger = Logger.getLogger(Utils.thisClassName());

    static {
        // If the native library cannot be found, loading this class fails with
        // UnsatisfiedLinkError, and both stream classes fail with it.
        System.loadLibrary("comport");
    }

    /**
     * Do not use parity
     */
    public static final int PARITY_NONE = 0;
    /**
     * Use odd parity
     */
    public static final int PARITY_ODD = 1;
    /**
     * Use even parity
     */
    public static final int PARITY_EVEN = 2;
    /**
     * Set the parity bit to 1 always
     */
    public static final int PARITY_MARK = 3;
    /**
     * Set the parity bit to 0 always
     */
    public static final int PARITY_SPACE = 4;

    /**
     * Use 1 stop bit
     */
    public static final int STOPBITS_1 = 0;
    /**
     * Use 1.5 stop bits
     */
    public static final int STOPBITS_1POINT5 = 1;
    /**
     * Use 2 stop bits
     */
    public static final int STOPBITS_2 = 2;

    // Contains mappings of port names to the handles and reference counts
    // returned by Windows
    private static Hashtable<String, int[]> openPorts;

    // Contains mappings of port names to the current debug data line for that
    // port
    private static Hashtable<String, StringBuilder> debugLine;

    static {
        // Each entry is {handle, reference count}, and handle 0 means closed. Entries are never
        // removed, so a closed port keeps an entry of {0, 0} and is reopened in place. Keys are
        // the exact port strings, so two spellings of one device count as separate ports.
        openPorts = new Hashtable<String, int[]>();
        // Keys are 'r' or 'w' plus the port name. Each holds the partial debug line for that
        // direction.
        debugLine = new Hashtable<String, StringBuilder>();
    }

    private static native int openCom(String port, int baud, int databits,
            int parity, int stopbits) throws IOException;

    private static native void closeCom(int handle, String port)
            throws IOException;

    private static native int readCom(int handle) throws IOException;

    private static native int readMultiCom(int handle, byte[] buf)
            throws IOException;

    private static native void writeCom(int handle, byte b) throws IOException;

    private static native int writeMultiCom(int handle, byte[] b)
            throws IOException;

    private static native void flushCom(int handle) throws IOException;

    private static native String[] enumSerialPorts() throws IOException;

    /**
     * Open the given port with the given parameters.
     *
     * @param port The port (device filename) to open.
     * @param baud The baud rate to open the port at.
     * @param databits The number of databits to use - '(int)5' to '(int)8'.
     * @param parity The parity to check (PARITY_NONE, PARITY_ODD, PARITY_EVEN,
     *            PARITY_MARK, PARITY_SPACE).
     * @param stopbits The number of stop bits to use (STOPBITS_1,
     *            STOPBITS_1POINT5, STOPBITS_2).
     *
     * @throws IOException If anything goes wrong.
     */
    public static synchronized void openComPort(final String port,
            final int baud, final int databits, final int parity,
            final int stopbits) throws IOException {
        // All public methods synchronize on the class, so one lock covers every port. A native
        // call that blocks holds up all ports.
        int[] info = openPorts.get(port);

        if (info == null) {
            logger.debug("Opening fresh COM port " + port);

            info = new int[2];
            info[0] = 0;
            info[1] = 0;
            openPorts.put(port, info);
        }

        // If the port is already open, the new settings are ignored and only the reference count
        // rises.
        if (info[0] == 0) {
            info[0] = openCom(port, baud, databits, parity, stopbits);
        }

        // A zero handle from openCom counts as failure. The count is left unchanged, so a later
        // call retries the native open.
        if (info[0] == 0) {
            throw new IOException("Unable to open COM port \"" + port + "\"");
        }
        else {
            info[1]++;
        }
    }

    /**
     * Parse a settings string, and pass its values to openComPort.
     *
     * @see #openComPort(String, int, int, int, int)
     */
    public static synchronized void openComPort(final String port,
            final String parms) throws IOException {
        // The expected form is baud-databits-parity-stopbits. For example, "9600-8-N-1" gives baud
        // 9600, 8 data bits, PARITY_NONE and STOPBITS_1. Tokens after the fourth are ignored.
        final StringTokenizer st = new StringTokenizer(parms, "-");

        try {
            final int baud = Integer.parseInt(st.nextToken());
            final int dbits = Integer.parseInt(st.nextToken());

            int parity;
            // Only the first character counts and the match is case-sensitive, so "None" reads as
            // N but "n" is rejected.
            final char _parity = st.nextToken().charAt(0);
            switch (_parity) {
            case 'N':
                parity = ComPort.PARITY_NONE;
                break;

            case 'O':
                parity = ComPort.PARITY_ODD;
                break;

            case 'E':
                parity = ComPort.PARITY_EVEN;
                break;

            case 'M':
                parity = ComPort.PARITY_MARK;
                break;

            case 'S':
                parity = ComPort.PARITY_SPACE;
                break;

            default:
                throw new IOException("Unrecognized parity: " + _parity);
            }

            int sbits;
            final String _sbits = st.nextToken();
            if (_sbits.equals("1")) {
                sbits = ComPort.STOPBITS_1;
            }
            else if (_sbits.equals("1.5")) {
                sbits = ComPort.STOPBITS_1POINT5;
            }
            else if (_sbits.equals("2")) {
                sbits = ComPort.STOPBITS_2;
            }
            else {
                throw new IOException("Unrecognized stop bits: " + _sbits);
            }

            ComPort.openComPort(port, baud, dbits, parity, sbits);
        }
        catch (final NumberFormatException nfe) {
            // Both bad numbers and missing tokens are rethrown as IOException, so callers handle a
            // single type.
            logger.error("Comm params include a non-number: " + parms, nfe);
            throw new IOException(
                    "Communications parameters contain an invalid value: "
                            + parms, nfe);
        }
        catch (final NoSuchElementException nsee) {
            logger.error("Comm params missing a value: " + parms, nsee);
            throw new IOException(
                    "Communications parameters missing a value: " + parms, nsee);
        }
    }

    /**
     * Open an existing comport at the current settings; that is, get a lock on
     * the port and increment the reference count.
     *
     * @param port The port to open.
     *
     * @throws IOException If the port is not currently open.
     */
    public static synchronized void openComPort(final String port)
            throws IOException {
        // Never calls the native open. It fails when the handle is 0, even if an old entry
        // remains.
        final int[] info = openPorts.get(port);
        if ((info == null) || (info[0] == 0)) {
            throw new IOException(
                    "Cannot attach to COM port \"" + port + "\" as it is not open.");
        }
        else {
            logger.debug("Re-opening COM port " + port);
            info[1]++;
        }
    }

    /**
     * Close an open comport, decrementing the reference count and closing the
     * port at the Windows level if it reaches zero.
     *
     * @param port The port to close.
     *
     * @throws IOException if the port is not open.
     */
    public static synchronized void closeComPort(final String port)
            throws IOException {
        final int[] info = openPorts.get(port);

        if ((info == null) || (info[0] == 0)) {
            throw new IOException("Cannot close COM port \"" + port
                    + "\" as it is not open");
        }
        else {
            logger.debug("Closing COM port " + port + "");

            info[1]--;
            // At zero the native handle is released and the entry is reset to {0, 0}, so the next
            // openComPort opens the port afresh.
            if (info[1] <= 0) {
                ComPort.closeCom(info[0], port);
                info[1] = 0;
                info[0] = 0;
            }
        }
    }

    /**
     * Read the next byte of data from the specified port.
     *
     * @param port The port to read from.
     *
     * @return Next byte of data, or -1 if no data is available.
     *
     * @throws IOException If anything goes wrong.
     */
    public static synchronized int readComPort(final String port)
            throws IOException {
        final int[] info = openPorts.get(port);

        if ((info == null) || (info[0] == 0)) {
            throw new IOException("Unable to read from COM port \"" + port
                    + "\" as it is not open");
        }

        final int res = ComPort.readCom(info[0]);

        // Only bytes actually received are logged; the -1 "no data" result is skipped.
        if (logger.isDebugEnabled() && (res != -1)) {
            ComPort.appendDebugData(port, new byte[] { (byte) (res & 255) }, 0,
                    1, true);
        }

        return res;
    }

    /**
     * Read as many bytes as are available up to the length of <em>buf</em>.
     *
     * @param port The port to read from.
     * @param buf The buffer to write into.
     *
     * @return The number of bytes actually read into <em>buf</em>.
     *
     * @throws IOException If anything goes wrong.
     */
    public static synchronized int readComPort(final String port,
            final byte[] buf) throws IOException {
        final int[] info = openPorts.get(port);

        if ((info == null) || (info[0] == 0)) {
            throw new IOException("Unable to read from COM port \"" + port
                    + "\" as it is not open");
        }

        // Read using the buffer
        final int len = ComPort.readMultiCom(info[0], buf);

        if (logger.isDebugEnabled()) {
            ComPort.appendDebugData(port, buf, 0, len, true);
        }

        return len;
    }

    /**
     * Write a single byte of data to a port.
     *
     * @param port The port to write to.
     * @param b Byte of data to write.
     *
     * @throws IOException If anything goes wrong.
     */
    public static synchronized void writeComPort(final String port, final int b)
            throws IOException {
        final int[] info = openPorts.get(port);

        if ((info == null) || (info[0] == 0)) {
            throw new IOException("Unable to write to COM port \"" + port
                    + "\" as it is not open");
        }

        ComPort.writeCom(info[0], (byte) (b & 255));

        if (logger.isDebugEnabled()) {
            ComPort.appendDebugData(port, new byte[] { (byte) (b & 255) }, 0,
                    1, false);
        }
    }

    /**
     * Write as many bytes as possible from <em>buf</em> to the given port. If
     * the buffer is larger than the write limit, it may take several calls to
     * write it to a port completely.
     *
     * @param port The port to write.
     * @param buf The buffer to write.
     *
     * @throws IOException If anything goes wrong.
     */
    public static synchronized void writeComPort(final String port,
            final byte[] buf) throws IOException {
        final int[] info = openPorts.get(port);

        if ((info == null) || (info[0] == 0)) {
            throw new IOException("Unable to write to COM port \"" + port
                    + "\" as it is not open");
        }

        // Loops until the whole buffer is accepted, or throws if a call accepts no bytes, passing
        // the unsent tail each time. For example, with 10 bytes and 6 accepted, the next call gets
        // a 4-byte copy. An empty buffer makes no native call, and logging happens only after
        // everything is sent.
        int offset = 0;
        while (offset < buf.length) {
            byte[] b = buf;

            // If the buffer has been partially written, create a new buffer
            // with the needed chunk
            if (offset > 0) {
                b = new byte[buf.length - offset];
                System.arraycopy(buf, offset, b, 0, b.length);
            }

            final int numWritten = ComPort.writeMultiCom(info[0], b);

            if (numWritten <= 0) {
                throw new IOException("Unable to write to COM port \"" + port
                        + "\": no bytes were accepted");
            }

            offset += numWritten;
        }

        if (logger.isDebugEnabled()) {
            ComPort.appendDebugData(port, buf, 0, buf.length, false);
        }
    }

    /**
     * Flush both transmission and receiving buffers - all unsent data is
     * dropped, all unread data is lost.
     *
     * @param port The port to flush.
     *
     * @throws IOException If anything goes wrong.
     */
    public static synchronized void flushComPort(final String port)
            throws IOException {
        final int[] info = openPorts.get(port);

        if ((info == null) || (info[0] == 0)) {
            throw new IOException("Unable to flush COM port \"" + port
                    + "\" as it is not open");
        }

        ComPort.flushCom(info[0]);
    }

    /**
     * Retrieve a list of installed serial ports.
     *
     * @return An array of serial ports on the current system.
     *
     * @throws IOException If anything goes wrong.
     */
    public static synchronized String[] getSerialPorts() throws IOException {
        final String[] devs = enumSerialPorts();

        // A null from the native side becomes an IOException, so callers never receive null.
        if (devs == null) {
            throw new IOException("Unable to enumerate serial ports");
        }

        return devs;
    }

    /**
     * Add a byte or multiple bytes to a debug message.
     *
     * @param port The port to log, along with the direction.
     * @param data The data to add.
     * @param offset The offset within the data to start at.
     * @param length The number of bytes in the array to add.
     * @param read Whether the data is being read in, true, or written out,
     *            false.
     */
    private static void appendDebugData(final String port, final byte[] data,
            final int offset, final int length, final boolean read) {
        // The prefix keeps read and write traffic on separate lines for the same port.
        final String key = (read ? 'r' : 'w') + port;

        // Find or create a string buffer for this port
        StringBuilder sb = debugLine.get(key);
        if (sb == null) {
            sb = new StringBuilder();
            debugLine.put(key, sb);
        }

        // Add the given bytes to the line
        for (int i = 0; i < length; i++) {
            final byte b = data[offset + i];

            // Add a translation of non-printing characters
            switch (b) {
            // Escaped characters break out before the length check, so they never end a line
            // themselves; the next other byte does.
            case '\r':
                sb.append("\\r");
                break;
            case '\t':
                sb.append("\\t");
                break;
            case '\0':
                sb.append("\\0");
                break;
            default:
                // Bytes are signed, so 0x80 to 0xFF are negative here and print as '.'; for
                // example 0xC8 is -56.
                if (b >= 32) {
                    sb.append((char) b);
                }
                else if (b != '\n') {
                    // Append "." instead of printing control characters
                    sb.append('.');
                }

                // Display the string if we're out of space or have found a
                // newline
                if ((b == '\n') || (sb.length() >= 80)) {
                    // A line is logged at a newline, which is not shown itself, or once 80
                    // characters build up. Anything left stays buffered until a later byte on the
                    // same key ends the line.
                    logger.debug(String.format("%s %s: [%s]", port,
                            (read ? "read" : "write"), sb.toString()));

                    // Clear the existing buffer and start on a fresh line
                    sb.setLength(0);
                }
                break;
            }
        }
    }
}
