package com.evrerix.Station;

import static org.junit.Assert.*;

import com.evrerix.Automation.IOPoint;
import com.evrerix.Example.IORelay;
import com.evrerix.UDR.UDRLink;
import com.evrerix.UDR.UDRMessage;
import com.evrerix.UDR.UDR_Acknowledge;
import com.evrerix.UDR.UDR_Filesys;
import com.evrerix.UDR.UDR_Gateway;
import com.evrerix.UDR.UDR_IOExchange;
import com.evrerix.UDR.UDR_NoOp;
import com.evrerix.UDR.UDR_NumberIO;
import com.evrerix.UDR.UDR_PutA;

import java.io.StringReader;
import java.util.Arrays;

import org.garlatro.xml.Tag;
import org.garlatro.xml.XML;
import org.junit.Test;

/** The master side against stations in this JVM. */
public class MasterLibTest {
    static final boolean T = true, F = false;

    @Test
    public void udrLibAndSimpleUDRLibWorkPointsAndClock() throws Exception {
        MessageDispatcher d = MessageDispatcher.getDispatcher();
        UDRLink loop = new UDRLink(TransportMethod.UDPLoop, "localhost 15941");
        d.registerHandler(loop);
        byte[] session = { -1 };
        IORelay st = new IORelay(d, (short) 21, (short) 2, (short) 2, (short) 22) {
            @Override
            public UDRMessage receivedPutA(UDR_PutA msg, UDR_Acknowledge reply) {
                session[0] = msg.getSession();
                return reply;
            }
        };
        UDRLink link = new UDRLink(TransportMethod.UDP, "127.0.0.1 15941");
        try {
            UDRLib udr = new UDRLib((short) 120, (byte) 1);
            udr.nop((short) 21);
            assertEquals(2, udr.nio((short) 21, (byte) 11));
            udr.putD((short) 21, (short) 0, (short) 3, new boolean[] { T, F, T });
            udr.setD((short) 21, (short) 0, (short) 3, new boolean[] { F, T, F });
            udr.clrD((short) 21, (short) 0, (short) 3, new boolean[] { T, F, F });
            assertArrayEquals(new boolean[] { F, T, T }, udr.getD((short) 21, (byte) 11, (short) 0, (short) 3));
            udr.putB((short) 21, (short) 1, (short) 1, new byte[] { 0x5A });
            assertArrayEquals(new byte[] { 6, 0x5A }, udr.getB((short) 21, (byte) 11, (short) 0, (short) 2));
            udr.putA((short) 21, (short) 0, (short) 2, new short[] { 1000, -2 });
            assertArrayEquals(new short[] { 1000, -2 }, udr.getA((short) 21, (byte) 1, (short) 0, (short) 2));
            udr.setClock((short) 21, 1234567890);
            assertEquals(1234567890, udr.getClock((short) 21), 2);

            SimpleUDRLib s = new SimpleUDRLib(link, (short) 21, (byte) 2);
            assertEquals(2, s.nio((byte) 1));
            s.putDO((short) 8, true);
            s.setDO((short) 9, new boolean[] { T, T });
            s.clearDO((short) 8, new boolean[] { F, T });
            assertArrayEquals(new boolean[] { T, F, T }, s.getDO((short) 8, (short) 3));
            assertArrayEquals(new byte[] { 0x5D }, s.getBO((short) 1, (short) 1));
            s.putAO((short) 1, (short) 77);
            assertEquals(2, session[0]);
            assertArrayEquals(new short[] { 1000, 77 }, s.getAO((short) 0, (short) 2));
            // A negative timeout waits without limit
            s.setTimeout(-1);
            assertEquals(2, s.nio((byte) 1));
        } finally {
            st.setStatus(Station.S_HALT);
            d.unregisterListener(st);
            link.close();
            d.unregisterHandler(loop);
        }
    }

