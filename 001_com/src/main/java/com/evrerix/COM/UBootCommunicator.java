package com.evrerix.COM;

import com.evrerix.GUI.ProgressListener;
import com.evrerix.server.tftp.TFTP;
import com.evrerix.util.Conversion;
import com.evrerix.util.InterruptedOperationException;
import com.evrerix.util.Utils;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeoutException;

import org.apache.log4j.Logger;

/**
 * Talks to a U-Boot console over one serial port. Commands go out as text lines, and replies are
 * read up to the "=>" prompt. The port is opened only by the catcher thread, and close() must stop
 * both helper threads before closing it.
 */
public class UBootCommunicator {
    static final Logger logger = Logger.getLogger(Utils.thisClassName());

    /**
     * Time in ms to collect output after each "delayabit" probe.
     */
    private static final long UBOOT_DELAY = 100L;

    String comPath;
    int baud;
    int bitsPerByte;
    int parity;
    int stopBits;

    private UBootCatcher catcher = null;
    private UBootKeepAlive keepAlive = null;

    /**
     * Time of the last successful exchange with U-Boot, read by the keep-alive thread.
     */
    long lastCommandTime;
    /**
     * Staging area in target RAM for tftp and mw.b. It is changed only through setRamAddress.
     */
    private long ramAddr = 0x20100000L;
    boolean open = false;

    public UBootCommunicator(String comPath, int baud, int bitsPerByte,
        int parity, int stopBits) {

        this.comPath = comPath;
        this.baud = baud;
        this.bitsPerByte = bitsPerByte;
        this.parity = parity;
        this.stopBits = stopBits;
    }

    protected void finalize() {
        close();
    }

    /**
     * The helper threads are stopped first because both use the port. open is cleared in finally,
     * so the communicator reads as closed even if closing the port fails.
     */
    public void close() {
        // Make sure any running catcher thread dies
        stopCatch();

        // And similar for keep-alive
        stopKeepAlive();

        if (open) {
            try {
                ComPort.closeComPort(comPath);
            }
            catch (IOException ioe) {
                logger.debug("IOException while closing the serial port", ioe);
            }
            finally {
                open = false;
            }
        }
    }

    public boolean isClosed() {
        return !open;
    }

    public void startKeepAlive() {
        // Only one keep-alive thread runs at a time.
        stopKeepAlive();

        keepAlive = new UBootKeepAlive();
    }

    public void stopKeepAlive() {
        if (keepAlive != null) {
            keepAlive.running = false;
            try {
                // Blocks until the thread ends, which may mean waiting through its current pause
                // of up to 5 seconds.
                keepAlive.join();
            }
            catch (InterruptedException ie) {
                throw new InterruptedOperationException(ie);
            }
            keepAlive = null;
        }
    }

    /**
     * Start catching UBoot asynchronously.
     */
    public void startCatch() {
        // Stop any existing catcher thread
        stopCatch();

        // Start one up
        catcher = new UBootCatcher();
    }

    /**
     * Stop looking for UBoot and let the catch thread exit.
     */
    public void stopCatch() {
        if (catcher != null) {
            catcher.running = false;
            try {
                catcher.join();
            }
            catch (InterruptedException ie) {
                throw new InterruptedOperationException(ie);
            }
            // After this, isCaught is false whatever was caught, because the catcher is dropped.
            catcher = null;
        }
    }

    /**
     * See whether UBoot was caught prior to stopCatch().
     *
     * @return True if it was caught, false otherwise.
     */
    public boolean isCaught() {
        return catcher != null && catcher.caught;
    }

    /**
     * Wait a limited amount of time for UBoot to be revealed.
     *
     * @param timeout The maximum time to wait, in milliseconds.
     *
     * @throws TimeoutException If UBoot is not caught in the time alloted.
     * @throws IOException If an error occurs while opening the serial port.
     */
    public void waitForCatch(long timeout)
        throws TimeoutException, IOException {

        if (catcher != null) {
            // Wait until it catches or the alloted time runs out
            try {
                // join returns when the catcher ends or the timeout passes, whichever comes first.
                // The thread is told to stop afterwards but is not joined again.
                catcher.join(timeout);
            }
            catch (InterruptedException ie) {
                throw new InterruptedOperationException(ie);
            }

            // Tell it to stop looking
            catcher.running = false;

            if (!catcher.caught) {
                if (catcher.reason == null) {
                    throw new TimeoutException("The UBoot catcher timed out "
                        + "before catching UBoot. Make sure only one form of "
                        + "serial communication is connected.");
                }
                else {
                    // Dish out the reason we failed
                    throw catcher.reason;
                }
            }
        }
        else {
            throw new IllegalStateException("Cannot wait for UBoot to catch "
                + "when not trying to catch UBoot");
        }
    }

