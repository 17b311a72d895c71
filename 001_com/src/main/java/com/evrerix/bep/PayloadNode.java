package com.evrerix.bep;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

/**
 * A node in the list of payloads given in a {@link BEPMessage}. Each node type
 * corresponds to a bit in the first word of a BEP message. Reading and writing
 * methods are involved, as well as the payload indicator for this node and the
 * "mask" used to test the message for this node type (there may be more
 * versions of this payload node whose messages are distinguished by their
 * version words only far enough to determine the correct object to instantiate
 * among the nodes that are possible, as the details can be handled by that
 * version-specific node).
 */
public abstract class PayloadNode implements Comparable<PayloadNode> {
    /**
     * For instantiation by {@link BEPMessage}. All fields should be filled in
     * via this method. Will be called in the correct location within the
     * message's content, as specified by {@link #getPosition()} and
     * {@link #compareTo(PayloadNode)}.
     * 
     * @param input
     *            The stream from which the node should get its data.
     * @throws IOException
     *             If there is an error reading from the given stream.
     */
    protected abstract void readData(DataInputStream input)
            throws IOException;
    
    /**
     * @see {@link #readData(DataInputStream)}.
     */
    protected PayloadNode() {}
    
    /**
     * Get the number of bytes that <code>getBytes()</code> will return. If
     * {@link #getBytes()} does not return the correct number of bytes, problems
     * will occur when assembling the BEP message.
     */
    public abstract int getLength();
    
    /**
     * Get the payload indicator for this object. When assembling the BEP
     * message's first word, this is the "v" bits. When testing the first word
     * to see if the message has this payload, this is the quantity against
     * which the AND result is tested. Building a returned value is something
     * like:
     * 
     * <pre>
     * return (version &lt;&lt; VERSION_SHIFT) &amp; VERSION_MASK;
     * </pre>
     * 
     * @return The message version number, masked to only apply to the version
     *         bits.
     */
    public abstract int getPayloadIndicator();
    
    /**
     * Fetch the appropriate "mask" with which to test a message's first word
     * for this payload.
     * 
     * @return A mask to contain the necessary bits.
     */
    public abstract long getMask();
    
    /**
     * Get the position of this payload within the list of payloads carried by
     * any particular BEP message. This is essentially a version number to
     * determine where in the list this object goes. When instantiating objects
     * to hold payloads, they will be sorted low to high.
     * 
     * @return The position of this payload.
     */
    public abstract int getPosition();
    
    /**
     * Get a byte array representing the current state of this object. When this
     * array is interpreted correctly, it should produce an object equivalent to
     * this one when {@link #readData(DataInputStream)} is used to instantiate
     * it. So, the bytes returned for this type of object should include the
     * version word for this type of object.
     * 
     * @return An array to hold all the necessary data.
     */
    public abstract byte[] getBytes();
    
    /**
     * Subtraction cannot overflow for the small positions the nodes return (1 to 8). Nodes with
     * equal positions, such as the two ModemInfo versions, compare as equal.
     */
    @Override
    public int compareTo(PayloadNode other) {
        // Arrange the nodes in the order they appear in the message
        return this.getPosition() - other.getPosition();
    }
    
    @Override
    public String toString() {
        return toString(0);
    }
    
    /**
     * Produce a string describing the contents of this object, using the given
     * number of spaces as an indent.
     * 
     * @param indent
     *            The number of spaces by which to indent the string.
     * @return A string describing this node.
     */
    public abstract String toString(int indent);
    
    /* ********************************************************************** *
     * *** Utility methods                                                 *** *
     * ********************************************************************** */
    
    /**
     * Read a {@code NUL}-terminated ASCII string from a stream. The given
     * length is the maximum number of characters (not counting the
     * {@code NUL}), and {@code -1} indicates that the string will be
     * {@code NUL}-terminated whenever the maker got around to it.
     * 
     * @param input
     *            The {@link DataInputStream} from which to read.
     * @param maxLength
     *            The maximum length of the string to read in bytes.
     * @return The string that was read, as low-ASCII.
     * @throws IOException
     *             If there is a problem reading from the stream.
     */
    public static String readNullTerminatedString(DataInputStream input,
            int maxLength)
            throws IOException {
        ArrayList<Byte> bytes;
        // A maxLength of -1 means no limit. The 256 is only the list's starting capacity.
        if(maxLength == -1) {
            bytes = new ArrayList<Byte>(256);
        }
        else {
            bytes = new ArrayList<Byte>(maxLength);
        }
        
        int bytesRead = 0;
        while(true) {
            // Test the max-length condition first
            if(maxLength != -1 && bytesRead >= maxLength) {
                break;
            }
            
            // Running out of input throws EOFException from readByte, which the payload readers
            // wrap.
            byte ch = input.readByte();
            
            // The NUL is consumed but not stored. For example, the bytes 'a', 'b', 0 return "ab"
            // after three bytes are read.
            if(ch == 0) {
                break;
            }

            bytes.add(ch);
            
            ++bytesRead;
        }
        
        byte[] byteArray = new byte[bytes.size()];
        int index = 0;
        for(byte b : bytes) {
            byteArray[index++] = b;
        }
        
        try {
            // Bytes above 0x7F decode to the replacement character U+FFFD.
            return new String(byteArray, "US-ASCII");
        }
        catch(UnsupportedEncodingException uee) {
            // US-ASCII must be implemented in all Java implementations
            throw new RuntimeException(
                "Standard charset US-ASCII not implemented", uee);
        }
    }
    
