package com.evrerix.net;

import java.net.SocketAddress;
import java.util.Arrays;
import java.util.StringTokenizer;

/**
 * A simple container class to represent Ethernet addresses, similar to
 * InetSocketAddress. It is used like the java.net.* address classes, though it does not actually
 * implement any of the networking functionality; for that see EthernetPacket and
 * EthernetSocket.
 */
public class EthernetAddress extends SocketAddress {
    /**
     * Always exactly six bytes. Constructors fill this array rather than replace it, and getBytes
     * hands out a copy.
     */
    private final byte[] mac = new byte[6];

    /**
     * Construct an address, specifying bytes starting at offset 0.
     *
     * @param mac The bytes from which to construct the address.
     */
    public EthernetAddress(byte[] mac) {
        this(mac, 0);
    }

    /**
     * Construct an address, specifying bytes starting at a given offset.
     *
     * @param mac    The bytes from which to construct the address.
     * @param offset The offset bytes start at.
     */
    public EthernetAddress(byte[] mac, int offset) {
        // Copies six bytes, so mac must hold at least offset + 6 bytes or arraycopy throws
        // IndexOutOfBoundsException.
        System.arraycopy(mac, offset, this.mac, 0, 6);
    }

    /**
     * Construct an address, specifying a MAC address in colon-separated form.
     *
     * @param mac The MAC address to parse.
     */
    @SuppressWarnings("MagicConstant")
    public EthernetAddress(String mac) {
        // Parse out colon-separated hex bytes
        StringTokenizer tok = new StringTokenizer(mac, ":");

        int ctr = 0;
        while (tok.hasMoreTokens()) {
            // Each token is one hex byte, e.g. "0a:1B" gives 0x0a then 0x1b, and the mask keeps
            // only the low eight bits. Fewer than six tokens leave the rest zero; more than six
            // throw ArrayIndexOutOfBoundsException.
            this.mac[ctr++] = (byte)(Integer.parseInt(tok.nextToken(), 16) & 0x0ff);
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof EthernetAddress)) return false;

        EthernetAddress voa = (EthernetAddress)obj;
        return Arrays.equals(mac, voa.getBytes());
    }

    /**
     * @return The raw bytes of this EthernetAddress.
     */
    public byte[] getBytes() {
        byte[] bytes = new byte[mac.length];
        System.arraycopy(mac, 0, bytes, 0, 6);

        return bytes;
    }

    @Override
    public int hashCode() {
        int hash = 0x12345678;

        for (int i = 0; i < 6; i++) {
            // Byte i is sign-extended, then shifted left by i * 5 bits (0 up to 25), so the six
            // bytes land on overlapping but different bits.
            hash ^= (mac[i] << (i * 5));
        }

        return hash;
    }

    @Override
    public String toString() {
        return String.format("%02x:%02x:%02x:%02x:%02x:%02x",
                             mac[0],
                             mac[1],
                             mac[2],
                             mac[3],
                             mac[4],
                             mac[5]);
    }
}
