/*
 * Stand-in for jpcap's JpcapCaptor (jpcap is a JNI packet capture library that no registry
 * serves). Without native capture, each device is a segment inside this JVM: a packet sent on a
 * device is captured by every other captor open on that device (all open promiscuously).
 */
package jpcap;

import java.io.IOException;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.HashMap;

import jpcap.packet.Packet;

public class JpcapCaptor {
    /** Open captors, by device name. */
    private static final Map<String, List<JpcapCaptor>> open = new HashMap<>();

    private final NetworkInterface device;
    private final LinkedList<Packet> queue = new LinkedList<>();
    private boolean nonBlocking;
    private int timeout;
    private boolean closed;

    private JpcapCaptor(NetworkInterface device, int timeout) {
        this.device = device;
        this.timeout = timeout;
    }

    /**
     * @return This machine's interfaces that have an Ethernet hardware address.
     */
    public static NetworkInterface[] getDeviceList() {
        List<NetworkInterface> list = new ArrayList<>();
        try {
            for (java.net.NetworkInterface ifc :
                     Collections.list(java.net.NetworkInterface.getNetworkInterfaces())) {
                byte[] mac = ifc.getHardwareAddress();
                if ((mac != null) && (mac.length == 6)) {
                    list.add(new NetworkInterface(ifc.getName(), mac));
                }
            }
        } catch (SocketException e) {
            // No interfaces can be listed
        }
        return list.toArray(new NetworkInterface[0]);
    }

    /**
     * @param snaplen Largest packet kept (unused: whole packets are passed on).
     * @param promisc Promiscuous mode (every captor here sees every packet).
     * @param timeout Read timeout in milliseconds, 0 for none.
     */
    public static JpcapCaptor openDevice(NetworkInterface intrface, int snaplen, boolean promisc,
                                         int timeout) throws IOException {
        JpcapCaptor captor = new JpcapCaptor(intrface, timeout);
        synchronized (open) {
            open.computeIfAbsent(intrface.name, k -> new ArrayList<>()).add(captor);
        }
        return captor;
    }

    public JpcapSender getJpcapSenderInstance() {
        return new JpcapSender(this);
    }

    public synchronized void setNonBlockingMode(boolean nonBlocking) {
        this.nonBlocking = nonBlocking;
    }

    public synchronized void setPacketReadTimeout(int timeout) {
        this.timeout = timeout;
    }

    /**
     * @return The next captured packet, or null if none came (non-blocking mode, read timeout
     *     passed, or captor closed).
     */
    public synchronized Packet getPacket() {
        long end = System.currentTimeMillis() + timeout;
        while (queue.isEmpty() && !closed && !nonBlocking) {
            long wait = (timeout == 0) ? 0 : end - System.currentTimeMillis();
            if ((timeout != 0) && (wait <= 0)) break;
            try {
                wait(wait);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        return queue.poll();
    }

    public void close() {
        synchronized (open) {
            open.get(device.name).remove(this);
        }
        synchronized (this) {
            closed = true;
            notifyAll();
        }
    }

    void deliverFromThis(Packet packet) {
        List<JpcapCaptor> others;
        synchronized (open) {
            others = new ArrayList<>(open.get(device.name));
        }
        for (JpcapCaptor captor : others) {
            if (captor != this) {
                synchronized (captor) {
                    captor.queue.add(packet);
                    captor.notifyAll();
                }
            }
        }
    }
}
