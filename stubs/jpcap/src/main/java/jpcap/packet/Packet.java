/*
 * Stand-in for jpcap's packet.Packet (jpcap is a JNI packet capture library that no registry
 * serves): a captured or sent packet.
 */
package jpcap.packet;

public class Packet {
    /** The link-layer header fields. */
    public DatalinkPacket datalink;
    /** Header bytes. */
    public byte[] header;
    /** Data bytes after the header. */
    public byte[] data;
}
