package com.evrerix.Switch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.evrerix.fs.vfs.FirmwareBundle;
import com.evrerix.server.tftp.TFTP;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.switchdevice.MakeBundle;
import stubs.switchdevice.SwitchDevice;

/**
 * SerialLoader loads a bundle into the switch stand-in through a FirmwareLoaderUI that
 * power-cycles it; a vendor mismatch stops the load unless the vendor is ignored.
 */
public class SerialLoaderTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Process socat, device;
    private final StringBuffer deviceOut = new StringBuffer();
    private final List<Integer> states = new ArrayList<Integer>();
    private Exception failure;

    @After
    public void stop() throws Exception {
        if (TFTP.isRunning()) TFTP.getTFTP().close();
        if (device != null) device.destroy();
        if (socat != null) socat.destroy();
    }

    private FirmwareLoaderUI ui() {
        return new FirmwareLoaderUI() {
            public void handleException(Exception exc, String task, boolean multiThread) {
                failure = exc;
            }

            public void updateState(int state) {
                states.add(state);
                if (state == S_APPLY_POWER) {
                    try {
                        OutputStream power = device.getOutputStream();
                        power.write("off\non\n".getBytes());
                        power.flush();
                    }
                    catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                }
            }

            public void tftpProgress(float progress) {
            }

            public String getTFTPAddr() {
                return "127.0.0.1";
            }

            public String getTFTPDir() {
                return null;
            }

            public void saveSwitchState(SwitchConfig cfg) {
            }
        };
    }

    @Test(timeout = 50000)
    public void loadsTheBundleUnlessTheVendorDiffers() throws Exception {
        File line = new File(tmp.getRoot(), "sw"), other = new File(tmp.getRoot(), "sw.switch");
        socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + line,
            "pty,raw,echo=0,link=" + other).start();
        while (!line.exists() || !other.exists()) Thread.sleep(20);
        device = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
            System.getProperty("java.class.path"), SwitchDevice.class.getName(), "-t", "6972",
            other.getPath(), "sxid=9260_9MS.acme").redirectErrorStream(true).start();
        Thread reader = new Thread(() -> {
            try (InputStream in = device.getInputStream()) {
                for (int b; (b = in.read()) != -1;) deviceOut.append((char) b);
            }
            catch (Exception e) {
                // Gone
            }
        });
        reader.setDaemon(true);
        reader.start();
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        MakeBundle.write(data, "4_2_1", 1, 70000, 300000, 20000);
        FirmwareBundle bundle = new FirmwareBundle(data.toByteArray());
        TFTP.getTFTP(6972);

        // The switch's vendor (after the '.' of sxid) is not the bundle's (none)
        new SerialLoader(ui(), "127.0.0.48", "255.0.0.0", "", line.getPath()).loadFirmware(bundle);
        assertEquals("Vendor mismatch, switch is acme", failure.getMessage());

        failure = null;
        states.clear();
        SerialLoader loader = new SerialLoader(ui(), "127.0.0.48", "255.0.0.0", "", line.getPath(), true);
        loader.setResponseTimeout(20000);
        loader.loadFirmware(bundle);
        assertNull(failure);
        assertEquals(FirmwareLoaderUI.S_COMPLETE, (int) states.get(states.size() - 1));
        assertTrue(deviceOut.toString(), deviceOut.toString().contains("nand write at 0x280000: 300000 bytes"));
        assertTrue(deviceOut.toString(), deviceOut.toString().contains("web server on 127.0.0.48:80"));
    }
}