    /**
     * Read a single byte from the port.
     *
     * @return The byte read, or -1 if nothing was read.
     *
     * @throws IOException If there is a problem reading the port.
     */
    public int read()
        throws IOException {

        if (isClosed()) {
            throw new IOException("Cannot read from a closed communicator");
        }

        return ComPort.readComPort(comPath);
    }

    /**
     * @see ComPort#readComPort(String, byte[])
     */
    public int read(byte[] buffer)
        throws IOException {

        if (isClosed()) {
            throw new IOException("Cannot read from a closed communicator");
        }

        return ComPort.readComPort(comPath, buffer);
    }

    /**
     * @see ComPort#readComPort(String, byte[])
     */
    public int read(byte[] buffer, int offset, int len)
        throws IOException {

        if (isClosed()) {
            throw new IOException("Cannot read from a closed communicator");
        }

        byte[] temp = new byte[len];
        int result = read(temp);
        System.arraycopy(temp, 0, buffer, offset, len);

        return result;
    }

    public String readLine()
        throws IOException {

        if (isClosed()) {
            throw new IOException("Cannot read from a closed communicator");
        }

        int ch;
        StringBuilder buffer = new StringBuilder();

        // CR and empty reads are skipped, and the LF itself is not returned. With no incoming data
        // this keeps polling.
        while ((ch = read()) != '\n') {
            if (Thread.interrupted()) {
                throw new InterruptedOperationException();
            }

            if (ch == -1 || ch == '\r') {
                continue;
            }
            else {
                buffer.append((char)ch);
            }
        }

        return buffer.toString();
    }

    /**
     * Read everything coming in on the communicator for some duration of
     * time.
     *
     * @param quiesce The time, in milliseconds, to flush input for. If the
     *   communicator goes quiet for this amount of time, it stops flushing.
     *
     * @throws IOException If an error occurs while reading data.
     */
    public void flushInput(long quiesce)
        throws IOException {

        logger.debug("Flushing all input data");

        long lastRead = System.currentTimeMillis();
        byte[] data = new byte[1024];

        do {
            if (Thread.interrupted()) {
                throw new InterruptedOperationException();
            }

            while (read(data) > 0) {
                if (Thread.interrupted()) {
                    throw new InterruptedOperationException();
                }

                lastRead = System.currentTimeMillis();
            }
        } while (lastRead + quiesce > System.currentTimeMillis());
    }

    public void write(int datum)
        throws IOException {

        if (isClosed()) {
            throw new IOException("Cannot write to a closed communicator");
        }

        ComPort.writeComPort(comPath, datum);
    }

    public synchronized void write(byte[] data)
        throws IOException {

        if (isClosed()) {
            throw new IOException("Cannot write to a closed communicator");
        }

        ComPort.writeComPort(comPath, data);
    }

    public synchronized void write(byte[] data, int offset, int len)
        throws IOException {

        if (isClosed()) {
            throw new IOException("Cannot write to a closed communicator");
        }

        byte[] temp = new byte[len];
        System.arraycopy(data, offset, temp, 0, len);
        ComPort.writeComPort(comPath, temp);
    }

    public synchronized void write(String data)
        throws IOException {

        if (isClosed()) {
            throw new IOException("Cannot write to a closed communicator");
        }

        // Uses the platform default charset.
        write(data.getBytes());
    }

    public synchronized void writeln(String command)
        throws IOException {

        if (isClosed()) {
            throw new IOException("Cannot write to a closed communicator");
        }

        logger.debug(String.format("Executing UBoot command '%s'", command));

        write(command.getBytes());

        write("\n".getBytes());
    }


    public void setVariable(String name, String value)
        throws IOException {

        execCommand(String.format("setenv %s %s", name, value));
    }

    public void delVariable(String name)
        throws IOException {

        // setenv with no value removes the variable in U-Boot.
        execCommand(String.format("setenv %s", name));
    }

    public void flushVariables()
        throws IOException {

        execCommand("saveenv");
    }

    public String getVariable(String name)
        throws IOException {

        String result = execCommand(String.format("printenv %s", name));

        // Sometimes it takes longer to get a response, so keep waiting if it
        // wasn't the response we wanted
        if (!result.startsWith(name)) {
            result = execCommand(String.format("printenv %s", name));
        }

        // If it failed again, let the user know
        if (!result.startsWith(name)) {
            throw new IOException("Unable to retrieve variable '" + name + "'");
        }

        // Pull off "<name>=" to get just the variable's value
        return result.trim().substring(name.length() + 1);
    }

