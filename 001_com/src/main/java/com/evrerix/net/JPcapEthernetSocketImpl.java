/*
 * Connects this socket layer to the jpcap capture library. Opening matches a java.net interface to
 * a jpcap device by hardware address, then opens a captor on it and takes the sender from that
 * captor. Both blocking and non-blocking receive set the captor's read mode and then share one
 * routine that turns a captured frame into an EthernetPacket, while send builds a jpcap frame from
 * an EthernetPacket. The captor and sender are null until open runs and again after close.
 */
package com.evrerix.net;

import java.io.IOException;
import java.net.NetworkInterface;
import java.util.Arrays;

import jpcap.JpcapCaptor;
import jpcap.JpcapSender;
import jpcap.packet.Packet;

public class JPcapEthernetSocketImpl extends EthernetSocketImpl {
    private JpcapCaptor captor;
    private JpcapSender sender;

    @Override
    protected void close()
        throws IOException {
        if (captor == null) {
            // Already closed
            return;
        }

        // Close the JPcap captor and sender
        captor.close();
        sender.close();
        captor = null;
        sender = null;
    }

    @Override
    protected void open(NetworkInterface ifc)
        throws IOException {
        // Find the JPCAP version of the specified interface
        jpcap.NetworkInterface[] ifcs = JpcapCaptor.getDeviceList();
        jpcap.NetworkInterface jifc = null;

        for (int ctr = 0; ctr < ifcs.length; ctr++) {
            // The first device whose MAC bytes equal the interface's hardware address is used; its
            // name is not compared.
            if (Arrays.equals(ifcs[ctr].mac_address, ifc.getHardwareAddress())) {
                jifc = ifcs[ctr];
                break;
            }
        }

        if (jifc == null) {
            throw new IOException("Unable to locate the chosen interface");
        }

        open(jifc);
    }

    protected void open(jpcap.NetworkInterface jifc)
        throws IOException {
        // Captures up to 65535 bytes per frame, in promiscuous mode, with a read timeout of zero.
        captor = JpcapCaptor.openDevice(jifc, 65535, true, 0);
        sender = captor.getJpcapSenderInstance();
    }

    @Override
    protected EthernetPacket receive()
        throws IOException {
        // The mode is set on every call because the blocking and non-blocking paths share the same
        // captor.
        captor.setNonBlockingMode(false);
        captor.setPacketReadTimeout(0);
        return receivePacket();
    }

    @Override
    protected EthernetPacket receiveNonBlocking()
        throws IOException {
        captor.setNonBlockingMode(true);
        captor.setPacketReadTimeout(10);
        return receivePacket();
    }

    private EthernetPacket receivePacket()
        throws IOException {
        if (captor == null) {
            throw new IOException("Cannot read from a closed socket");
        }

        Packet pkt = captor.getPacket();
        // A null is returned both when no frame was read and when the frame is not Ethernet.
        if (pkt == null) {
            return null;
        }

        // Make sure this is an Ethernet frame
        if (!(pkt.datalink instanceof jpcap.packet.EthernetPacket)) {
            // Skip non-Ethernet frames
            return null;
        }

        // Convert the packet to our own Ethernet type
        jpcap.packet.EthernetPacket epkt = (jpcap.packet.EthernetPacket)pkt.datalink;

        EthernetAddress dst = new EthernetAddress(epkt.dst_mac);
        EthernetAddress src = new EthernetAddress(epkt.src_mac);
        short frameType = epkt.frametype;

        // The frame type is copied as-is; EthernetPacket.getBytes writes it as an EtherType only
        // when it is 1536 or more, or when forced.
        EthernetPacket packet = new EthernetPacket(src, dst, frameType);

        // Add the header to the payload, followed by the data
        byte[] bytes = new byte[pkt.header.length + pkt.data.length];
        // The payload holds the captured header bytes followed by the data, so the Ethernet header
        // appears in it again.
        System.arraycopy(pkt.header, 0, bytes, 0, pkt.header.length);
        System.arraycopy(pkt.data, 0, bytes, pkt.header.length, pkt.data.length);

        packet.setPayload(bytes);

        return packet;
    }

    @Override
    protected void send(EthernetPacket packet)
        throws IOException {
        if (sender == null) {
            throw new IOException("Cannot send from closed socket");
        }

        // Create a JPcap packet from our version
        jpcap.packet.EthernetPacket epkt = new jpcap.packet.EthernetPacket();

        epkt.src_mac = packet.getSrcAddr().getBytes();
        epkt.dst_mac = packet.getDstAddr().getBytes();
        epkt.frametype = packet.getType();

        Packet jpcapPacket = new Packet();
        jpcapPacket.datalink = epkt;
        // The header is left empty and the whole payload goes in data, so jpcap builds the header
        // from the datalink fields.
        jpcapPacket.header = new byte[0];
        jpcapPacket.data = packet.getPayload();

        // Send it
        sender.sendPacket(jpcapPacket);
    }
}
