/*
 * Stand-in for jpcap's NetworkInterface (jpcap is a JNI packet capture library that no registry
 * serves): a capture device, known by its hardware address.
 */
package jpcap;

public class NetworkInterface {
    /** The device's name. */
    public String name;
    /** The device's hardware (MAC) address. */
    public byte[] mac_address;

    NetworkInterface(String name, byte[] mac_address) {
        this.name = name;
        this.mac_address = mac_address;
    }
}
