package com.evrerix.bep;

import com.evrerix.Modem.DeviceID;
import com.evrerix.io.LimitedInputStream;
import com.evrerix.util.Conversion;
import com.evrerix.util.Utils;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * A BEP message.
 */
public class BEPMessage implements Iterable<PayloadNode> {
    // Support globals
    private static final Logger logger = Logger.getLogger(Utils.thisClassName());
    /**
     * Guards sequence. The counter starts at 1 and, being an int, wraps to Integer.MIN_VALUE after
     * Integer.MAX_VALUE.
     */
    private static final Object sequenceLock = new Object();
    private static int sequence = 1;

    /**
     * Generate the next sequence number to use in a message.
     * 
     * @return A new sequence number.
     */
    public static int getNewSequence() {
        // The post-increment under the lock gives each caller a distinct value within one JVM: the
        // first call returns 1, the next 2.
        synchronized (sequenceLock) {
            return sequence++;
        }
    }


    // Registered node types
    private static Map<Long, Map<Integer, Class<? extends PayloadNode>>> registeredNodes =
        new HashMap<Long, Map<Integer, Class<? extends PayloadNode>>>();

    /**
     * Register a new node type for a given payload mask and version. If more than one pair of
     * values can map to the same node type, register multiple masks and versions that point to the
     * same class.
     * 
     * @param mask The payload indicator mask. That is, the subset of bits in the payload
     *        indicator used by the node to indicate its type. All bits set in the version must be
     *        enabled in this mask.
     * @param version The node version, taken from the mask indicated by the mask parameter.
     * @param nodeClass The class that will be instantiated when an in-bound message contains a
     *        payload with the given mask and version.
     * @throws IllegalArgumentException Thrown if the mask does not enable all bits contained in the
     *         version.
     * @throws IllegalStateException Thrown if the mask and version pair are already in use.
     */
    public static void registerNodeType(long mask, int version,
        Class<? extends PayloadNode> nodeClass) throws IllegalStateException {
        // Verify that the combination makes sense (because this is 'easy')
        if ((mask & 0xffffffff00000000L) == 0) {
            // A mask with no upper 32 bits selects the primary 32-bit payload indicator, and the
            // version must fit inside it. Example: mask 0x0003 accepts versions 1, 2 and 3 but not
            // 4.
            if ((version & (int)(mask & 0xffffffffL)) != version) {
                throw new IllegalArgumentException(
                    String.format("Version 0x%x does not match mask 0x%x", version, mask));
            }
        }
        else {
            // Any upper bit set means the mask targets the secondary indicator (header byte 8),
            // kept in the upper 32 bits. The version is checked against those bits shifted down.
            if ((version & (int)((mask >> 32) & 0xffffffffL)) != version) {
                throw new IllegalArgumentException(String.format(
                    "Version 0x%x does not match mask 0x%x for secondary payload field", version,
                    mask));
            }
        }

        // registeredNodes is a plain HashMap shared by every registration and lookup, so all
        // access goes through this one lock.
        synchronized (registeredNodes) {
            // Verify that it is not in use
            if (registeredNodes.containsKey(mask)) {
                // Only the exact mask/version pair is exclusive. Other versions under the same
                // mask, or one class under several pairs, are allowed.
                if (registeredNodes.get(mask).containsKey(version)) {
                    // It is in use
                    throw new IllegalStateException(String.format(
                        "Duplicate node class: mask 0x%x, version %d", mask, version));
                }
            }

            // It is not in use, we are in business
            Map<Integer, Class<? extends PayloadNode>> versions = registeredNodes.get(mask);
            if (versions == null) {
                versions = new HashMap<Integer, Class<? extends PayloadNode>>();
                registeredNodes.put(mask, versions);
            }

            versions.put(version, nodeClass);
        }
    }

