package com.evrerix.Modbus;

import com.evrerix.Station.IOMessage;
import com.evrerix.util.Utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * A class to represent a basic Modbus message. Subclasses are found for specific message types.
 * <p>
 * <b>Creating a custom message type</b></p>
 * <p>
 * First, subclass ModbusMessage, providing whatever other structure you like.</p>
 * <p>
 * Then write a public constructor taking the arguments:</p>
 * 
 * <pre>
 *     (boolean ack, short sequence, short protocol, byte station, byte function, byte[] data)
 * </pre>
 * 
 * <p>
 * Then write a static method with the signature:</p>
 * 
 * <pre>
 *     public static String getFunctionName()
 * </pre>
 * 
 * <p>
 * Finally, pick a unique function number and register it with the base class.</p>
 * <p>
 * If you wish to have a different class use different function numbers, use these registration
 * methods to remove the function mapping from the old class and then add it on to the new one.
 * Registering a class to a function number that is already taken fails with an
 * IllegalArgumentException.</p>
 */
public class ModbusMessage implements IOMessage {
    private static final Logger logger = Logger.getLogger(Utils.thisClassName());
    
    // Define some common values
    public static final byte ADDR_BROADCAST = 0;
    
    /** Upper bound for a unit ID. */
    public static final byte ADDR_MAX = (byte) (0xF7);
    
    // Define the available protocols
    /** The Modbus protocol identifier. */
    public static final short PROT_MODBUS = 0;
    
    /** If this mask is applied to a function code, and there is anything in it, the function code
     * represents an error response.
     */
    public static final byte ERR_MASK = (byte) (0x80);
    
    // Class-specific functions
    
    /** A reference to each of the known ModbusMessage types. */
    private static final Map<Byte, Class<? extends ModbusMessage>> msgTypes;
    static {
        // The map has to exist before the registrations below run, because each one locks and
        // writes it.
        msgTypes = new HashMap<Byte, Class<? extends ModbusMessage>>();
        
        // Register all of the default types
        registerMessageType((byte) 2, MB_DIRead.class);
        // Each code may appear only once. A duplicate here would make registerMessageType throw
        // during class initialization, which leaves the whole class unusable.
        registerMessageType((byte) 1, MB_DORead.class);
        registerMessageType((byte) 5, MB_DOWrite.class);
        registerMessageType((byte) 15, MB_MultiDOWrite.class);
        registerMessageType((byte) 4, MB_AIRead.class);
        registerMessageType((byte) 3, MB_AORead.class);
        registerMessageType((byte) 6, MB_AOWrite.class);
        registerMessageType((byte) 16, MB_MultiAOWrite.class);
        registerMessageType((byte) 7, MB_ReadException.class);
        registerMessageType((byte) 8, MB_Diagnostics.class);
        registerMessageType((byte) 11, MB_GetCommEventCounter.class);
        registerMessageType((byte) 12, MB_GetCommEventLog.class);
        registerMessageType((byte) 17, MB_ReportSlaveID.class);
    }
    
    /**
     * Find the constructor for a subclass of ModbusMessage.
     * @param c The class to find the constructor for.
     * @return The constructor.
     * @throws NoSuchMethodException If the class does not have a ModbusMessage constructor.
     */
    private static Constructor<? extends ModbusMessage> findSubclassConstructor(
            Class<? extends ModbusMessage> c)
            throws NoSuchMethodException {
        
        // getConstructor finds only public constructors with exactly these primitive parameter
        // types. A constructor taking Short or Byte does not match, so a class whose only such
        // constructor is the protected boxed one on this class cannot be registered.
        return c.getConstructor(boolean.class, short.class, short.class, byte.class, byte.class,
                byte[].class);
    }
    
