package com.evrerix.uboot;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.evrerix.COM.UBootCommunicator;
import com.evrerix.server.tftp.TFTP;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Map;
import java.util.Random;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.switchdevice.SwitchDevice;

/** UBootLoader power-cycles the switch stand-in, catches U-Boot and loads a new U-Boot. */
public class UBootLoaderTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Process socat, device;

    @After
    public void stop() throws Exception {
        if (TFTP.isRunning()) TFTP.getTFTP().close();
        if (device != null) device.destroy();
        if (socat != null) socat.destroy();
    }

    @Test
    public void readsARestOfDevicePartition() {
        // The layout-1 table that SwitchUpdater writes
        MTDPartsParser.Partition root = MTDPartsParser.makePartMap(MTDPartsParser.parseMTDParts(
            "mtdparts=mem.0:2M@4M(boot);sxni9260.0:2M@512K(boot),-(root)"), "sxni9260.0").get("root");
        assertEquals(0x280000, root.offset);
        assertEquals(-1, root.length);
    }

    @Test
    public void readsFlaggedPartitionsOnADashedDevice() {
        Map<String, MTDPartsParser.Partition> parts = MTDPartsParser.makePartMap(
            MTDPartsParser.parseMTDParts("mtdparts=atmel-nand:512K(u-boot)ro,-(root)"), "atmel-nand");
        assertEquals(0, parts.get("u-boot").offset);
        assertEquals(0x80000, parts.get("root").offset);
    }

    @Test(timeout = 40000)
    public void loadsAnImageIntoTheSwitch() throws Exception {
        File line = new File(tmp.getRoot(), "sw"), other = new File(tmp.getRoot(), "sw.switch");
        socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + line,
            "pty,raw,echo=0,link=" + other).start();
        while (!line.exists() || !other.exists()) Thread.sleep(20);
        device = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
            System.getProperty("java.class.path"), SwitchDevice.class.getName(), "-t", "6971",
            other.getPath()).redirectErrorStream(true).start();
        final StringBuffer out = new StringBuffer();
        Thread reader = new Thread(() -> {
            try (InputStream in = device.getInputStream()) {
                for (int b; (b = in.read()) != -1;) out.append((char) b);
            }
            catch (Exception e) {
                // Gone
            }
        });
        reader.setDaemon(true);
        reader.start();

        byte[] image = new byte[200000];
        new Random(7).nextBytes(image);
        // The loader's TFTP server, started here on a port other than 69
        TFTP.getTFTP(6971);

        final Exception[] failure = {null};
        final float[] progress = {0};
        final byte[][] block = {null};
        final OutputStream power = device.getOutputStream();
        UBootLoader loader = new UBootLoader();
        loader.setSerialPort(line.getPath());
        loader.setLocalAddress("127.0.0.1");
        loader.setDeviceParameters("127.0.0.46", "255.0.0.0", null);
        loader.setUBootSource(new UBootLoader.UBootSource(image));
        loader.setUBootRange(0, 0x50000);
        loader.loadUBoot(new UBootLoader.UBootLoaderUI() {
            private void power(String state) {
                try {
                    power.write((state + "\n").getBytes());
                    power.flush();
                }
                catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }

            public void powerOff() {
                power("off");
            }

            public void powerOn() {
                power("on");
            }

            public void handleException(Exception x) {
                failure[0] = x;
            }

            public boolean verifyDevice(UBootCommunicator communicator) throws java.io.IOException {
                // md.b prints these 20 bytes on two lines
                communicator.execCommand("mw.b 30000000 41 10");
                communicator.execCommand("mw.b 30000010 42 4");
                block[0] = communicator.readBlock(0x30000000L, 20);
                return communicator.getVariable("board").startsWith("sxni");
            }

            public void updateProgress(float p) {
                progress[0] = p;
            }
        });
        assertNull(failure[0]);
        assertEquals(1.0f, progress[0], 0.0f);
        byte[] want = new byte[20];
        Arrays.fill(want, 0, 16, (byte) 0x41);
        Arrays.fill(want, 16, 20, (byte) 0x42);
        assertArrayEquals(want, block[0]);

        StringBuilder md5 = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(image)) {
            md5.append(String.format("%02x", b));
        }
        Thread.sleep(300);
        assertTrue(out.toString(), out.toString().contains("nand write at 0x0: 200000 bytes, md5 " + md5));
    }
}
