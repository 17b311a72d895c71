/*
 * Stand-in for jpcap's JpcapSender (jpcap is a JNI packet capture library that no registry
 * serves): puts packets on the device its captor was opened on.
 */
package jpcap;

import jpcap.packet.Packet;

public class JpcapSender {
    private final JpcapCaptor captor;

    JpcapSender(JpcapCaptor captor) {
        this.captor = captor;
    }

    /**
     * Hands the packet to every other captor that is open on the same device.
     */
    public void sendPacket(Packet packet) {
        captor.deliverFromThis(packet);
    }

    public void close() {
        // Nothing held apart from the captor
    }
}