    /**
     * Register a subclass with a Modbus function number. Only one subclass may be mapped to a
     * function number at any time. Classes must comply with the following requirements:
     * <ul>
     * <li>Have a public constructor that takes arguments: boolean, short, short, byte, byte,
     * byte[]; in that order</li>
     * <li>Have a static method getFunctionName</li>
     * </ul>
     * <p>
     * Not all subclasses are required to have a function mapping, but if they do, they should
     * follow the above requirements for the constructor.</p>
     * @param functionCode The function code to register with.
     * @param messageClass The class to register.
     * @exception IllegalArgumentException If a class is already registered to the given function
     *            code, or the class does not provide the required constructor.
     */
    public static void registerMessageType(byte functionCode,
            Class<? extends ModbusMessage> messageClass) {
        
        // Lookups, copies and removals lock the same map, so the check and the put below happen as
        // one step.
        synchronized (msgTypes) {
            // Verify that nothing is already registered for the function code
            if (msgTypes.containsKey(functionCode)) {
                // The duplicate check comes before the constructor check, so a taken code is
                // reported even when the new class is otherwise valid.
                throw new IllegalArgumentException(String.format(
                        "Function code 0x%02x already taken by class %s", functionCode, msgTypes
                                .get(functionCode).getName()));
            }
            
            // Verify that the class has a proper constructor (we will use it later for message
            // parsing)
            try {
                // The constructor is checked here so that a class missing it is refused at
                // registration time and not at the first message with its code.
                findSubclassConstructor(messageClass);
            }
            catch (NoSuchMethodException nsme) {
                throw new IllegalArgumentException(String.format("Class %s does not "
                        + "provide a proper ModbusMessage constructor", messageClass.getName()),
                        nsme);
            }
            
            // Provided it doesn't blow up, map it and make it happy
            msgTypes.put(functionCode, messageClass);
        }
    }
    
    /**
     * Get the registered message type for a function number. The error bit of the function code
     * is ignored.
     * @param functionCode The function number to query for.
     * @return The class registered to that function code, or null if there is none.
     */
    public static Class<? extends ModbusMessage> getMessageType(byte functionCode) {
        // Only the low seven bits select the class, so an error response such as 0x83 finds the
        // class registered for 0x03. The narrowing back to byte happens implicitly in the compound
        // assignment.
        functionCode &= 0x7F;
        synchronized (msgTypes) {
            return msgTypes.get(functionCode);
        }
    }
    
    /**
     * Get a copy of the map containing the function code-to-message-class mappings. Make
     * modifications to the map without fear!
     * @return The function code-to-message-class mappings map.
     */
    public static Map<Byte, Class<? extends ModbusMessage>> getMessageTypes() {
        synchronized (msgTypes) {
            // The copy is taken under the lock, so the caller can iterate or modify it while
            // registrations continue.
            return new HashMap<Byte, Class<? extends ModbusMessage>>(msgTypes);
        }
    }
    
    /**
     * Unregister any class from a Modbus function number.
     * @param functionCode The number to remove any mapping from. If no mapping exists, this method
     *            silently does nothing.
     * @see ModbusMessage#registerMessageType
     */
    public static void unregisterMessageType(byte functionCode) {
        synchronized (msgTypes) {
            // Removing a code that has no mapping leaves the map unchanged.
            msgTypes.remove(functionCode);
        }
    }
    
