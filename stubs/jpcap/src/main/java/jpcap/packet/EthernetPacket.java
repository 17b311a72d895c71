/*
 * Stand-in for jpcap's packet.EthernetPacket (jpcap is a JNI packet capture library that no
 * registry serves): an Ethernet header.
 */
package jpcap.packet;

public class EthernetPacket extends DatalinkPacket {
    public byte[] dst_mac;
    public byte[] src_mac;
    public short frametype;
}