    /**
     * Register a new node type for a given payload mask and version. If more than one pair of
     * values can map to the same node type, register multiple masks and versions that point to the
     * same class.
     * <p/>
     * This overload figures out which class it was called from and treats it as the node class to
     * register. Therefore, it must be called directly from the class to be registered, and should
     * not be extended by any derived classes.
     * 
     * @param mask See other overload.
     * @param version See other overload.
     * @throws IllegalArgumentException See other overload.
     * @throws IllegalStateException See other overload.
     * @throws RuntimeException Thrown if the class hierarchy does not place this method below an
     *         instance of InfoNode in the call stack.
     */
    @SuppressWarnings("unchecked")
    public static void registerNodeType(long mask, int version) throws IllegalStateException,
        RuntimeException {
        try {
            // Throwing and catching captures the current call stack, with the innermost frames
            // first.
            throw new Throwable();
        }
        catch (Throwable t) {
            StackTraceElement[] elements = t.getStackTrace();

            // The first frame whose class is a PayloadNode subtype wins. BEPMessage's own frames
            // are skipped because it does not extend PayloadNode, so a call from a payload class's
            // static initializer resolves to that class.
            for (StackTraceElement element : elements) {
                Class<?> c;

                try {
                    c = Class.forName(element.getClassName());
                }
                catch (ClassNotFoundException cnfe) {
                    throw new RuntimeException("Cannot locate class in call stack: "
                        + cnfe.getMessage(), cnfe);
                }

                if (PayloadNode.class.isAssignableFrom(c)) {
                    BEPMessage.registerNodeType(mask, version, (Class<PayloadNode>)c);
                    return;
                }
            }

            // It must not have been found on the stack
            throw new RuntimeException("Call stack did not include an instance of InfoNode");
        }
    }

    /**
     * Get a map of all registered payloads. The keys to the map are the payload masks, and the
     * elements map to collections of allowed version fields for their corresponding payload masks.
     * <p/>
     * This method returns an independent copy of the registered node types map. It is not
     * synchronized with the real map and therefore does not reflect changes made later.
     * 
     * @return A copy of the map of registered node types.
     */
    public static Map<Long, Set<Integer>> getRegisteredNodeTypes() {
        // Copying under the lock lets callers iterate the result without holding the lock. The
        // version sets are copied too, so later registrations never appear in it.
        Map<Long, Set<Integer>> map = new HashMap<Long, Set<Integer>>();

        synchronized (registeredNodes) {
            for (Map.Entry<Long, Map<Integer, Class<? extends PayloadNode>>> entry : registeredNodes
                .entrySet()) {
                map.put(entry.getKey(), new HashSet<Integer>(entry.getValue().keySet()));
            }
        }

        return map;
    }

    /**
     * Instantiate an instance of the InfoNode subclass registered for the given payload mask and
     * version. The given mask and version must be 'pure', meaning that they come from a single
     * mask/version field--you can use
     * {@link #registerNodeType(long, int, Class) registerNodeType(long, int, Class)} to register the
     * same class for multiple masks or versions.
     * <p/>
     * Classes must have:
     * <ul>
     * <li>An accessible constructor without arguments.
     * <li>A registration of the mask/version pair that they respond to, through
     * <code>BEPMessage.registerNodeType(long, int)</code>.
     * </ul>
     * 
     * @param mask The payload mask.
     * @param version The payload version.
     * @throws InvocationTargetException If the constructor for the given class throws an exception.
     * @throws IllegalArgumentException If the mask/version are unrecognized.
     * @throws IllegalStateException If the registered class does not fit the semantics expected of
     *         an InfoNode subclass. Either it does not have a no-argument constructor, it is not
     *         accessible to reflective construction, or it can't be instantiated at all (for
     *         example, it is abstract).
     * @return An instance of the InfoNode subclass registered for the given payload mask and
     *         version.
     */
    public static PayloadNode instantiateNode(long mask, int version)
        throws InvocationTargetException, IllegalArgumentException, IllegalStateException {
        Class<? extends PayloadNode> nodeClass;

        // Only the lookup is locked. Construction runs outside the lock, so registration is not
        // blocked while a constructor runs.
        synchronized (registeredNodes) {
            Map<Integer, Class<? extends PayloadNode>> versions = registeredNodes.get(mask);
            if (versions == null) {
                throw new IllegalArgumentException(String.format("Unrecognized mask: 0x%x", mask));
            }

            nodeClass = versions.get(version);
            if (nodeClass == null) {
                throw new IllegalArgumentException(String.format(
                    "Unrecognized mask/version combo: 0x%x/%d", mask, version));
            }
        }

        // Try to call the constructor
        Constructor<? extends PayloadNode> constructor;
        try {
            // getConstructor finds only a public no-argument constructor; a non-public one counts
            // as missing here.
            constructor = nodeClass.getConstructor();
        }
        catch (NoSuchMethodException nsme) {
            throw new IllegalStateException(String.format(
                "Class '%s' does not have a no-argument constructor", nodeClass.getName()), nsme);
        }

        try {
            return constructor.newInstance();
        }
        catch (InstantiationException ie) {
            throw new IllegalStateException(String.format(
                "Class '%s' cannot be instantiated: %s", nodeClass.getName(), ie.getMessage()), ie);
        }
        catch (IllegalAccessException iae) {
            throw new IllegalStateException(
                String
                    .format(
                        "Class '%s' has insufficient permissions on its no-argument constructor to allow reflective construction: %s",
                        nodeClass.getName(), iae.getMessage()), iae);
        }
    }