    /**
     * Build a specific sub-class of ModbusMessage, or a generic ModbusMessage if no class is
     * registered for that function code.
     * @param ack If the message is an acknowledgment, this is true.
     * @param sequence The sequence of the message. Should be unique for any non-broadcast message.
     * @param protocol The protocol of the message.
     * @param station The target station for the message. Broadcast should use station 0.
     * @param function The function code for the message.
     * @param data The data for the message.
     * @return The ModbusMessage that is appropriate.
     * @throws IOException If the registered class's constructor throws an exception. Non-IO
     *             exceptions are wrapped in an IOException.
     * @exception IllegalStateException If a class registered a specific function fails to fulfill
     *                the toplevel usage requirements. These are transformed from
     *                NoSuchMethodException, InstantiationException and IllegalAccessException.
     */
    private static ModbusMessage buildSubclass(boolean ack, Short sequence, Short protocol,
            Byte station, Byte function, byte[] data) throws IOException {
        // The lookup masks the error bit, so an error response to a registered function is still
        // built by that subclass, and the function value passed on keeps its 0x80 bit.
        Class<? extends ModbusMessage> c = getMessageType(function);
        
        if (c == null) {
            // Unregistered codes fall back to the generic class, which has no acknowledgment flag,
            // so ack is only used by registered subclasses.
            return new ModbusMessage(sequence, protocol, station, function, data);
        }
        
        Constructor<? extends ModbusMessage> cr;
        try {
            cr = findSubclassConstructor(c);
        }
        catch (NoSuchMethodException nsme) {
            throw new IllegalStateException(String.format("Class %s does not "
                    + "have a proper ModbusMessage constructor", c.getName()), nsme);
        }
        
        // Build the object according to the documented requirements
        try {
            // The constructor is checked during registration, so failures here normally come from
            // the subclass's own parsing. Sequence, protocol, station and function unbox to the
            // primitive parameters.
            return cr.newInstance(ack, sequence, protocol, station, function, data);
        }
        catch (IllegalAccessException iae) {
            throw new IllegalStateException(String.format("Class %s does not "
                    + "have a proper ModbusMessage constructor", c.getName()), iae);
        }
        catch (InstantiationException ie) {
            // If the class is abstract, we could get this
            throw new IllegalStateException(String.format("Class %s does not "
                    + "have a proper ModbusMessage constructor", c.getName()), ie);
        }
        catch (InvocationTargetException ite) {
            // Check to see if it was an IOException; we like to throw those, so
            // I don't want to transform it
            if (ite.getCause() instanceof IOException) {
                // An IOException from the subclass is rethrown unwrapped, so callers of parse see
                // the subclass's own parsing error directly.
                throw (IOException) ite.getCause();
            }
            
            // Else, we want to throw an IOException, so just wrap it in one and
            // throw it along
            throw new IOException("Unexpected error parsing message: " + ite.getCause().getMessage(),
                    ite.getCause());
        }
    }
    
    // Data members
    
    // Modbus transport protocol field
    private Short sequence;
    
    // Actual modbus protocol stuff
    private Short protocol = PROT_MODBUS;
    // length field is generated
    private Byte station;
    private Byte function;
    private byte[] payload;
    
    // Protected constructor
    
    /**
     * A protected constructor, usable only by subclasses. This constructor should be used by
     * subclasses when a message is unparsed and whose response can only be filled in manually.
     * @param function The function code for the message.
     */
    protected ModbusMessage(Byte function) {
        // Only the function is set here. toStream throws IllegalStateException until setup and a
        // payload supply the rest, while protocol keeps its Modbus default.
        this.function = function;
    }
    
    /**
     * A protected constructor, usable only by subclasses. The generic message will be of the
     * correct Java type and the payload will have no additional encoding (ie, it will be exactly
     * what went over the wire without any parsing).
     * <p>
     * This can be used by a subclass's parse constructor to pass to the super when the data is
     * malformed in some way, and the calling code should either be prepared to deal with a
     * generic ModbusMessage or be hidden from the error.</p>
     * @param sequence The sequence of the message. Should be unique for any non-broadcast message.
     * @param protocol The protocol of the message.
     * @param station The target station for the message. Broadcast should use station 0.
     * @param function The function code for the message.
     * @param data The data for the message. It is copied.
     */
    protected ModbusMessage(Short sequence, Short protocol, Byte station, Byte function, byte[] data) {
        this.sequence = sequence;
        this.protocol = protocol;
        this.station = station;
        this.function = function;
        
        // Copy the data in to avoid any external modification
        if (data != null) {
            // A null data argument leaves the payload null, and toStream then refuses to write the
            // message.
            payload = new byte[data.length];
            System.arraycopy(data, 0, payload, 0, data.length);
        }
    }
    
    /**
     * Get a generic version of the current message. This is done by returning the result of calling
     * the 5-arg constructor with the same parameters that are stored in the message.
     * @return A generic version of the current message.
     */
    public ModbusMessage getGeneric() {
        // The constructor copies the array it is given, so the generic message does not share its
        // payload with this one. Values come from the getters, so subclass overrides of them
        // apply.
        return new ModbusMessage(getSequence(), getProtocol(), getStation(), getFunction(),
                getPayloadDirect());
    }
    