    @Test
    public void ioPointWritesThroughUDRLibAndBussedConnectionWiresStations() throws Exception {
        MessageDispatcher d = MessageDispatcher.getDispatcher();
        IORelay a = new IORelay(d, (short) 31, (short) 1, (short) 1, (short) 33);
        IORelay b = new IORelay(d, (short) 32, (short) 1, (short) 1, (short) 33);
        try {
            UDRLib udr = new UDRLib((short) 130, (byte) 3);
            IOPoint lamp = new IOPoint("lamp", IOPoint.DataType.Discrete, IOPoint.Direction.Output, (short) 2);
            lamp.set(true, (short) 31, udr);
            assertTrue(a.getStraightDO(2));
            new IOPoint(IOPoint.DataType.Analog, IOPoint.Direction.Output, (short) 0).set((short) -5, (short) 31, udr);
            assertEquals(-5, a.getStraightAO(0));
            Tag back = new XML().parseXML(new StringReader(lamp.toXML().toString()), false, false);
            assertEquals(lamp, new IOPoint(back));
            assertEquals("lamp", new IOPoint(back).tagName);

            BussedConnection.addConnection(a, BussedConnection.T_DO, (short) 0, b, BussedConnection.T_DI, (short) 0);
            assertFalse(b.getDI(0));
            a.putDO(0, true);
            assertTrue(b.getDI(0));
            a.putDO(0, false);
            assertFalse(b.getDI(0));
            BussedConnection.removeConnection(a, BussedConnection.T_DO, (short) 0, b, BussedConnection.T_DI, (short) 0);

            // Unlinking one end of a chain leaves the rest tied
            BussedConnection.addConnection(a, BussedConnection.T_DO, (short) 1, b, BussedConnection.T_DI, (short) 1);
            BussedConnection.addConnection(b, BussedConnection.T_DI, (short) 1, b, BussedConnection.T_DO, (short) 1);
            b.putDO(1, true);
            BussedConnection.removeConnection(a, BussedConnection.T_DO, (short) 1, b, BussedConnection.T_DI, (short) 1);
            assertTrue(b.getDI(1));
            assertFalse(a.getDO(1));
            BussedConnection.removeConnection(b, BussedConnection.T_DI, (short) 1, b, BussedConnection.T_DO, (short) 1);
        } finally {
            for (IORelay s : new IORelay[] { a, b }) {
                s.setStatus(Station.S_HALT);
                d.unregisterListener(s);
            }
        }
    }

    @Test(timeout = 10000)
    public void messageToAnUnregisteredIDGoesOutOnTheLinks() throws Exception {
        MessageDispatcher d = MessageDispatcher.getDispatcher();
        UDRLink out = new UDRLink(TransportMethod.UDP, "127.0.0.1 15943");
        UDRLink far = new UDRLink(TransportMethod.UDPLoop, "localhost 15943");
        d.registerHandler(out);
        Station st = new Station(d, (short) 36, (short) 1, (short) 1) {};
        try {
            st.setStatus(Station.S_HALT);
            d.unregisterListener(st);
            UDR_NoOp nop = new UDR_NoOp();
            nop.setup(UDRMessage.F_BINARY, (short) 136, (short) 36, (byte) 0, (byte) 0);
            d.send(nop);
            assertEquals(36, far.receive().getDestination());
        } finally {
            d.unregisterHandler(out);
            far.close();
        }
    }

    @Test
    public void messagesPrintWithUnsetDataAndAcksInAnotherFormat() {
        UDR_Gateway gwy = new UDR_Gateway(UDR_Gateway.C_STATUS);
        gwy.setSubCommand(UDR_Gateway.C_GATEWAY_VERSION);
        assertTrue(gwy.toString().contains("Data:               (Unset)"));
        UDR_Filesys fs = new UDR_Filesys(UDR_Filesys.C_READ);
        fs.setSubCommand(UDR_Filesys.C_CREATE);
        assertTrue(fs.toString().contains("Data:               (Unset)"));

        UDR_NumberIO nio = new UDR_NumberIO((byte) 1);
        nio.setup(UDRMessage.F_HEX, (short) 120, (short) 21, (byte) 1, (byte) 1);
        UDR_Acknowledge ack = nio.acknowledge((short) 2, (short) 3);
        ack.setFormat(UDRMessage.F_BINARY);
        String text = nio.toString(ack);
        assertTrue(text, text.contains("Length:      0x0c") && text.contains("Analog count = 3"));
    }

    @Test
    public void shortAcksAreRefused() {
        assertFalse(new UDR_NumberIO((byte) 1).verifyAck(new UDR_Acknowledge(new byte[] { 1, 2, 0, 3 })));
        // Two analog inputs are read, two bytes each
        UDR_IOExchange iox = new UDR_IOExchange((byte) 0, (byte) 0, (byte) 2, (byte) 0, null, null, null, null);
        byte[] full = iox.acknowledge(new byte[0], new byte[0], new short[] { 7, 8 }, null).getData();
        assertTrue(iox.verifyAck(new UDR_Acknowledge(full)));
        assertFalse(iox.verifyAck(new UDR_Acknowledge(Arrays.copyOf(full, 6))));
    }
}