    // Option flags
    private static final int OPT_BIGENDIAN = 0x08;
    private static final int OPT_COMPRESSED = 0x04;
    private static final int OPT_ENCRYPTED = 0x02;
    private static final int OPT_REQUIRE_ACK = 0x01;

    /**
     * Only the low nibble of header byte 11 carries the protocol version. The upper bits are
     * ignored on read and cleared on write.
     */
    private static final int MASK_PROTOCOL_VERSION = 0x0f;

    // Protocol versions
    private static final int VERSION_1 = 1;

    // Application identifiers
    public static final int APPID_AVL = 1;
    public static final int APPID_RESERVED = 2;
    public static final int APPID_MOM = 3;
    public static final int APPID_INITCFG = 4;

    // BEP header size for v1
    private static final int BEP_HEADER_SIZE = 24;


    // Static initialization
    static {
        // Instantiate every payload class once, which runs its static initializer; each one
        // registers its mask and version there
        new ModemInfoPayload_v1();
        new ModemInfoPayload_v2();
        new ModemInfoPayload_v3();
        new RFPayload_v1();
        new RFPayload_v2();
        new IOPayload_v1();
        new GPSPayload_v1();
        new OdometerPayload_v1();
        new IPPayload_v1();
        new AuthenticationPayload_v1();
        new ActionPayload_v1();
    }


    // Members
    private DeviceID devID;
    private boolean requireACK;
    private boolean encrypted;
    private boolean compressed;
    private boolean bigEndian;
    private int applicationID;
    private int protocolVersion;
    private int seq;
    private int eventID;
    private boolean acknowledgment;
    private int ackSeq;

    // Info nodes do not know their table sequence numbers, but the position marker should be
    // sufficient in most cases
    // The actual payload indicators are stored in the nodes themselves as well
    private List<PayloadNode> nodes;


    /**
     * Create a new message with the given data.
     * 
     * @param data Raw data to parse into a BEP message.
     * @param isAck Is the data an acknowledgment?
     * @throws IOException If data does not contain a valid BEP message.
     */
    public BEPMessage(byte[] data, boolean isAck) throws IOException {
        this(new ByteArrayInputStream(data), isAck);
    }