    /**
     * Setup a message parsed without one of the version constructors. This is equivalent to
     * calling:
     * 
     * <pre>
     * setSequence(seq);
     * setStation(station);
     * </pre>
     * 
     * @param seq The sequence number. Should be unique per station, where relevant.
     * @param station The destination station. Should be 0 for a broadcast.
     */
    public void setup(Short seq, Byte station) {
        this.sequence = seq;
        this.station = station;
    }
    
    /**
     * Construct a ModbusMessage from a byte array.
     * 
     * @param ack If the message is an acknowledgment, this is true.
     * 
     * @param msg The message data as a byte array.
     * 
     * @throws IOException If the data is too short, or if the message cannot be parsed.
     */
    public static ModbusMessage parse(boolean ack, byte[] msg) throws IOException {
        // Eight bytes is the fixed header: sequence 2, protocol 2, length 2, station 1 and
        // function 1. An 8-byte message with a length field of 2 has an empty payload.
        if (msg.length < 8) {
            logger.error(String.format("Message length %d, needs to be at least %d", msg.length, 8));
            throw new IOException("Modbus message too short");
        }
        
        // Bytes beyond what the length field announces are left unread in the array stream.
        return parse(ack, new ByteArrayInputStream(msg));
    }
    
    /**
     * Construct a ModbusMessage from data in the given InputStream.
     * 
     * @param ack If the message is an acknowledgment, this is true.
     * @param strm The stream to take the data from.
     * @throws IOException If something unexpected happens, such as: not enough data for the header
     *             or for the payload announced by the length field, or the protocol value itself
     *             was invalid (only Modbus (0) is recognized).
     */
    public static ModbusMessage parse(boolean ack, InputStream strm) throws IOException {
        DataInputStream din;
        
        // An existing DataInputStream is used as is rather than wrapped a second time.
        if (strm instanceof DataInputStream) {
            din = (DataInputStream) strm;
        }
        else {
            din = new DataInputStream(strm);
        }
        
        // Read in some data
        Short sequence = din.readShort();
        Short protocol = din.readShort();
        // Comparing a Short against a short constant unboxes it, so this compares values rather
        // than references. The sequence and protocol bytes have already been consumed when this
        // throws.
        if (protocol != PROT_MODBUS) {
            // NOTE: This doesn't reset the stream position
            logger.error(String.format("Protocol should be 0: %d", protocol));
            throw new IOException("Modbus message protocol not recognized");
        }
        Short len = din.readShort();
        // The length field is read as unsigned, so a raw value of (short) 0xFFFF means 65535 and
        // gives a 65533-byte payload rather than a negative size. It counts the station and
        // function bytes as well as the payload, which is why anything below 2 is rejected.
        if ((len & 0xFFFF) < 2) {
            logger.error(String.format("Length field %d, needs to be at least %d", len & 0xFFFF, 2));
            throw new IOException("Modbus message length field too small");
        }
        Byte station = din.readByte();
        Byte function = din.readByte();
        byte[] payload = new byte[(len & 0xFFFF) - 2];
        
        // readFully throws EOFException if the stream ends before the announced payload. The
        // header bytes stay consumed.
        din.readFully(payload);
        
        // Sanity checks finished, create the object
        return buildSubclass(ack, sequence, protocol, station, function, payload);
    }
    
    // Protocol methods
    public Short getSequence() {
        return sequence;
    }
    
    public void setSequence(Short seq) {
        this.sequence = seq;
    }
    
    public Short getProtocol() {
        return protocol;
    }
    
    public void setProtocol(Short prot) {
        this.protocol = prot;
    }
    
    /**
     * Value of the length field from the message. This is 2+length of payload.
     * 
     * @return Length
     */
    public short getLengthField() {
        // This is the payload size plus the station and function bytes. For example, a 4-byte
        // payload gives 6. The cast to short wraps for payloads over 65533 bytes, and a payload
        // must be set before calling this.
        short length = (short) (payload.length + 2);
        length &= 0xFFFF;
        
        return length;
    }
    
    // Header functions
    public Byte getStation() {
        return station;
    }
    
    public void setStation(Byte station) {
        this.station = station;
    }
    
    public Byte getFunction() {
        return function;
    }
    
    public void setFunction(Byte function) {
        this.function = function;
    }
    
