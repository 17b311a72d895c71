package com.evrerix.swutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evrerix.Example.IORelay;
import com.evrerix.fs.vfs.FirmwareBundle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.switchdevice.MakeBundle;
import stubs.switchdevice.SwitchDevice;
import stubs.switchdevice.TftpDirServer;

/**
 * The Switch Utility run as a user runs it (-x), updating switch stand-ins on socat pty
 * pairs; the power questions are answered on its standard input after switching the stand-in.
 */
public class SwitchUpdateTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final List<Process> procs = new ArrayList<Process>();
    private final Map<String, Process> switches = new HashMap<String, Process>();
    private final Map<String, StringBuffer> switchOut = new HashMap<String, StringBuffer>();
    private File bundle;

    @After
    public void stopAll() {
        for (int i = procs.size() - 1; i >= 0; i--) {
            procs.get(i).destroy();
        }
    }

    private Process start(String... cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        procs.add(p);
        return p;
    }

    private Process java(String main, String... args) throws Exception {
        List<String> cmd = new ArrayList<String>(Arrays.asList(System.getProperty("java.home")
            + "/bin/java", "-Djava.awt.headless=true", "-Djava.library.path="
            + System.getProperty("java.library.path"), "-cp", System.getProperty("java.class.path"),
            main));
        cmd.addAll(Arrays.asList(args));
        return start(cmd.toArray(new String[0]));
    }

    private static StringBuffer collect(final Process p) {
        final StringBuffer out = new StringBuffer();
        Thread t = new Thread(() -> {
            try (InputStream in = p.getInputStream()) {
                for (int b; (b = in.read()) != -1;) out.append((char) b);
            }
            catch (Exception e) {
                // Process gone
            }
        });
        t.setDaemon(true);
        t.start();
        return out;
    }

    /** Starts a switch stand-in on a new pty pair; returns the utility's end of the line. */
    private String standIn(String ip, String... options) throws Exception {
        File line = new File(tmp.getRoot(), ip), other = new File(tmp.getRoot(), ip + ".switch");
        start("socat", "pty,raw,echo=0,link=" + line, "pty,raw,echo=0,link=" + other);
        while (!line.exists() || !other.exists()) Thread.sleep(20);
        List<String> args = new ArrayList<String>(Arrays.asList(options));
        args.add(other.getPath());
        Process p = java(SwitchDevice.class.getName(), args.toArray(new String[0]));
        switches.put(ip, p);
        switchOut.put(ip, collect(p));
        return line.getPath();
    }

    private String bundle(int layout) throws Exception {
        bundle = tmp.newFile("fw.bundle");
        try (OutputStream out = new FileOutputStream(bundle)) {
            MakeBundle.write(out, "4_2_1", layout, 70000, 300000, 20000);
        }
        return bundle.getPath();
    }

    /** Runs the utility, switching the stand-in's power whenever it asks; returns its output. */
    private String update(String... args) throws Exception {
        Process p = java(SwitchUtility.class.getName(), args);
        StringBuffer out = collect(p);
        Matcher ask = Pattern.compile("turn (OFF|ON) switch (\\S+) .*?press Enter").matcher("");
        int from = 0;
        while (p.isAlive()) {
            if (ask.reset(out).find(from)) {
                from = ask.end();
                OutputStream power = switches.get(ask.group(2)).getOutputStream();
                power.write((ask.group(1).equals("ON") ? "on\n" : "off\n").getBytes());
                power.flush();
                p.getOutputStream().write('\n');
                p.getOutputStream().flush();
            }
            Thread.sleep(50);
        }
        Thread.sleep(200);
        assertEquals(out.toString(), 0, p.exitValue());
        assertFalse(out.toString(), out.toString().contains("Failed"));
        return out.toString();
    }

    /** The stand-in was flashed with the bundle's images where the layout puts them and booted. */
    private void assertFlashed(String ip, int layout) throws Exception {
        FirmwareBundle fw = new FirmwareBundle(Files.readAllBytes(bundle.toPath()));
        long[][] where = layout == 1 ? new long[][] {{0x80000}, {0x280000}, {}}
            : new long[][] {{0x100000, 0x1080000}, {0x300000, 0x1280000}, {0x80000}};
        String out = switchOut.get(ip).toString();
        for (int type = 1; type <= 3; type++) {
            byte[] image = fw.find(FirmwareBundle.T_ARCH_ARM9, type == 3 ? 4 : type, null).getData();
            StringBuilder md5 = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(image)) {
                md5.append(String.format("%02x", b));
            }
            for (long offset : where[type - 1]) {
                assertTrue(out, out.contains(String.format("nand write at 0x%x: %d bytes, md5 %s",
                    offset, image.length, md5)));
            }
        }
        assertTrue(out, out.contains("Firmware running, web server on " + ip + ":80"));
    }

    @Test(timeout = 60000)
    public void consoleUpdateOfTwoSwitchesInLayouts1And2() throws Exception {
        String fw = bundle(2);
        String a = standIn("127.0.0.42"), b = standIn("127.0.0.43");
        update("-x", "-p", "-w", "30", "-f", fw, "-s", a, "-a", "127.0.0.42", "-i", "127.0.0.1",
            "-l", "1", "-s", b, "-a", "127.0.0.43", "-i", "127.0.0.1");
        assertFlashed("127.0.0.42", 1);
        assertFlashed("127.0.0.43", 2);
    }

    @Test(timeout = 60000)
    public void updateThroughAnotherTftpServersFolder() throws Exception {
        String fw = bundle(2);
        File dir = tmp.newFolder("tftpboot");
        collect(java(TftpDirServer.class.getName(), dir.getPath(), "6970"));
        String a = standIn("127.0.0.44", "-t", "6970");
        update("-x", "-w", "forever", "-d", dir.getPath(), "-f", fw, "-s", a, "-a", "127.0.0.44",
            "-i", "127.0.0.1");
        assertFlashed("127.0.0.44", 2);
        // The images written into the folder are removed again
        assertEquals(0, dir.list().length);
    }

    @Test(timeout = 60000)
    public void powerThroughTheDOModuleOfAnIORelay() throws Exception {
        String fw = bundle(1);
        StringBuffer relay = collect(java(IORelay.class.getName(), "eth", "127.0.0.1", "255", "1", "4", "0"));
        // The stand-in's power follows the relay's DO point 3: off until the utility sets it
        String a = standIn("127.0.0.45", "-P", "127.0.0.1", "3");
        String out = update("-x", "-A", "127.0.0.1", "-f", fw, "-s", a, "-a", "127.0.0.45", "-i",
            "127.0.0.1", "-D", "3");
        assertFalse(out, out.contains("Please turn"));
        assertFlashed("127.0.0.45", 1);
    }
}
