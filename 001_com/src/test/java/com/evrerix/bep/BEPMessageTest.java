package com.evrerix.bep;

import static org.junit.Assert.*;

import com.evrerix.Modem.DeviceID;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.junit.Test;

/** BEP messages carrying every payload type, from a caller. */
public class BEPMessageTest {
    private static final String GGA =
        "$GPGGA,123519,4807.038,N,01131.000,E,1,08,0.9,545.4,M,46.9,M,,*47\r\n";

    /** A receiver that has used no payload class yet: the library loaded afresh. */
    private static final ClassLoader RECEIVER = new URLClassLoader(new URL[] {
        BEPMessage.class.getProtectionDomain().getCodeSource().getLocation(),
        Logger.class.getProtectionDomain().getCodeSource().getLocation() },
        ClassLoader.getPlatformClassLoader());

    private static BEPMessage roundTrip(BEPMessage msg) throws Exception {
        Object received = RECEIVER.loadClass(BEPMessage.class.getName())
            .getConstructor(byte[].class, boolean.class)
            .newInstance(msg.getBytes(), msg.isAcknowledgment());
        assertEquals(msg.toString(), received.toString());
        BEPMessage back = new BEPMessage(msg.getBytes(), msg.isAcknowledgment());
        assertEquals(msg.toString(), back.toString());
        assertArrayEquals(msg.getBytes(), back.getBytes());
        return back;
    }

    @Test(timeout = 10000)
    public void everyPayloadEncodesDecodesAcksAndSigns() throws Exception {
        PayloadNode[] modems = { new ModemInfoPayload_v1("modem-1"),
            new ModemInfoPayload_v2(42, "fw 1.2", "", "prl 7"),
            new ModemInfoPayload_v3("modem-3", -7, "fw 3", "cfg", "prl") };
        PayloadNode[] rfs = { new RFPayload_v1(-61f), new RFPayload_v2(-85f, true, "1xRTT", "Carrier"),
            new RFPayload_v2(-70f, false, "EVDO", "Other") };
        for (int i = 0; i < modems.length; i++) {
            BEPMessage msg = new BEPMessage(DeviceID.parseDeviceID("00312345678"), true, false,
                false, false, BEPMessage.APPID_AVL, 1, BEPMessage.getNewSequence(), 7 + i);
            msg.addInfoNode(new ActionPayload_v1((short)5, "reboot"));
            msg.addInfoNode(new IPPayload_v1(InetAddress.getByName("10.1.2.3")));
            msg.addInfoNode(new OdometerPayload_v1(123456));
            msg.addInfoNode(new GPSPayload_v1(GGA));
            msg.addInfoNode(new IOPayload_v1(true, false, true, false, true, false, true, false,
                12.5f, 1.25f, -2f, 3.75f));
            msg.addInfoNode(rfs[i]);
            msg.addInfoNode(modems[i]);
            // Unsigned, it passes for no password
            assertFalse(AuthenticationPayload_v1.authenticateMessage(msg, ""));
            AuthenticationPayload_v1.signMessage(msg, "nonce" + i, "secret");

            BEPMessage back = roundTrip(msg);
            assertEquals(8, toList(back).size());
            assertEquals(msg.getDeviceID(), back.getDeviceID());
            assertTrue(AuthenticationPayload_v1.authenticateMessage(back, "secret"));
            assertFalse(AuthenticationPayload_v1.authenticateMessage(back, "guess"));

            BEPMessage ack = back.buildACK(false);
            ack.addInfoNode(new ActionPayload_v1((short)6, "done"));
            BEPMessage ackBack = roundTrip(ack);
            assertTrue(ackBack.isAcknowledgment());
            assertEquals(msg.getSequence(), ackBack.getAckSeq());
            assertEquals(msg.getEventID(), ackBack.getEventID());
        }
    }

    @Test
    public void gpsPayloadNaNWithoutFix() {
        GPSPayload_v1 noFix = new GPSPayload_v1("$GPGGA,123519,,,,,0,00,,,M,,M,,");
        assertTrue(Float.isNaN(noFix.getLatitude()));
        assertTrue(Float.isNaN(noFix.getAltitude()));
        assertTrue(Float.isNaN(new GPSPayload_v1("$GPRMC,123519,V,,,,,,,230394,,").getKphSpeed()));
    }

    @Test
    public void rfErrorCodeIsWrittenBackAsRead() throws Exception {
        byte[] wire = { 1, -3 };
        RFPayload_v1 rf = new RFPayload_v1();
        rf.readData(new DataInputStream(new ByteArrayInputStream(wire)));
        assertArrayEquals(wire, rf.getBytes());
    }

    private static List<PayloadNode> toList(BEPMessage msg) {
        List<PayloadNode> list = new ArrayList<PayloadNode>();
        for (PayloadNode n : msg) list.add(n);
        return list;
    }
}