    /**
     * Get whether the current message is an acknowledgment, or a request. Requests return null for
     * this, acknowledgments implement it.
     * @return See above description.
     */
    public Boolean isAcknowledgment() {
        // Null means the message does not say whether it is an acknowledgment. Acknowledgment
        // subclasses override this.
        return null;
    }
    
    /**
     * Get whether the message is an error message, or something else. Requests return null for
     * this, acknowledgments implement it.
     * @return See above description.
     */
    public Boolean isError() {
        // Null means the error state is not known at this level. Acknowledgment subclasses
        // override this.
        return null;
    }
    
    /**
     * Returns a String containing an error message contained within some messages' payload. By
     * default, this function returns null.
     * @return The error message, or null if there is none.
     */
    public String getErrorMessage() {
        return null;
    }
    
    /**
     * Get the payload data. This method copies the data to avoid external modification, so it is
     * best to use these sparingly, and only when necessary.
     * 
     * @return The payload, or null if none is set.
     */
    public byte[] getPayload() {
        if (payload == null) {
            return null;
        }
        
        byte[] ret = new byte[payload.length];
        System.arraycopy(payload, 0, ret, 0, ret.length);
        return ret;
    }
    
    /**
     * Set the payload data. The data is copied.
     * 
     * @param data The payload to set.
     */
    public void setPayload(byte[] data) {
        if (data == null) {
            payload = null;
        }
        else {
            // The existing array is reused when the length matches, so an array obtained earlier
            // from getPayloadDirect sees the new contents.
            if (payload == null || payload.length != data.length) {
                payload = new byte[data.length];
            }
            
            System.arraycopy(data, 0, payload, 0, data.length);
        }
    }
    
    /**
     * This function is similar to getPayload, but returns a reference to the message's payload
     * rather than making a copy. Best used only by protected methods.
     * @return Message payload.
     */
    protected byte[] getPayloadDirect() {
        return payload;
    }
    
    /**
     * This function is similar to setPayload but stores the given array without copying it. It
     * should only be used by protected methods.
     * @param payload The new payload.
     */
    protected void setPayloadDirect(byte[] payload) {
        // The caller keeps a reference to this array, and later changes to it are visible in the
        // message and in what toStream writes.
        this.payload = payload;
    }
    
    // Utility functions
    /**
     * Find the total length of the message, including both Modbus and Modbus/TCP header data, and
     * the payload.
     * @return Length of the message.
     */
    public int getMessageLength() {
        // Assumes a payload is set. For example, a 4-byte payload gives 4 + 8 header bytes = 12.
        return payload.length + 2 // Sequence
                + 2 // Protocol
                + 2 // Length field
                + 1 // Station
                + 1; // Function
    }
    
    /**
     * Get the message in byte format.
     */
    @Override
    public byte[] getBytes() {
        // The buffer is sized to the exact message length, so it never has to grow.
        ByteArrayOutputStream bout = new ByteArrayOutputStream(getMessageLength());
        try {
            toStream(bout);
        }
        catch (IOException ioe) {
            // Should never happen on a byte stream
            logger.error("Unexpected IOException writing to a byte array", ioe);
            throw new RuntimeException("Unexpected IOException writing to a byte array: "
                    + ioe.getMessage(), ioe);
        }
        
        return bout.toByteArray();
    }
    
    @Override
    public void toStream(OutputStream strm) throws IOException {
        // Getters are used instead of fields so subclasses that compute their header or payload on
        // demand control what is written.
        Short sequence = getSequence();
        Short protocol = getProtocol();
        Byte station = getStation();
        Byte function = getFunction();
        byte[] payload = getPayload();
        
        // Every field is checked before anything is written, so a failure never leaves a partial
        // header in the stream.
        if (sequence == null) throw new IllegalStateException("Sequence not set");
        if (protocol == null) throw new IllegalStateException("Protocol not set");
        if (station == null) throw new IllegalStateException("Station not set");
        if (function == null) throw new IllegalStateException("Function not set");
        if (payload == null) throw new IllegalStateException("Payload not set");
        
        DataOutputStream dout;
        
        if (strm instanceof DataOutputStream) {
            dout = (DataOutputStream) strm;
        }
        else {
            // The wrapper is flushed but not closed, so the caller's stream stays open after
            // writing.
            dout = new DataOutputStream(strm);
        }
        
        // DataOutputStream writes big-endian, matching the order parse reads with DataInputStream.
        dout.writeShort(sequence.shortValue());
        dout.writeShort(protocol.shortValue());
        dout.writeShort(getLengthField());
        dout.writeByte(station.byteValue());
        dout.writeByte(function.byteValue());
        dout.write(payload);
        dout.flush();
    }
    