    /**
     * Read a message from an input stream by interpreting its payload mask and calling the loader
     * method for an appropriate node to read in the data.
     * 
     * @param stream The stream to read from.
     * @param isAck Is the data an acknowledgment?
     * @throws IOException If an I/O error occurs, or the data contains invalid payload types.
     */
    public BEPMessage(InputStream stream, boolean isAck) throws IOException {
        // Wrap the stream in one that will not read past the length we subsequently read
        LimitedInputStream limited = new LimitedInputStream(stream);
        DataInputStream dis = new DataInputStream(limited);

        // Header layout, 24 bytes: 0-7 device ID, 8 secondary payload indicator, 9 options, 10
        // application ID, 11 protocol version, 12-15 sequence, 16-17 length, 18-19 event ID, 20-23
        // ACK sequence or primary payload indicator. The device ID is little-endian on the wire,
        // hence the reverse after readLong.
        devID = new DeviceID(Conversion.reverse(dis.readLong()));

        byte payloadIndicator1 = dis.readByte();

        byte options = dis.readByte();
        bigEndian = (options & OPT_BIGENDIAN) != 0;
        compressed = (options & OPT_COMPRESSED) != 0;
        encrypted = (options & OPT_ENCRYPTED) != 0;
        requireACK = (options & OPT_REQUIRE_ACK) != 0;

        applicationID = (dis.readByte() & 0xff);

        protocolVersion = (dis.readByte() & MASK_PROTOCOL_VERSION);
        if (protocolVersion != VERSION_1) {
            if (logger.isDebugEnabled()) {
                logger
                    .debug(String
                        .format(
                            "Received partial message (bad protocol version) from %s: \n  Payload mask: 0x%02x\n  Big Endian:   %b\n  Compressed:   %b\n  Encrypted:    %b\n  Require ACK:  %b\n  App ID:       %d\n  Proto Vers:   %d",
                            devID.toString(), payloadIndicator1, bigEndian, compressed, encrypted,
                            requireACK, applicationID, protocolVersion));

                logger.debug(String.format("Bad data read from stream: %08x%02x%02x%02x%02x",
                    Conversion.reverse(devID.longValue()), payloadIndicator1, options,
                    applicationID, protocolVersion));
            }

            // This is thrown before the length is known, so only the first 12 bytes of this
            // message have been consumed and nothing is discarded.
            throw new IOException("Unknown BEP protocol version: " + protocolVersion);
        }

        // Multi-byte header fields are little-endian, while DataInputStream reads big-endian, so
        // each one is reversed.
        seq = Conversion.reverse(dis.readInt());

        // Limit to the number of bytes we are given
        int len = Conversion.reverse(dis.readShort()) & 0xffff;
        logger.debug(String.format("Reading a %d byte message", len));
        // Everything read after this point is bounded by the limit, including the event ID and
        // bytes 20-23.
        limited.setLimit(len);

        try {
            eventID = Conversion.reverse(dis.readShort());
            int payloadIndicator2;
            if (isAck) {
                acknowledgment = true;
                ackSeq = Conversion.reverse(dis.readInt());
                // An ACK uses bytes 20-23 for the acknowledged sequence, so it has no primary
                // indicator and can carry only secondary-field payloads.
                payloadIndicator2 = 0;
            }
            else {
                // Unlike the other header fields, the primary indicator is taken in stream
                // (big-endian) order, matching intToBytes in getBytes.
                payloadIndicator2 = dis.readInt();
            }

            int payloadUnknown1 = payloadIndicator1;
            int payloadUnknown2 = payloadIndicator2;
            // Working on a snapshot means the loop does not hold the registry lock.
            Map<Long, Set<Integer>> allNodes = getRegisteredNodeTypes();
            Map<Long, Integer> innerNodes = new HashMap<Long, Integer>();

            // Flesh up a map of mask/version values
            for (Map.Entry<Long, Set<Integer>> entry : allNodes.entrySet()) {
                long mask = entry.getKey();
                int version;

                // Each registered mask claims its bits: they are cleared from the unknown copy,
                // and the masked bits become the version. Version 0 means that payload is absent.
                // Example: primary indicator 0x0001 under mask 0x0003 gives version 1, while
                // 0x0002 gives version 2, which is rejected unless registered.
                if ((mask & 0xffffffff00000000L) == 0) {
                    version = payloadIndicator2 & (int)(mask & 0xffffffffL);
                    payloadUnknown2 = payloadUnknown2 & ~(int)(mask & 0xffffffffL);
                }
                else {
                    version = payloadIndicator1 & (int)((mask >> 32) & 0xffffffffL);
                    payloadUnknown1 = (int)(payloadUnknown1 & ~((mask >> 32) & 0xffffffffL));
                }

                if (version != 0) {
                    if (entry.getValue().contains(version)) {
                        innerNodes.put(mask, version);
                    }
                    else {
                        throw new IOException(String.format(
                            "Unknown payload mask/version: 0x%x/%d", mask, version));
                    }
                }
            }

            // A bit no registered mask covers fails the whole message, since no node exists to
            // consume its bytes.
            if (payloadUnknown2 != 0) {
                throw new IOException(String.format(
                    "Message contains unknown payloads: 0x%x", payloadUnknown2));
            }

            if (payloadUnknown1 != 0) {
                throw new IOException(String.format(
                    "Message contains unknown secondary payloads: 0x%x", payloadUnknown1));
            }

            // Read the payloads
            nodes = new LinkedList<PayloadNode>();
            for (Map.Entry<Long, Integer> entry : innerNodes.entrySet()) {
                try {
                    PayloadNode node =
                        BEPMessage.instantiateNode(entry.getKey(), entry.getValue());
                    nodes.add(node);
                }
                catch (IllegalArgumentException iae) {
                    // An unregistered pair is a data problem and surfaces as IOException. A
                    // registered class that cannot be built, or whose constructor throws, escapes
                    // as RuntimeException.
                    throw new IOException("Bad BEP message: " + iae.getMessage(), iae);
                }
                catch (IllegalStateException ise) {
                    throw new RuntimeException("Bad Payload class: " + ise.getMessage(), ise);
                }
                catch (InvocationTargetException ite) {
                    throw new RuntimeException("Payload class failed to initialize: "
                        + ite.getMessage(), ite);
                }
            }

            // Order them by their position
            PayloadNode[] nodeArray = nodes.toArray(new PayloadNode[nodes.size()]);
            // innerNodes is a HashMap, so its order is arbitrary. Sorting by position restores the
            // wire order that getBytes also produces, and nodes must read in exactly that order.
            Arrays.sort(nodeArray);
            nodes = Utils.makeLinkedList(nodeArray);

            // Feed the info node their data
            for (PayloadNode node : nodes) {
                node.readData(dis);
            }
        }
        finally {
            // It is probable that some nodes cannot read their full length
            // Discard the remaining data up to the end of the message to make sure that the next
            // reader of this stream gets the right bytes
            // This has the added benefit of preventing multiple reads if some (or all) nodes never
            // read data
            limited.discardToCompletion();
        }
    }

