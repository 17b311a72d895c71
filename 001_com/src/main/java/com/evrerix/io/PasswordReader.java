package com.evrerix.io;

import com.evrerix.util.InterruptedOperationException;

import java.io.IOError;
import java.io.IOException;

/**
 * Read a password, overwriting characters as they're read.
 * 
 */
public class PasswordReader {
    private char replacement = '*';
    /**
     * This flag is written by the caller thread and polled by the overwrite thread. volatile makes
     * the loop see false and exit.
     */
    private volatile boolean running = false;

    public PasswordReader() {
    }

    /**
     * Set the character to output for each character read. Defaults to '*'.
     * 
     * @param replacement The replacement character.
     */
    public void setReplacementChar(char replacement) {
        this.replacement = replacement;
    }

    /**
     * Get the character that is being output for each character read. See
     * {@link #setReplacementChar(char)}.
     * 
     * @return The replacement character.
     */
    public char getReplacementChar() {
        return replacement;
    }

    /**
     * Read a line from standard input and return it.
     * 
     * @return The text that was read.
     */
    public String readPassword() {
        return readPassword("");
    }

    /**
     * Output a prompt to the user, then read a line, returning the text that
     * was read.
     * 
     * @param format The format for the prompt.
     * @param args Arguments to the format specifiers in the format.
     * @return The text that was read.
     */
    public String readPassword(String format, Object... args) {
        // Display the prompt
        System.out.printf(format, args);

        // Initialize a thread that continually overwrites the last character
        Thread thread = new Thread() {
            @Override
            public void run() {
                this.setName("Password Reader");
                while (running) {
                    // This will clear the character that came before
                    System.out.printf("%c%c", (char) 0x08, replacement);
                }
            }
        };

        // Start the thread
        running = true;
        thread.start();

        // Now read the line
        String line;
        try {
            // Bytes are read one at a time, so nothing past the newline is taken from System.in.
            line = new UnbufferedInputStream(System.in).readLine();
        }
        catch (IOException e) {
            running = false;
            throw new IOError(e);
        }

        // Signal the thread to die, and wait for it to happen
        running = false;
        try {
            thread.join();
        }
        catch (InterruptedException e) {
            throw new InterruptedOperationException(e);
        }

        // We can return now
        return line;
    }
    // End of class PasswordReader
}