    /**
     * Return a string that describes the contents of the payload in some human-readable format.
     * @return See above description.
     */
    public String describePayload() {
        return describePayload(0);
    }
    
    /**
     * Return a string that describes the contents of the payload in some human-readable format,
     * indented by the given number of spaces.
     * @param indentCount The number of spaces to indent.
     * @return See above description.
     */
    public String describePayload(int indentCount) {
        return describePayload(Utils.multiplyChar(' ', indentCount));
    }
    
    /**
     * Return a string that describes the specific contents of the payload in some human-readable
     * format, given knowledge of the contents of the message to which this is a response.
     * @param request The message to which this message is a response; the purpose of this being to
     *            allow more accurate describing of some messages.
     * @return See above description.
     */
    public String describePayload(ModbusMessage request) {
        return describePayload(request, 0);
    }
    
    /**
     * Return a string that describes the specific contents of the payload in some human-readable
     * format, given knowledge of the contents of the message to which this is a response, indented
     * by the given number of spaces.
     * @param request The message to which this message is a response; the purpose of this being to
     *            allow more accurate describing of some messages.
     * @param indentCount The number of spaces to indent. Useful if the response is embedded within
     *            another message.
     * @return See above description.
     */
    public String describePayload(ModbusMessage request, int indentCount) {
        return describePayload(request, Utils.multiplyChar(' ', indentCount));
    }
    
    /**
     * Return a string that describes the contents of the payload in some human-readable format.
     * @param indent The indentation to apply to the resulting lines.
     * @return See above description.
     */
    public String describePayload(String indent) {
        StringBuilder sb = new StringBuilder();
        
        // One line is written per byte, with no newline after the last one. A payload must be set.
        for (int i = 0; i < payload.length; i++) {
            sb.append(String.format("%sData(%3d):  %s", indent, i, describeByte(payload[i])));
            
            if (i < payload.length - 1) {
                sb.append("\n");
            }
        }
        
        return sb.toString();
    }
    
    /**
     * This is similar to the 1-arg describePayload(ModbusMessage), except that you may choose an
     * indent also.
     * @param request The message to which this is a response.
     * @param indent The indentation to apply to the resulting lines.
     * @return See above description.
     */
    public String describePayload(ModbusMessage request, String indent) {
        // The base class does not use the request and describes this message's own payload.
        return describePayload(indent);
    }
    
    /**
     * Build a string describing a single byte in a human-readable format.
     * @param b The byte to describe.
     * @return See above description.
     */
    public static String describeByte(byte b) {
        StringBuilder sb = new StringBuilder();
        // The byte is masked to show it unsigned. For example, (byte) 0xA5 gives "0xa5   (  165)
        // [1010 0101]".
        sb.append(String.format("0x%1$02x   (%1$5d) [", b & 0xFF));
        for (int i = 7; i >= 0; i--) {
            // The space before bit 3 splits the two nibbles.
            if (i == 3) {
                sb.append(' ');
            }
            
            // Sign extension of the byte only affects bits above 7, so testing bits 0 to 7 gives
            // the raw wire bits.
            if ((b & (1 << i)) == 0) {
                sb.append('0');
            }
            else {
                sb.append('1');
            }
        }
        
        sb.append(']');
        
        return sb.toString();
    }
    
    /**
     * Create a string representation of all of the header data for this message, and a description
     * of its payload data. Equivalent to calling {@code toString(0)}.
     * @return See above description.
     */
    @Override
    public String toString() {
        return toString(0);
    }
    
    /**
     * Same as toString, but indents text by a given number of spaces.
     * @param indentCount Number of spaces to indent.
     * @return See above description.
     */
    public String toString(int indentCount) {
        return toString(Utils.multiplyChar(' ', indentCount));
    }
    
