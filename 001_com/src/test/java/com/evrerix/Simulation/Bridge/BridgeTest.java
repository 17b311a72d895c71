package com.evrerix.Simulation.Bridge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.evrerix.Simulation.Bridge.rstp.BridgeID;
import com.evrerix.net.EthernetAddress;
import com.evrerix.net.EthernetPacket;
import com.evrerix.net.EthernetSocket;
import com.evrerix.net.EthernetSocketFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;

/** Bridges over piped Ethernet sockets, learning and forwarding frames and running RSTP. */
public class BridgeTest {
    private final List<Bridge> bridges = new ArrayList<>();
    private final List<EthernetSocket> sockets = new ArrayList<>();

    /** Records what a bridge tells its listeners. */
    static class Heard implements BridgeListener {
        final List<String> events = new ArrayList<>();
        volatile int topologyChanges;
        volatile boolean isRoot;
        volatile BridgeID rootID;

        public synchronized void learningChanged(int port, boolean status) { events.add("learning " + port + " " + status); }
        public synchronized void forwardingChanged(int port, boolean status) { events.add("forwarding " + port + " " + status); }
        public void topologyChange() { topologyChanges++; }
        public synchronized void trafficFlow(int from, int to) { events.add("traffic " + from + " " + to); }
        public void rootChanged(boolean isRoot, BridgeID rootID) { this.isRoot = isRoot; this.rootID = rootID; }
        synchronized boolean heard(String event) { return events.contains(event); }
    }

    private Bridge bridge(int n, int ports, Heard heard) {
        Bridge b = new Bridge(new EthernetAddress("02:00:00:00:00:0" + n), ports);
        b.addBridgeListener(heard);
        bridges.add(b);
        return b;
    }

    /** Connects a bridge port to a new piped socket and returns the other end. */
    private EthernetSocket wire(Bridge b, int port, EthernetAddress other) throws Exception {
        EthernetSocket[] pair = EthernetSocketFactory.createPipedSockets(b.getAddress(), other);
        sockets.add(pair[0]);
        sockets.add(pair[1]);
        b.setPortSock(port, pair[0]);
        return pair[1];
    }

    private static void await(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }

    /** The next frame that is not a BPDU, or null if none comes within ms. */
    private static EthernetPacket next(EthernetSocket s, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            EthernetPacket p = s.receiveNonBlocking();
            if (p == null) Thread.sleep(10);
            else if (!p.getDstAddr().equals(Bridge.STP_ADDRESS)) return p;
        }
        return null;
    }

    private EthernetSocket[] pipe() throws Exception {
        EthernetSocket[] pair = EthernetSocketFactory.createPipedSockets(
                new EthernetAddress("02:00:00:00:02:01"), new EthernetAddress("02:00:00:00:02:02"));
        sockets.addAll(Arrays.asList(pair));
        return pair;
    }

    @After
    public void stop() throws Exception {
        for (Bridge b : bridges) b.setRunning(false);
        for (EthernetSocket s : sockets) s.close();
    }

    @Test(timeout = 30000)
    public void floodsThenForwardsToTheLearnedPort() throws Exception {
        Heard heard = new Heard();
        Bridge b = bridge(9, 3, heard);
        EthernetAddress[] mac = new EthernetAddress[3];
        EthernetSocket[] host = new EthernetSocket[3];
        for (int i = 0; i < 3; i++) {
            mac[i] = new EthernetAddress("02:00:00:00:01:0" + i);
            host[i] = wire(b, i, mac[i]);
        }
        await("every port forwarding", () -> b.getPort(0).isForwarding() &&
              b.getPort(1).isForwarding() && b.getPort(2).isForwarding());
        for (int i = 0; i < 3; i++) {
            assertTrue(heard.heard("learning " + i + " true"));
            assertTrue(heard.heard("forwarding " + i + " true"));
        }

        byte[] data = "from host 0".getBytes();
        host[0].send(new EthernetPacket(mac[0], mac[1], data));
        for (int i = 1; i < 3; i++) {
            EthernetPacket p = next(host[i], 3000);
            assertEquals(mac[0], p.getSrcAddr());
            assertEquals(mac[1], p.getDstAddr());
            byte[] got = new byte[data.length];
            System.arraycopy(p.getPayload(), 0, got, 0, data.length);
            assertArrayEquals(data, got);
        }
        assertTrue(heard.heard("traffic 0 -1"));

        host[1].send(new EthernetPacket(mac[1], mac[0], data));
        assertEquals(mac[1], next(host[0], 3000).getSrcAddr());
        host[0].send(new EthernetPacket(mac[0], mac[1], data));
        assertEquals(mac[0], next(host[1], 3000).getSrcAddr());
        assertNull(next(host[2], 500));
        assertTrue(heard.heard("traffic 1 0") && heard.heard("traffic 0 1"));
    }

    @Test(timeout = 40000)
    public void ringElectsRootBlocksOnePortAndReconverges() throws Exception {
        Heard[] heard = { new Heard(), new Heard(), new Heard() };
        Bridge[] b = { bridge(1, 2, heard[0]), bridge(2, 2, heard[1]), bridge(3, 2, heard[2]) };
        EthernetSocket[] ends = new EthernetSocket[3];
        for (int i = 0; i < 3; i++) {
            Bridge next = b[(i + 1) % 3];
            ends[i] = wire(b[i], 1, next.getAddress());
            next.setPortSock(0, ends[i]);
        }
        BridgeID root = b[0].getRSTPBridge().getBridgeID();
        await("root elected and one port blocked", () -> {
            int forwarding = 0;
            for (Bridge x : b) for (int p = 0; p < 2; p++) if (x.getPort(p).isForwarding()) forwarding++;
            return !heard[1].isRoot && !heard[2].isRoot &&
                   root.equals(heard[1].rootID) && root.equals(heard[2].rootID) && forwarding == 5;
        });
        // Bridge 3 reaches the root directly on port 1; its port 0 towards bridge 2 is the one blocked
        assertTrue(!b[2].getPort(0).isForwarding());

        heard[1].topologyChanges = heard[2].topologyChanges = 0;
        ends[2].close(); // cut the link between bridge 3's port 1 and the root
        await("bridge 3 rerooted through bridge 2", () -> b[2].getPort(0).isForwarding() &&
              !b[2].getPort(1).isForwarding() && !b[0].getPort(0).isForwarding());
        await("topology change heard", () -> heard[2].topologyChanges > 0 && heard[1].topologyChanges > 0);
        assertTrue(heard[2].heard("forwarding 0 true") && root.equals(heard[2].rootID));
    }

    @Test(timeout = 10000)
    public void etherTypeAbove0x8000ArrivesAsSent() throws Exception {
        EthernetSocket[] pair = pipe();
        EthernetAddress a = new EthernetAddress("02:00:00:00:02:01");
        pair[0].send(new EthernetPacket(a, a, new byte[46], 0, 46, (short)0x86DD));
        assertEquals((short)0x86DD, pair[1].receive().getType());
    }

    @Test(timeout = 20000)
    public void pipeCarriesFramesWholeInOrderAndAtOnce() throws Exception {
        EthernetSocket[] pair = pipe();
        EthernetAddress a = new EthernetAddress("02:00:00:00:02:01");
        new Thread(() -> {
            try {
                for (int i = 0; i < 300; i++) {
                    byte[] data = new byte[1500];
                    Arrays.fill(data, (byte)(i + 1));
                    pair[0].send(new EthernetPacket(a, a, data));
                }
            } catch (Exception e) { throw new RuntimeException(e); }
        }).start();
        Thread.sleep(300); // the sender runs ahead by more than the pipe holds
        for (int i = 0; i < 300; i++) {
            byte[] payload = pair[1].receive().getPayload();
            assertEquals("frame " + i, (byte)(i + 1), payload[0]);
            assertEquals("frame " + i, (byte)(i + 1), payload[1499]);
        }
        new Thread(() -> {
            try {
                Thread.sleep(200);
                pair[1].send(new EthernetPacket(a, a, new byte[46]));
            } catch (Exception e) { throw new RuntimeException(e); }
        }).start();
        long start = System.currentTimeMillis();
        assertTrue(pair[0].receive() != null);
        assertTrue("waiting receiver got the frame late", System.currentTimeMillis() - start < 700);
    }

    @Test(timeout = 30000)
    public void listenerAddedAfterConstructionHearsItIsRoot() throws Exception {
        Heard heard = new Heard();
        Bridge b = bridge(4, 1, heard);
        await("told it is root", () -> heard.isRoot && b.getRSTPBridge().getBridgeID().equals(heard.rootID));
    }

    @Test(timeout = 10000)
    public void entryRelearnedOnAnotherPortIsNotEvictedBeforeOlderOnes() {
        FilteringDatabase db = new FilteringDatabase(bridge(5, 1, new Heard()), 2);
        EthernetAddress a = new EthernetAddress("02:00:00:00:03:01");
        EthernetAddress b = new EthernetAddress("02:00:00:00:03:02");
        db.learn(a, 0);
        db.learn(b, 0);
        db.learn(a, 1);
        db.learn(new EthernetAddress("02:00:00:00:03:03"), 0);
        assertTrue(db.hasDynamicEntry(a));
        assertFalse(db.hasDynamicEntry(b));
    }
}