    public String readUntil(String target)
        throws IOException {

        // The window always holds the last target.length() characters. The result gets only the
        // characters shifted out, so the returned text never includes the target. There is no
        // timeout: this returns only once the target is seen, and throws on interrupt or a read
        // error. An empty target returns "" at once.
        StringBuilder window = new StringBuilder();
        StringBuilder result = new StringBuilder();

        // Fill the window up so we don't start doing comparisons on something
        // too short
        while (window.length() < target.length()) {
            if (Thread.interrupted()) {
                throw new InterruptedOperationException();
            }

            int ch = read();

            if (ch != -1) {
                window.append((char)ch);
            }
            else {
                Utils.sleep(50);
            }
        }

        // Read until we get a match
        while (!window.toString().equals(target)) {
            if (Thread.interrupted()) {
                throw new InterruptedOperationException();
            }

            int ch = read();

            if (ch != -1) {
                result.append(window.charAt(0));
                window.deleteCharAt(0);
                window.append((char)ch);
            }
            else {
                Utils.sleep(50);
            }
        }

        return result.toString();
    }

    /**
     * Synchronized on this communicator, so the keep-alive's "echo" cannot land between another
     * command's write and its prompt. loadFile is synchronized too, so the keep-alive waits
     * through a whole transfer.
     */
    public synchronized String execCommand(String command)
        throws IOException {

        writeln(command);

        String response = readUntil("=>");
        logger.debug(String.format("Response: '%s'", response));

        // Make sure we heard what we said
        if (!response.startsWith(command)) {
            throw new IOException("Incorrect response to '" + command + "': "
                + "'" + response + "'");
        }

        // Skip past what we sent to get what was printed
        String result = response.substring(command.length()).trim();

        // Indicate that we communicated with UBoot
        lastCommandTime = System.currentTimeMillis();

        // Check results for errors
        if (result.toLowerCase().indexOf("error:") != -1) {
            String error =
                "UBoot " + result.substring(result.toLowerCase().indexOf(
                    "error"));
            throw new IOException(error);
        }

        return result;
    }

    public void erase()
        throws IOException {

        execCommand(String.format("nand erase clean"));
    }

    public void eraseRange(long offset, long length)
        throws IOException {

        // Numbers are sent as hex without a prefix, the form U-Boot reads by default.
        execCommand(String.format("nand erase clean %x %x", offset, length));
    }

    public synchronized void loadFile(String filename, boolean local, int size,
        long offset, int eraseSize, ProgressListener listener)
        throws IOException {

        // If the file is supposed to be local, add it to the TFTP server
        if (local) {
            File file = new File(filename);
            if (!file.isFile()) {
                throw new IOException("'" + filename
                    + "' does not exist or is not a file");
            }

            // Now the filename to use is only the file name, not the full path
            TFTP.getTFTP().addFile(file.getName(), file);
            filename = file.getName();
        }

        try {
            // A size of -1 means the size is asked of the TFTP server.
            if (size == -1) {
                // Look it up
                size = TFTP.getTFTP().getFileSize(filename);
            }

            // TFTP will use this many blocks to transfer the file
            int totalBlocks = size / 512 + (size % 512 == 0 ? 0 : 1);

            // Save everything to RAM
            if (Thread.interrupted()) {
                throw new InterruptedOperationException();
            }
            writeln(String.format("tftp %x %s", getRamAddress(), filename));

            if (Thread.interrupted()) {
                throw new InterruptedOperationException();
            }
            String result = readUntil("Loading:");
            logger.debug("Response: '" + result + "'");

            // Watch for some output
            StringBuilder curBuffer = new StringBuilder();
            String target = "done";

            // Fill the buffer up so we don't start doing comparisons on
            // something too short
            int block = 0;
            while (curBuffer.length() < target.length()) {
                if (Thread.interrupted()) {
                    throw new InterruptedOperationException();
                }

                int ch = read();

                if (ch != -1) {
                    if (ch == '#') {
                        // Each '#' mark is counted as 10 TFTP blocks, and the count is clamped at
                        // totalBlocks. For example, a 1300-byte file gives 1300/512 = 2 plus 1 for
                        // the remainder, so 3 blocks. The first '#' then reports 3/3.
                        block += 10;

                        // Avoid going over if it's the last block
                        if (block > totalBlocks) {
                            block = totalBlocks;
                        }

                        // If they provided a listener, call it
                        if (listener != null) {
                            listener.updateProgress(
                                (float)block / (float)totalBlocks);
                        }
                    }

                    curBuffer.append((char)ch);
                }
                else {
                    Utils.sleep(50);
                }
            }

            // Looks for that final string
            while (!curBuffer.toString().equals(target)) {
                if (Thread.interrupted()) {
                    throw new InterruptedOperationException();
                }

                int ch = read();

                if (ch != -1) {
                    if (ch == '#') {
                        block += 10;

                        // Avoid going over if it's the last block
                        if (block > totalBlocks) {
                            block = totalBlocks;
                        }

                        if (listener != null) {
                            listener.updateProgress(
                                (float)block / (float)totalBlocks);
                        }
                    }

                    curBuffer.deleteCharAt(0);
                    curBuffer.append((char)ch);
                }
            }

            // Skip to the next prompt so the result can be checked
            result = readUntil("=>");
            logger.debug("Result: " + result);

            // Then erase the space that we will write (in case it is too big)
            if (eraseSize > 0) {
                eraseRange(offset, eraseSize);
            }

            // Write that chunk
            if (Thread.interrupted()) {
                throw new InterruptedOperationException();
            }
            // U-Boot's tftp sets $(filesize), so the write length is the loaded size and not
            // eraseSize. The erase before it only clears the target range.
            execCommand(String.format("nand write.e %x %x $(filesize)",
                getRamAddress(), offset));
        }
        finally {
            if (local) {
                // We added it to the server, so take it out
                TFTP.getTFTP().removeFile(filename);
            }
        }
    }

