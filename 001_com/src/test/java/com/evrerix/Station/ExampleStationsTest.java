package com.evrerix.Station;

import static org.junit.Assert.*;

import com.evrerix.Example.BusListener;
import com.evrerix.Example.IOStationGUI;
import com.evrerix.UDR.UDRLink;
import com.evrerix.UDR.UDRMessage;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Label;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

/**
 * The example programs from their main, as processes (IORelay, IOCmdLine, MessageTest) or in
 * this JVM (IOStationGUI, under Xvfb), on 127.0.0.1. The station bound last on port 1594 gets the unicast datagrams.
 */
public class ExampleStationsTest {
    final MessageDispatcher d = MessageDispatcher.getDispatcher();
    final List<Process> procs = new ArrayList<Process>();
    final List<UDRLink> links = new ArrayList<UDRLink>();
    final List<Station> stations = new ArrayList<Station>();

    @After
    public void cleanUp() {
        for (Process p : procs) p.destroyForcibly();
        for (Station s : stations) {
            s.setStatus(Station.S_HALT);
            d.unregisterListener(s);
        }
        for (UDRLink l : links) d.unregisterHandler(l);
    }

    Process java(File out, String main, String... args) throws IOException {
        List<String> cmd = new ArrayList<String>(List.of(
                new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Djava.library.path=" + System.getProperty("java.library.path"),
                "-Djava.net.preferIPv4Stack=" + args[0].equals("bc"),
                "-cp", System.getProperty("java.class.path"), "com.evrerix.Example." + main));
        cmd.addAll(List.of(args));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(out).start();
        procs.add(p);
        return p;
    }

    UDRLink link(TransportMethod method) throws IOException {
        UDRLink l = new UDRLink(method, method == TransportMethod.UDP ? "127.0.0.1" : "localhost");
        d.registerHandler(l);
        links.add(l);
        return l;
    }

    Station station(int id) {
        Station s = new Station(d, (short) id, (short) 1, (short) 1) {};
        stations.add(s);
        return s;
    }

    static void await(String what, long ms, java.util.function.BooleanSupplier ok) throws Exception {
        for (long end = System.currentTimeMillis() + ms; !ok.getAsBoolean(); Thread.sleep(50))
            assertTrue(what, System.currentTimeMillis() < end);
    }

    @Test(timeout = 40000)
    public void ioRelayAnswersAMasterAndRelaysItsOutputs() throws Exception {
        java(File.createTempFile("relay", ".out"), "IORelay", "eth", "127.0.0.1", "41", "42", "1", "1");
        link(TransportMethod.UDP);
        UDRLib master = new UDRLib((short) 141, (byte) 4);
        master.setMessageTimeout(500);
        master.waitForResponse((short) 41, 15000);
        master.putB((short) 41, (short) 0, (short) 1, new byte[] { 0x2C });
        // The analog output goes both ways in ASCII-hex format
        master.setFormat(UDRMessage.F_HEX);
        master.putA((short) 41, (short) 0, (short) 1, new short[] { 1234 });
        assertArrayEquals(new short[] { 1234 }, master.getA((short) 41, (byte) 1, (short) 0, (short) 1));

        // The receiving station binds port 1594 last
        link(TransportMethod.UDPLoop);
        Station other = station(42);
        await("relayed outputs", 8000,
                () -> other.getStraightBO(0) == 0x2C && other.getStraightAO(0) == 1234);
    }

    @Test(timeout = 30000)
    public void ioCmdLineCommands() throws Exception {
        File out = File.createTempFile("cmdline", ".out"), in = File.createTempFile("cmdline", ".in");
        Files.writeString(in.toPath(), "setd 3 on\ngetd 3\nsetb 5 9\ngetb\ngetd 2\n"
                + "seta 100 70000\ngeta\nsetd x on\ngetd 1\nexit\n");
        Process p = java(out, "IOCmdLine", "eth", "127.0.0.1", "45", "46", "2", "2");
        p.getOutputStream().write(Files.readAllBytes(in.toPath()));
        p.getOutputStream().close();
        assertTrue(p.waitFor(20, TimeUnit.SECONDS));
        assertEquals(0, p.exitValue());
        String text = Files.readString(out.toPath());
        assertTrue(text, text.matches("(?s).*?> > On\n> > 5 9 \n> Off\n> > 100 4464 \n"
                + "> java.lang.NumberFormatException: For input string: \"x\"\n.*\n> On\n> "));
    }

    @Test(timeout = 30000)
    public void ioStationGUIShowsOutputsSendsInputsAndTellsBusListeners() throws Exception {
        List<UDRLink> before = new ArrayList<UDRLink>(d.handlers);
        IOStationGUI.main(new String[] { "eth", "47", "8", "8", "1", "1" });
        for (UDRLink l : d.handlers) if (!before.contains(l)) links.add(l);
        IOStationGUI gui = null;
        for (Frame f : Frame.getFrames()) if (f instanceof IOStationGUI) gui = (IOStationGUI) f;
        stations.add(gui.getStation());
        assertTrue("window sized to its points", gui.getWidth() > 100 && gui.getHeight() > 50);
        UDRLib master = new UDRLib((short) 147, (byte) 5);
        try {
            master.putD((short) 47, (short) 2, (short) 1, new boolean[] { true });
            assertTrue((Boolean) value(gui, "dOut", 2));
            assertFalse((Boolean) value(gui, "dOut", 1));

            press((Component) element(gui, "dIn", 1));
            assertArrayEquals(new boolean[] { false, true },
                    master.getD((short) 47, (byte) 10, (short) 0, (short) 2));

            IOStationGUI[] told = new IOStationGUI[1];
            gui.addBusListener(new BusListener() {
                public void busChanged(IOStationGUI g) { told[0] = g; }
            });
            boolean outputs = false;
            for (Component c : gui.getMainPanel().getComponents()) {
                if (c instanceof Label && "Output".equals(((Label) c).getText())) outputs = true;
                else if (outputs && c instanceof Label && "6".equals(((Label) c).getText())) {
                    press(c);
                    break;
                }
            }
            assertSame(gui, told[0]);
            assertEquals(2, gui.busType);
            assertEquals(5, gui.busIndex);
        } finally {
            gui.dispose();
        }
    }

    static Object element(Object o, String field, int i) throws Exception {
        Field f = o.getClass().getDeclaredField(field);
        f.setAccessible(true);
        return ((Object[]) f.get(o))[i];
    }

    static Object value(Object o, String field, int i) throws Exception {
        Object e = element(o, field, i);
        Method m = e.getClass().getDeclaredMethod("getValue");
        m.setAccessible(true);
        return m.invoke(e);
    }

    static void press(Component c) throws Exception {
        EventQueue.invokeAndWait(() -> c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_PRESSED,
                System.currentTimeMillis(), 0, 1, 1, 1, false)));
    }

    @Test(timeout = 30000)
    public void messageTestsPutBReachesAStationAndItsReplyIsPrinted() throws Exception {
        link(TransportMethod.UDPLoop);
        Station st = station(44);
        File out = File.createTempFile("msgtest", ".out");
        // Over bc: the loopback interface has no broadcast address of its own in Java
        Process p = java(out, "MessageTest", "bc", "127.0.0.1", "44", "300");
        assertTrue(p.waitFor(20, TimeUnit.SECONDS));
        assertEquals(0, p.exitValue());
        assertEquals(44, st.getStraightBO(0));
        String text = Files.readString(out.toPath());
        assertTrue(text, text.contains("Message acknowledged:\nACK\n")
                && text.contains("Source:      0x002c (   44)"));
    }
}