    /**
     * Create a new message with the given data. Payloads can be added after creation using
     * {@link #addInfoNode(PayloadNode)}.
     * 
     * @param devID Device that this message is from or for.
     * @param requireACK Whether this requires an ACK.
     * @param encrypted Whether the data is encrypted.
     * @param compressed Whether the data is compressed.
     * @param bigEndian Is the data big-endian or little-endian?
     * @param applicationID Which application ID? See the APPID_* constants.
     * @param protocolVersion Which BEP protocol version? See the VERSION_* constants.
     * @param seq Sequence number of this message.
     * @param eventID Which event is this message for?
     */
    public BEPMessage(DeviceID devID, boolean requireACK, boolean encrypted, boolean compressed,
        boolean bigEndian, int applicationID, int protocolVersion, int seq, int eventID) {

        this.devID = devID;
        this.requireACK = requireACK;
        this.encrypted = encrypted;
        this.compressed = compressed;
        this.bigEndian = bigEndian;
        this.applicationID = applicationID;
        this.protocolVersion = protocolVersion;
        this.seq = seq;
        this.eventID = eventID;

        nodes = new LinkedList<PayloadNode>();
    }

    /**
     * Iterate over the payload nodes contained in this message.
     */
    @Override
    public Iterator<PayloadNode> iterator() {
        // This iterates the live list, so removing through the iterator removes the payload from
        // the message.
        return nodes.iterator();
    }

    /**
     * Add an info node to the payloads in this message.
     * 
     * @param infoNode The payload node to add.
     */
    public void addInfoNode(PayloadNode infoNode) {
        // Because there is only one of any given type anyway, it doesn't matter where we keep them.
        nodes.add(infoNode);
    }

    /**
     * Get the device ID of this message's sender/recipient.
     * 
     * @return The sender of this message, or the intended recipient of this event.
     */
    public DeviceID getDeviceID() {
        return devID;
    }

    /**
     * Does this message require an ACK?
     */
    public boolean getRequireACK() {
        return requireACK;
    }

    /**
     * Is the data encrypted?
     */
    public boolean isEncrypted() {
        return encrypted;
    }

    /**
     * Is the data compressed?
     */
    public boolean isCompressed() {
        return compressed;
    }