    /**
     * Write a block of memory to a destination address (NOR flash)
     * WARNING : Does not do much error checking.
     *
     * @param data The bytes to write
     * @param destination The destination address to write them to
     *
     * @throws IOException
     *          On I/O errors
     */
    public void writeBlock(byte[] data, long destination)
        throws IOException {

        int i;

        // First write the data to RAM
        for (i = 0; i < data.length; i++) {
            if (Thread.interrupted()) {
                throw new InterruptedOperationException();
            }

            // One round trip per byte. Formatter prints a negative byte as its unsigned value, so
            // (byte)-1 is sent as "ff".
            execCommand(String.format("mw.b %x %x 1", ramAddr + i, data[i]));
        }

        // After the loop i equals data.length. Empty data copies zero bytes.
        execCommand(String.format("cp.b %x %x %x", ramAddr, destination, i));
    }

    /**
     * Write a block of memory to a destination address (NAND flash)
     * WARNING : Does not do much error checking.
     *
     * @param data The bytes to write
     * @param destination The destination address to write them to
     *
     * @throws IOException
     *          On I/O errors
     */
    public void writeNand(byte[] data, long destination)
        throws IOException {

        int i;

        // First write the data to RAM
        for (i = 0; i < data.length; i++) {
            if (Thread.interrupted()) {
                throw new InterruptedOperationException();
            }

            execCommand(String.format("mw.b %x %x 1", ramAddr + i, data[i]));
        }

        execCommand(String.format("nand write.e %x %x %x", ramAddr,
            destination, i));
    }

    /**
     * Read a block of data from flash.
     *
     * WARNING: Does not do much error checking.
     *
     * @param source The address to read from.
     * @param length The number of bytes to read.
     *
     * @return The bytes at that address.
     *
     * @throws IOException If something goes wrong (such as a timeout).
     */
    public byte[] readBlock(long source, int length)
        throws IOException {

        String prefix = execCommand(String.format("md.b %x %x", source,
            length));

        // md.b prints up to 16 bytes a line, as "address: xx xx ...  text"
        StringBuilder hex = new StringBuilder();
        for (String line : prefix.split("\n")) {
            int count = Math.min(16, length - hex.length() / 2);
            if (line.indexOf(':') < 0 || count <= 0) {
                continue;
            }

            // Drop everything up to and including the line's first colon
            line = line.substring(line.indexOf(':') + 1);

            // Clean up any leading whitespace
            line = line.trim();

            // If there is some trailing data, strip off everything after the
            // data we care about...
            line = line.substring(0, (3 * count) - 1);

            // Now, remove all the spaces to leave us with just data
            hex.append(line.replaceAll(" ", ""));
        }

        // Decode the remaining data
        byte[] result = Conversion.hexToBytes(hex.toString());

        return result;
    }

    public long getRamAddress() {
        return ramAddr;
    }

    /**
     * Set the address in memory to place files.
     *
     * @param address The address in memory to place files.
     */
    public void setRamAddress(long address) {
        this.ramAddr = address;
    }

    public String getComPort() {
        return comPath;
    }

