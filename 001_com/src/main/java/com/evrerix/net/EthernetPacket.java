package com.evrerix.net;

import com.evrerix.util.Conversion;

/**
 * Represents an Ethernet packet. There are constructors that just take the transmission-layer
 * payload (EtherType in the header is set to the payload length), or with a given EtherType, just
 * the bytes (as if they came from an EthernetSocket).
 */
public class EthernetPacket {
    private EthernetAddress srcAddr;
    private EthernetAddress dstAddr;
    /**
     * Written to the header only when forceType is set or the value is at least 1536. Otherwise
     * getBytes writes the payload length in its place.
     */
    private short type = 0;
    private boolean forceType = false;
    /**
     * Never null after construction. getPayload and setPayload copy, so callers never share this
     * array.
     */
    protected byte[] payload;

    /**
     * Default constructor. Initializes the source and destination addresses to null and the payload
     * to a zero-length array.
     */
    public EthernetPacket() {
        dstAddr = null;
        srcAddr = null;

        payload = new byte[0];
    }

    /**
     * Create a new packet from bytes that came from an outside source. It will have null as its
     * src/dst addresses, but will have the same length as the buffer that is passed in. Use
     * setPayload() or setSrcAddr() and setDstAddr() to change the payload and addresses
     * respectively.
     *
     * @param bytes The bytes to load into the payload.
     */
    public EthernetPacket(byte[] bytes) {
        this(bytes, 0, bytes.length);
    }

    /**
     * Create a new packet from bytes that came from an outside source. It will have null as its
     * src/dst addresses, and a payload of the given length. Use
     * setPayload() or setSrcAddr() and setDstAddr() to change the payload and addresses
     * respectively.
     *
     * @param bytes  The source to copy the payload out of.
     * @param offset Where in bytes the payload starts.
     * @param length The length of the payload.
     */
    public EthernetPacket(byte[] bytes, int offset, int length) {
        this.payload = new byte[length];
        // The payload is a copy, so later changes to bytes do not affect the packet.
        System.arraycopy(bytes, offset, this.payload, 0, length);

        dstAddr = null;
        srcAddr = null;
    }

    /**
     * Create a new packet from bytes that came from an outside source. It will have null as its
     * src/dst addresses, and a payload of the given length. Use
     * setPayload() or setSrcAddr() and setDstAddr() to change the payload and addresses
     * respectively.
     *
     * @param bytes  The source to copy the payload out of.
     * @param offset Where in bytes the payload starts.
     * @param length The length of the payload.
     * @param type   The type of packet this is.
     */
    public EthernetPacket(byte[] bytes, int offset, int length, short type) {
        this(bytes, offset, length);
        this.type = type;
    }

    /**
     * Construct a packet with the given destination, and a zero-length payload. Use
     * setPayload() to put some bytes into the payload.
     *
     * @param dstAddr Destination address for the packet
     */
    public EthernetPacket(EthernetAddress dstAddr) {
        this.dstAddr = dstAddr;
        this.srcAddr = null;

        this.payload = new byte[0];
    }

    /**
     * Construct a packet with the given addresses and a zero-length payload. Use setPayload()
     * to put some bytes into the payload.
     *
     * @param srcAddr Source address for the packet
     * @param dstAddr Destination address for the packet
     */
    public EthernetPacket(EthernetAddress srcAddr, EthernetAddress dstAddr) {
        this.srcAddr = srcAddr;
        this.dstAddr = dstAddr;

        this.payload = new byte[0];
    }

    /**
     * Construct a packet with the given addresses and a zero-length payload. Use setPayload()
     * to put some bytes into the payload.
     *
     * @param srcAddr Source address for the packet
     * @param dstAddr Destination address for the packet
     * @param type    EtherType for the packet
     */
    public EthernetPacket(EthernetAddress srcAddr, EthernetAddress dstAddr, short type) {
        this(srcAddr, dstAddr);
        this.type = type;
    }