    /**
     * Create a string representation of all of the header data for this message, and a description
     * of its payload data.
     * @param indent The indentation to apply to the resulting lines.
     * @return See above description.
     */
    public String toString(String indent) {
        Short sequence = getSequence();
        Short protocol = getProtocol();
        Byte station = getStation();
        Byte function = getFunction();
        byte[] payload = getPayload();
        
        StringBuilder sb = new StringBuilder();
        
        // Message sequence
        if (sequence != null) {
            // The mask displays the sequence unsigned, so (short) -1 shows as 0xffff (65535).
            sb.append(String.format("%1$sSequence: 0x%2$04x   (%2$5d)\n", indent, sequence & 0xFFFF));
        }
        else {
            sb.append(String.format("%1$sSequence:          (Unset)\n", indent));
        }
        
        // Protocol
        if (protocol != null) {
            sb.append(String.format("%1$sProtocol: 0x%2$04x   (%2$5d) %3$s\n", indent,
                    protocol & 0xFFFF, getProtocolString(protocol)));
        }
        else {
            sb.append(String.format("%1$sProtocol:          (Unset)\n", indent));
        }
        
        // Length
        if (payload != null) {
            sb.append(String.format("%1$sLength:   0x%2$04x   (%2$5d)\n", indent, getLengthField()
                    & 0xFFFF));
        }
        else {
            sb.append(String.format("%1$sLength:            (Unset)\n", indent));
        }
        
        // Station
        if (station != null) {
            sb.append(String.format("%1$sStation:    0x%2$02x   (  %2$3d)\n", indent, station & 0xFF));
        }
        else {
            sb.append(String.format("%1$sStation:         (Unset)\n", indent));
        }
        
        // Function
        if (function != null) {
            sb.append(String.format("%1$sFunction:   0x%2$02x   (  %2$3d) %3$s\n", indent,
                    function & 0xFF, getFunctionString(function)));
        }
        else {
            sb.append(String.format("%1$sFunction:        (Unset)\n", indent));
        }
        
        // Payload
        if (payload == null) {
            sb.append(String.format("%1$sData:               (Unset)\n", indent));
        }
        else if (payload.length == 0) {
            sb.append(String.format("%1$sData:               ( None)\n", indent));
        }
        else {
            // A payload is non-null and non-empty on this branch, so describePayload always has
            // bytes to list.
            sb.append(describePayload(indent));
        }
        
        return sb.toString();
    }
    
    /**
     * Create a string representation of all of the header data for this message, and a description
     * of its payload data, where this message is the response to the provided request message.
     * @param request The request to which this message is a response.
     * @return See above description.
     */
    public String toString(ModbusMessage request) {
        return toString(request, 0);
    }
    
    /**
     * Same as toString(ModbusMessage), but indents text by a given number of spaces.
     * @param request The request to which this message is a response.
     * @param indentCount The number of spaces to indent.
     * @return See above description.
     */
    public String toString(ModbusMessage request, int indentCount) {
        return toString(request, Utils.multiplyChar(' ', indentCount));
    }
    