    /**
     * Is the data big-endian?
     */
    public boolean isBigEndian() {
        return bigEndian;
    }

    /**
     * What is the sequence number of this event?
     */
    public int getSequence() {
        return seq;
    }

    /**
     * Get the application ID of this event.
     */
    public int getApplicationID() {
        return applicationID;
    }

    /**
     * Get the event ID of this event.
     */
    public int getEventID() {
        return eventID;
    }

    /**
     * Set whether this message is an acknowledgment. An acknowledgment just acknowledges receipt
     * of a message. ACKs can carry payloads.
     * 
     * @param ack Is this an acknowledgment?
     */
    public void setAcknowledgment(boolean ack) {
        acknowledgment = ack;
    }

    /**
     * Is this message an acknowledgment? See setAcknowledgment().
     * 
     * @return True if the general acknowledgment flag is set to true.
     */
    public boolean isAcknowledgment() {
        return acknowledgment;
    }

    /**
     * Set the sequence number that this acknowledgment is acknowledging.
     * 
     * @param seq The sequence number being acknowledged.
     */
    public void setAckSeq(int seq) {
        ackSeq = seq;
    }

    /**
     * Get the sequence number that this acknowledgment is acknowledging.
     * 
     * @return The sequence number being acknowledged.
     */
    public int getAckSeq() {
        return ackSeq;
    }

    /**
     * Generate the byte array for this message.
     * 
     * @return The byte array containing this message formatted as it should be by the BEP
     *         specification.
     */
    public byte[] getBytes() {
        List<byte[]> infoBytes = new LinkedList<byte[]>();
        int totalBytes = 0;

        // Build the header
        byte[] header = new byte[BEP_HEADER_SIZE];
        // Header fields follow the layout parsed in the stream constructor.
        Conversion.longToBytesLE(header, 0, devID.longValue());

        // Secondary payload indicator, filled in below
        header[8] = 0;

        header[9] = PayloadNode.buildFlags(requireACK, encrypted, compressed, bigEndian);
        header[10] = (byte)(applicationID & 0xff);
        header[11] = (byte)(protocolVersion & MASK_PROTOCOL_VERSION);
        Conversion.intToBytesLE(header, 12, seq);

        // The length covers the header plus payloads, e.g. 24 + a 5-byte GPS payload = 29. Values
        // over 65535 keep only their low 16 bits.
        Conversion.shortToBytesLE(header, 16, (short)(getLength() & 0xffff));
        Conversion.shortToBytesLE(header, 18, (short)(eventID & 0xffff));

        // Is this an ACK
        int payloadBits1 = 0;
        if (acknowledgment) {
            // It is an ACK--we must fill in the sequence number we are ACKing
            Conversion.intToBytesLE(header, 20, ackSeq);

            // Bytes 20-23 hold ackSeq here, leaving no room for primary payload bits. Only nodes
            // whose mask uses the upper 32 bits (secondary field, byte 8) are accepted.
            for (PayloadNode node : nodes) {
                if ((node.getMask() & 0xffffffff00000000L) == 0) {
                    throw new IllegalStateException(
                        "Non-ACK compatible payload found in ACK message: "
                            + node.getClass().getName());
                }

                header[8] |= node.getPayloadIndicator() & 0xff;
            }
        }
        else {
            // Not an ACK--we must fill in the payload indicator
            for (PayloadNode node : nodes) {
                if ((node.getMask() & 0xffffffff00000000L) == 0) {
                    // Primary payload bits
                    payloadBits1 |= node.getPayloadIndicator();
                }
                else {
                    // Secondary payload bits
                    header[8] |= node.getPayloadIndicator() & 0xff;
                }
            }

            // Big-endian, unlike the little-endian fields above; the parser reads it with an
            // unreversed readInt.
            Conversion.intToBytes(header, 20, payloadBits1);
        }

        infoBytes.add(header);
        totalBytes += header.length;

        // Generate a fixed-order version of the info nodes list for byte generation
        PayloadNode[] nodes = this.nodes.toArray(new PayloadNode[this.nodes.size()]);
        // The sorted copy gives the order the parser expects, while the stored list keeps
        // insertion order.
        Arrays.sort(nodes);

        // After the header come the info node chunks, lined up back-to-back
        for (PayloadNode node : nodes) {
            byte[] arr = node.getBytes();
            infoBytes.add(arr);
            totalBytes += arr.length;
        }

        // Arrange them all in one byte array
        int offset = 0;
        byte[] bytes = new byte[totalBytes];
        for (byte[] arr : infoBytes) {
            System.arraycopy(arr, 0, bytes, offset, arr.length);
            offset += arr.length;
        }

        return bytes;
    }

