/*
 * Stand-in for jpcap's DatalinkPacket (jpcap is a JNI packet capture library that no registry
 * serves): the link-layer part of a packet.
 */
package jpcap.packet;

public abstract class DatalinkPacket {
}