    /**
     * A thread that runs in the background and makes sure UBoot doesn't time
     * out.
     */
    private class UBootKeepAlive
        extends Thread {

        /** Set this to false to stop the thread. */
        public volatile boolean running = true;

        public UBootKeepAlive() {
            super("UBootKeepAlive");
            setDaemon(true);
            start();
        }

        public void run() {
            while (running) {
                // Send something if it's been 5 seconds since they last
                // communicated with UBoot
                if (lastCommandTime + 5000 < System.currentTimeMillis()) {
                    try {
                        execCommand("echo");
                    }
                    catch (IOException ioe) {
                        logger.warn("Error sending 'echo' keepalive", ioe);
                    }
                }

                // Wait until 5 seconds after the last command
                Utils.sleep((lastCommandTime + 5000) -
                    System.currentTimeMillis());
            }

            logger.debug("UBootKeepAlive thread exiting");
        }
    }

    /**
     * A thread that runs in the background looking for UBoot. It puts results
     * in the {@link #caught} and {@link #reason} flags, as well as setting
     * {@link #running} to false when it exits.
     */
    private class UBootCatcher
        extends Thread {

        /** This is set to true if UBoot was caught. */
        public boolean caught = false;

        /** Set this to false to stop the thread. */
        public volatile boolean running = false;

        /** If the thread exited due to an exception, this will have a copy. */
        public IOException reason = null;

        public UBootCatcher() {
            super("UBootCatcher");
            setDaemon(true);
            start();

            // Wait until it starts running, or has already ended (a failed open can set running
            // back to false before this loop sees it true)
            while (!running && isAlive()) {
                Thread.yield();
            }
        }

        public void run() {
            boolean result = false;
            long start;

            // The constructor spins until this becomes true or the thread ends. It must be set
            // before anything else in run().
            running = true;

            File comFile = new File(comPath);
            if (!Utils.osIsWindows()) {
                logger.debug(String.format("Serial file '%s' %s",
                        comFile.getAbsolutePath(),
                        (comFile.exists() ? "exists" : "does not exist")));
            }

            while (running) {
                // If the device doesn't exist, wait and try again later
                if (!Utils.osIsWindows() && !comFile.exists()) {
                    Utils.sleep(25);
                    continue;
                }

                try {
                    // Open the port
                    if (!open) {
                        try {
                            ComPort.openComPort(comPath, baud, bitsPerByte,
                                parity, stopBits);
                        }
                        catch (IOException ioe) {
                            // On Windows a failed open is retried at once with no pause. Elsewhere
                            // the failure is treated as lasting: it is stored in reason, and
                            // waitForCatch rethrows it.
                            if (Utils.osIsWindows()) {
                                // It could just be being released by another
                                // process at the time
                                continue;
                            }
                            else {
                                // This isn't likely to let up any time soon, so
                                // give up
                                logger.error("UBootCatcher giving up, serial "
                                    + "device is likely locked by another "
                                    + "process", ioe);
                                running = false;
                                reason = ioe;
                                continue;
                            }
                        }

                        logger.debug("  UBootCatcher opened the COM port");
                    }

                    // Only this thread ever sets open to true. Until a catcher has opened the
                    // port, every read and write of the communicator throws.
                    open = true;

                    // Send "delayabit" and see if it catches
                    write("delayabit\n");

                    // Watch for some output for up to some milliseconds
                    start = System.currentTimeMillis();
                    // A new buffer for each probe, so the prompt check sees only this probe's
                    // output.
                    StringBuilder buffer = new StringBuilder();
                    while (start + UBOOT_DELAY > System.currentTimeMillis()) {
                        int ch;
                        while ((ch = read()) != -1) {
                            buffer.append((char)ch);
                        }
                    }

                    if (buffer.length() > 0) {
                        String line = buffer.toString();
                        logger.debug(String.format(
                            "Read '%s' after 'delayabit'", line));
                        // The probe counts as caught only when the collected output ends with the
                        // "=>" prompt. Any other echo or banner text keeps the loop probing.
                        if (line.endsWith("=>")) {
                            // We found it!
                            logger.debug("UBootCatcher caught UBoot");
                            result = true;
                            running = false;
                            // Each probe that went unanswered can still draw a late prompt. The
                            // pause and the 250 ms flush drop that output, so the first readUntil
                            // after the catch starts on fresh data.
                            Utils.sleep(500);
                            flushInput(250);
                        }
                    }
                }
                catch (IOException ioe) {
                    // Failed this time, wait and try again
                    Utils.sleep(25);
                }
            }

            // caught is written only after the loop ends. While the thread is still probing,
            // isCaught and waitForCatch see false.
            caught = result;

            logger.debug("UBootCatcher thread exiting");
        }
    }
}