    /**
     * How many bytes will {@link #getBytes()} return?
     */
    public int getLength() {
        // This must equal the size of getBytes' output, so each node's getLength has to match the
        // length of its getBytes.
        int length = BEP_HEADER_SIZE;

        for (PayloadNode node : nodes) {
            length += node.getLength();
        }

        return length;
    }

    /**
     * Build an ACK for this message. This does not guarantee that the ACK will be properly
     * receivable; the requireACK parameter can be set to true to request an ACK for the ACK, which
     * may or may not be supported by both parties.
     * 
     * @param requireACK Should the ACK require an ACK?
     * @return A new message, having the same event ID as this one and a new sequence number, that
     *         acknowledges this message's sequence number. This message will have no payloads.
     */
    public BEPMessage buildACK(boolean requireACK) {
        // The ACK takes a fresh number from the global counter, keeps the event ID, and records
        // this message's sequence as ackSeq.
        BEPMessage ack =
            new BEPMessage(devID, requireACK, encrypted, compressed, bigEndian, applicationID,
                protocolVersion, getNewSequence(), eventID);

        ack.setAcknowledgment(true);
        ack.setAckSeq(getSequence());

        return ack;
    }

    @Override
    public String toString() {
        return toString(0);
    }

    /**
     * Produce a multi-lined string describing this event and its payloads.
     * 
     * @param indent How many spaces to indent all lines.
     */
    public String toString(int indent) {
        final String prefix = Utils.multiplyChar(' ', indent);

        PayloadNode[] nodes = this.nodes.toArray(new PayloadNode[this.nodes.size()]);
        Arrays.sort(nodes);
        StringBuilder value = new StringBuilder();

        if (acknowledgment) {
            value.append(String.format("%sBEP Acknowledgement\n", prefix));
        }
        else {
            value.append(String.format("%sBEP Message:\n", prefix));
        }

        value.append(String.format("%s  Modem ID: %s\n", prefix, devID.toString()));

        // Mask 1 is the secondary indicator (header byte 8), so it lists nodes whose mask uses the
        // upper 32 bits; Mask 2 below lists the primary ones.
        value.append(String.format("%s  Payload Mask 1:\n", prefix));
        for (PayloadNode node : nodes) {
            if ((node.getMask() & 0xffffffff00000000L) != 0) {
                value.append(String.format("%s    %s\n", prefix,
                    node.getClass().getSimpleName()));
                value.append(node.toString(indent + 6));
            }
        }

        value.append(String.format("%s  Options:\n", prefix));
        value.append(String.format("%s    Byte Order: %s\n", prefix,
            bigEndian ? "Big Endian" : "Little Endian"));
        value.append(String.format("%s    Compressed: %b\n", prefix, compressed));
        value.append(String.format("%s    Encrypted: %b\n", prefix, encrypted));
        value.append(String.format("%s    ACK required: %b\n", prefix, requireACK));
        value.append(String.format("%s    Application ID: %d\n", prefix, applicationID));
        value.append(String.format("%s    Protocol Version: %d\n", prefix, protocolVersion));

        value.append(String.format("%s  Sequence: %d\n", prefix, seq));
        value.append(String.format("%s  Event ID: %d\n", prefix, eventID));

        if (acknowledgment) {
            value.append(String.format("%s  ACK Seq: %d\n", prefix, ackSeq));
        }
        else {
            value.append(String.format("%s  Payload Mask 2:\n", prefix));
            for (PayloadNode node : nodes) {
                if ((node.getMask() & 0xffffffff00000000L) == 0) {
                    value.append(String.format("%s    %s\n", prefix,
                        node.getClass().getSimpleName()));
                    value.append(node.toString(indent + 6));
                }
            }
        }

        return value.toString();
    }
}
