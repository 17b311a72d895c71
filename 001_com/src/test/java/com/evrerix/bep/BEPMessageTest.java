package com.evrerix.bep;

import static org.junit.Assert.*;

import com.evrerix.Modem.DeviceID;

import java.net.InetAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.junit.Test;

/** L17: BEP messages carrying every payload type, from a caller. */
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
    public void payloadValuesSurviveTheWire() throws Exception {
        BEPMessage msg = new BEPMessage(new DeviceID(353169006540284L), false, false, false,
            false, BEPMessage.APPID_MOM, 1, 9, 1);
        msg.addInfoNode(new ModemInfoPayload_v2(42, "fw", "cfg", "prl"));
        msg.addInfoNode(new IOPayload_v1(false, false, false, true, false, false, false, true,
            12.5f, 1.25f, -2f, 3.75f));
        msg.addInfoNode(new OdometerPayload_v1(99));
        List<PayloadNode> nodes = toList(new BEPMessage(msg.getBytes(), false));
        assertEquals("prl", ((ModemInfoPayload_v2)nodes.get(0)).getPRLVersion());
        IOPayload_v1 io = (IOPayload_v1)nodes.get(1);
        assertTrue(io.getDI4() && io.getDO3() && !io.getDI1());
        assertEquals(12.5f, io.getPower(), 0f);
        assertEquals(3.75f, io.getAI3(), 0f);
        assertEquals(99, ((OdometerPayload_v1)nodes.get(2)).getOdometer());
    }

    @Test
    public void gpsPayloadPositionOrNaN() {
        GPSPayload_v1 fix = new GPSPayload_v1(GGA + "$GPVTG,054.7,T,034.4,M,005.5,N,010.2,K*48");
        assertEquals(48.1173f, fix.getLatitude(), 1e-4f);
        assertEquals(11.5167f, fix.getLongitude(), 1e-4f);
        assertEquals(545.4f, fix.getAltitude(), 1e-3f);
        assertEquals(10.2f, fix.getKphSpeed(), 1e-3f);
        GPSPayload_v1 noFix = new GPSPayload_v1("$GPGGA,123519,,,,,0,00,,,M,,M,,");
        assertTrue(Float.isNaN(noFix.getLatitude()));
        assertTrue(Float.isNaN(noFix.getAltitude()));
        assertTrue(Float.isNaN(new GPSPayload_v1("$GPRMC,123519,V,,,,,,,230394,,").getKphSpeed()));
        GPSPayload_v1 taip = new GPSPayload_v1(">RPV15714+3739438-1220384601512612;ID=1234<");
        assertEquals(37.39438f, taip.getLatitude(), 1e-4f);
    }

    private static List<PayloadNode> toList(BEPMessage msg) {
        List<PayloadNode> list = new ArrayList<PayloadNode>();
        for (PayloadNode n : msg) list.add(n);
        return list;
    }
}