    /**
     * Create a string representation of all of the header data for this message, and a description
     * of its payload data, where this message is the response to the provided request message.
     * @param request The request to which this message is a response.
     * @param indent The indentation to apply to the resulting lines.
     * @return See above description.
     */
    public String toString(ModbusMessage request, String indent) {
        Short sequence = request.getSequence();
        Short protocol = request.getProtocol();
        Byte station = request.getStation();
        Byte function = request.getFunction();
        byte[] payload = getPayload();
        // The first line names this message's own function. The header lines after it use the
        // request's fields, while the length and data lines describe this message's payload.
        Byte baseFunction = getFunction();
        StringBuilder sb = new StringBuilder();
        
        // Say this is an acknowledgment
        if (baseFunction != null) {
            sb.append(String.format("%sAcknowledgment to %s\n", indent,
                    getFunctionString(baseFunction)));
        }
        else {
            sb.append(String.format("%sAcklowledgment to (Unset)\n", indent));
        }
        
        // Same old structure again
        // Message sequence
        if (sequence != null) {
            sb.append(String.format("%1$sSequence: 0x%2$04x   (%2$5d)\n", indent, sequence & 0xFFFF));
        }
        else {
            sb.append(String.format("%1$sSequence:          (Unset)\n", indent));
        }
        
        // Protocol
        if (protocol != null) {
            sb.append(String.format("%1$sProtocol: 0x%2$04x   (%2$5d) %3$s\n", indent,
                    protocol & 0xFFFF, getProtocolString(protocol)));
        }
        else {
            sb.append(String.format("%1$sProtocol:          (Unset)\n", indent));
        }
        
        // Length
        if (payload != null) {
            sb.append(String.format("%1$sLength:   0x%2$04x   (%2$5d)\n", indent, getLengthField()
                    & 0xFFFF));
        }
        else {
            sb.append(String.format("%1$sLength:            (Unset)\n", indent));
        }
        
        // Station
        if (station != null) {
            sb.append(String.format("%1$sStation:    0x%2$02x   (  %2$3d)\n", indent, station & 0xFF));
        }
        else {
            sb.append(String.format("%1$sStation:         (Unset)\n", indent));
        }
        
        // Function
        if (function != null) {
            sb.append(String.format("%1$sFunction:   0x%2$02x   (  %2$3d) %3$s\n", indent,
                    function & 0xFF, getFunctionString(function)));
        }
        else {
            sb.append(String.format("%1$sFunction:        (Unset)\n", indent));
        }
        
        // Payload
        if (payload == null) {
            sb.append(String.format("%1$sData:               (Unset)\n", indent));
        }
        else if (payload.length == 0) {
            sb.append(String.format("%1$sData:               ( None)\n", indent));
        }
        else {
            sb.append(describePayload(indent));
        }
        
        return sb.toString();
    }
    
    /**
     * Return a human-readable string describing the given protocol value.
     * @param protocol The protocol value to describe.
     * @return See above description.
     */
    public static String getProtocolString(short protocol) {
        // A case label needs a compile-time constant, which PROT_MODBUS is, being static final and
        // initialized with a literal.
        switch (protocol) {
            case PROT_MODBUS:
                return "Modbus";
            
            default:
                return "(Unknown)";
        }
    }
    
    /**
     * Return a human-readable string describing the given function value. Will call
     * 'getFunctionName' on a registered subclass, falling back to the class's simple name; if no
     * subclass exists for that function code, returns "(Unknown)".
     * @param function The function code to describe.
     * @return See above description.
     */
    public static String getFunctionString(byte function) {
        // getMessageType masks the error bit, so an error code is named after its base function.
        Class<? extends ModbusMessage> c = getMessageType(function);
        if (c == null) {
            // No class to create or ask for a name, say "Unknown"
            logger.debug(String.format("No class registered for function code 0x%02x", function));
            return "(Unknown)";
        }
        
        // Default name for the tests that follow
        String name = c.getSimpleName();
        
        // Attempt to find the function name
        Method m = null;
        try {
            // getDeclaredMethod sees only methods declared directly on the registered class,
            // public or not. A name defined only on a superclass is not found, and the simple
            // class name is used instead.
            m = c.getDeclaredMethod("getFunctionName");
        }
        catch (NoSuchMethodException nsme) {
            logger.info(String.format("Class '%s' does not provide getFunctionName()", c.getName()),
                    nsme);
        }
        
        // If we have it, call it
        if (m != null) {
            try {
                // Passing null as the target matches the static method that registration expects.
                // Any failure below is only logged, and the simple class name is returned.
                name = m.invoke(null).toString();
            }
            catch (InvocationTargetException ite) {
                logger.warn(String.format("%s.getFunctionName() threw an exception", c.getName()), ite
                        .getCause());
            }
            catch (IllegalArgumentException iae) {
                logger.warn(String.format("%s.getFunctionName() is not static, or something weird happened",
                        c.getName()), iae);
            }
            catch (IllegalAccessException iae) {
                logger.warn(String.format("%s.getFunctionName() has incorrect "
                        + "permissions", c.getName()), iae);
            }
        }
        
        return name;
    }
}