    /**
     * Construct a packet with a destination and a payload from an outside source.
     *
     * @param dstAddr Destination address for the packet
     * @param bytes   Payload to copy into the packet
     */
    public EthernetPacket(EthernetAddress dstAddr, byte[] bytes) {
        // The payload constructor runs first because this(...) must be the first statement. The
        // addresses are set afterwards.
        this(bytes);

        this.dstAddr = dstAddr;
        this.srcAddr = null;
    }

    /**
     * Construct a packet with a destination and a payload from an outside source.
     *
     * @param dstAddr Destination address for the packet
     * @param bytes   Payload to copy into the packet
     * @param offset  Where in bytes the payload starts
     * @param length  Length of the payload
     */
    public EthernetPacket(EthernetAddress dstAddr, byte[] bytes, int offset, int length) {
        this(bytes, offset, length);

        this.dstAddr = dstAddr;
        this.srcAddr = null;
    }

    /**
     * Construct a packet with a source, destination and a payload from an outside source.
     *
     * @param srcAddr Source address for the packet
     * @param dstAddr Destination address for the packet
     * @param bytes   Payload to copy into the packet
     */
    public EthernetPacket(EthernetAddress srcAddr, EthernetAddress dstAddr, byte[] bytes) {
        // Payload and destination are built first. The source is set afterwards, since the
        // delegated constructor leaves it null.
        this(dstAddr, bytes);
        this.srcAddr = srcAddr;
    }

    /**
     * Construct a packet with a source, destination and a payload from an outside source.
     *
     * @param srcAddr Source address for the packet
     * @param dstAddr Destination address for the packet
     * @param bytes   Payload to copy into the packet
     * @param offset  Where in bytes the payload starts
     * @param length  Length of the payload
     */
    public EthernetPacket(EthernetAddress srcAddr,
                          EthernetAddress dstAddr,
                          byte[] bytes,
                          int offset,
                          int length) {
        this(dstAddr, bytes, offset, length);
        this.srcAddr = srcAddr;
    }

    /**
     * Construct a packet with a source, destination and a payload from an outside source.
     *
     * @param srcAddr Source address for the packet
     * @param dstAddr Destination address for the packet
     * @param bytes   Payload to copy into the packet
     * @param offset  Where in bytes the payload starts
     * @param length  Length of the payload
     * @param type    EtherType for the packet
     */
    public EthernetPacket(EthernetAddress srcAddr,
                          EthernetAddress dstAddr,
                          byte[] bytes,
                          int offset,
                          int length,
                          short type) {
        this(srcAddr, dstAddr, bytes, offset, length);
        this.type = type;
    }

    /**
     * Construct a packet from a complete set of bytes. Bytes are interpreted as a destination
     * address, then a source, then an EtherType, then the payload. A trailing 4-byte checksum is
     * expected and is discarded. No checks are done on the length of the bytes.
     *
     * @param bytes  Raw bytes that were received over the network.
     * @param offset Where in bytes that the packet begins.
     */
    protected EthernetPacket(byte[] bytes, int offset) {
        // Destination address
        dstAddr = new EthernetAddress(bytes, offset);

        // Source address
        srcAddr = new EthernetAddress(bytes, offset + 6);

        // EtherType
        type = Conversion.bytesToShort(bytes, offset + 12);

        // The rest of the bytes are payload (minus the trailing checksum, which we'll discard since
        //     we are emulating the Socket interface)
        payload = new byte[bytes.length - offset - 18];
        // Layout from offset is 6 bytes destination, 6 source, 2 EtherType, payload, then a 4-byte
        // checksum. The 18 subtracted is the 14 header bytes plus the checksum; e.g. a 64-byte
        // frame at offset 0 gives a 46-byte payload. Fewer than offset + 18 bytes makes the size
        // negative and throws NegativeArraySizeException.
        System.arraycopy(bytes, offset + 14, payload, 0, payload.length);
    }