    /**
     * Read a length-encoded ASCII string (1 unsigned byte of length, followed
     * by the bytes) from a stream. If the length is greater than
     * {@code maxLength} (unless that is {@code -1}), then only
     * {@code maxLength} bytes will be read.
     * 
     * @param input
     *            The {@link DataInputStream} from which to read.
     * @param maxLength
     *            The maximum number of bytes to read.
     * @return The string that was read, as low-ASCII.
     * @throws IOException
     *             If there is a problem reading from the stream.
     */
    public static String readLengthEncodedString(DataInputStream input,
            int maxLength)
            throws IOException {
        // A length byte of 0xFF reads as 255, not -1.
        int len = input.readByte() & 0xFF; // Force unsigned
        
        // Silently reduce it if it is too long
        if(maxLength != -1 && len > maxLength) {
            len = maxLength;
        }
        
        byte[] buffer = new byte[len];
        // Throws EOFException if the stream ends before len bytes have been read.
        input.readFully(buffer);

        try {
            return new String(buffer, "US-ASCII");
        }
        catch(UnsupportedEncodingException uee) {
            // US-ASCII must be implemented in all Java implementations
            throw new RuntimeException("Standard charset US-ASCII not implemented", uee);
        }
    }
    
    /**
     * Write a {@code NUL}-terminated ASCII string to a buffer. The given length
     * is the maximum number of characters (not counting the {@code NUL}), and
     * {@code -1} indicates that the string will be {@code NUL}-terminated whenever
     * the maker got around to it.
     * 
     * @param str
     *            The string to be written.
     * @param buffer
     *            The buffer to which it should be written.
     * @param offset
     *            The offset in the buffer at which to start writing.
     * @param maxLength
     *            The maximum length of the string to write in bytes.
     * @return The next offset in the buffer to begin writing.
     */
    public static int writeNullTerminatedString(String str,
            byte[] buffer, int offset, int maxLength) {
        byte[] bytes;
        
        try {
            // Characters outside US-ASCII are encoded as '?'.
            bytes = str.getBytes("US-ASCII");
        }
        catch(UnsupportedEncodingException uee) {
            // US-ASCII must be implemented in all Java implementations
            throw new RuntimeException(
                "Standard charset US-ASCII not implemented", uee);
        }
        
        int lengthToCopy;
        if(maxLength == -1) {
            lengthToCopy = bytes.length;
        }
        else {
            lengthToCopy = Math.min(maxLength, bytes.length);
        }
        
        // The buffer needs room for lengthToCopy + 1 bytes from offset, otherwise
        // ArrayIndexOutOfBoundsException is thrown.
        System.arraycopy(bytes, 0, buffer, offset, lengthToCopy);
        buffer[offset + lengthToCopy] = 0;
        
        // For example, "abc" at offset 3 fills bytes 3-6 and returns 7.
        return offset + lengthToCopy + 1;
    }
    
    /**
     * Write a length-encoded ASCII string (1 unsigned byte of length, followed
     * by the bytes) to a buffer.
     * 
     * @param str
     *            The string to be written.
     * @param buffer
     *            The buffer to which it should be written.
     * @param offset
     *            The offset in the buffer at which to start writing.
     * @param maxLength
     *            The maximum length of the string to write in bytes.
     * @return The next offset in the buffer to begin writing.
     */
    public static int writeLengthEncodedString(String str,
            byte[] buffer, int offset, int maxLength) {
        byte[] bytes;
        
        try {
            bytes = str.getBytes("US-ASCII");
        }
        catch(UnsupportedEncodingException uee) {
            // US-ASCII must be implemented in all Java implementations
            throw new RuntimeException(
                "Standard charset US-ASCII not implemented", uee);
        }
        
        int lengthToCopy;
        if(maxLength == -1) {
            lengthToCopy = bytes.length;
        }
        else {
            lengthToCopy = Math.min(maxLength, bytes.length);
        }
        
        // This can only trigger when maxLength is -1 or above 255, since one length byte holds at
        // most 255.
        if(lengthToCopy > 255) {
            throw new IllegalArgumentException(
                "String too long for length-encoding");
        }
        
        // For example, "abc" at offset 0 gives 3, 'a', 'b', 'c' and returns 4.
        buffer[offset] = (byte)(lengthToCopy & 0xFF);
        
        System.arraycopy(bytes, 0, buffer, offset + 1, lengthToCopy);
        
        return offset + lengthToCopy + 1;
    }
    
    /**
     * Construct an 8-bit <code>(byte)</code> flag field by specifying up to 8
     * bits for a <code>byte</code> (<code>u8</code>). The order of the
     * arguments determines which bits are set, and in which order, with the
     * first argument as the low-order bit through the eighth argument as bit 7.
     * The returned value is given as a {@code byte}.
     * 
     * @param flags
     *            Each argument names the next bit, starting from the low-order
     *            bit.
     * @return A {@code byte} (signed, but with the correct bit pattern)
     *         containing the given flags.
     */
    public static byte buildFlags(Boolean... flags) {
        // Only eight bits fit in the returned byte.
        if(flags.length > 8) {
            throw new IllegalArgumentException("Too many flags");
        }
        
        byte result = 0x0;
        
        for(int i = 0; i < flags.length; i++) {
            // A null argument counts as false.
            if(flags[i] != null && flags[i]) {
                // For example, (true, false, true) gives 0x05. Setting the eighth flag yields a
                // negative byte with bit 7 set.
                result |= 1 << i;
            }
        }
        
        return result;
    }
}