    /**
     * @return The source address of the packet.
     */
    public EthernetAddress getSrcAddr() {
        return srcAddr;
    }

    /**
     * Set the source address of this packet.
     */
    public void setSrcAddr(EthernetAddress srcAddr) {
        this.srcAddr = srcAddr;
    }

    /**
     * @return The destination address of this packet.
     */
    public EthernetAddress getDstAddr() {
        return dstAddr;
    }

    /**
     * Set the destination address of this packet.
     */
    public void setDstAddr(EthernetAddress dstAddr) {
        this.dstAddr = dstAddr;
    }

    /**
     * @return The EtherType of this packet.
     */
    public short getType() {
        return type;
    }

    /**
     * Set the EtherType of this packet.
     *
     * @param type The new EtherType.
     */
    public void setType(short type) {
        this.type = type;
    }

    /**
     * @return Whether to force the use of the type field as an EtherType, no matter how small the
     * value.
     */
    public boolean getForceType() {
        return forceType;
    }

    /**
     * Set whether to force the use of the type field as an EtherType, no matter how small the
     * value.
     *
     * @param flag The new value of the forcing flag.
     */
    public void setForceType(boolean flag) {
        this.forceType = flag;
    }

    /**
     * @return The bytes of the current payload.
     */
    public byte[] getPayload() {
        // Returns a copy so callers cannot change the stored payload.
        byte[] payload = new byte[this.payload.length];
        System.arraycopy(this.payload, 0, payload, 0, payload.length);

        return payload;
    }

    /**
     * Set the payload to the given bytes.
     *
     * @param payload The new payload
     */
    public void setPayload(byte[] payload) {
        setPayload(payload, 0, payload.length);
    }

    /**
     * Set the payload to given bytes.
     *
     * @param payload The payload
     * @param start   The start of the payload within the array
     * @param length  The length of the payload
     */
    public void setPayload(byte[] payload, int start, int length) {
        // Reuses the existing array when the length matches, so a same-sized payload does not
        // allocate. The bytes are still copied in either case.
        if (this.payload.length != length) {
            this.payload = new byte[length];
        }
        System.arraycopy(payload, start, this.payload, 0, length);
    }

    /**
     * Get the raw bytes that this packet represents, as they would be transmitted on an Ethernet
     * network. Note that no 4-byte checksum is included.
     *
     * @return The raw bytes for this packet
     */
    public byte[] getBytes() {
        // Make sure we can physically send this packet
        if (payload.length > 1500) {
            // 1500 is the largest payload a standard Ethernet frame carries. Larger payloads throw
            // rather than being cut short.
            throw new IllegalStateException(
                    "Cannot generate an Ethernet packet with a payload size larger than 1500");
        }

        // Pad the packet to 60 bytes if necessary
        int size = 14 + payload.length;
        // 60 bytes is the minimum frame size without the 4-byte checksum. E.g. a 10-byte payload
        // gives 24 bytes, padded to 60 with zeros after the payload.
        if (size < 60) size = 60;

        byte[] bytes = new byte[size];

        // Destination and source addresses
        System.arraycopy(getDstAddr().getBytes(), 0, bytes, 0, 6);
        // Both addresses must be set before calling this. A null one throws NullPointerException
        // here.
        System.arraycopy(getSrcAddr().getBytes(), 0, bytes, 6, 6);

        // If the EtherType is < 1536 (and not forced), then use the 2 type bytes for the size of
        // the payload and don't add an EtherType

        if (forceType || (type & 0xFFFF) >= 1536) {
            // EtherType field
            Conversion.shortToBytes(bytes, 12, getType());
        } else {
            // Payload length field
            Conversion.shortToBytes(bytes, 12, (short)payload.length);
        }

        // Payload (not including the padding bytes, which are assumed to be zero since we started
        //     with an array filled with zeros)
        System.arraycopy(payload, 0, bytes, 14, payload.length);

        return bytes;
    }
}
