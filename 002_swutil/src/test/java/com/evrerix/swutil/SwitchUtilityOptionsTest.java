package com.evrerix.swutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** The Switch Utility's start, run as its own process the way a user runs it. */
public class SwitchUtilityOptionsTest {
    private int exit;
    private String out;

    private void run(String... args) throws Exception {
        List<String> cmd = new ArrayList<String>(Arrays.asList(
                System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-Djava.awt.headless=true", "-cp", System.getProperty("java.class.path"),
                SwitchUtility.class.getName()));
        cmd.addAll(Arrays.asList(args));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        p.getOutputStream().close();
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        InputStream in = p.getInputStream();
        for (int b; (b = in.read()) != -1;) buf.write(b);
        exit = p.waitFor();
        out = buf.toString();
    }

    @Test
    public void helpPrintsUsageAndExitsZero() throws Exception {
        run("-h");
        assertEquals(0, exit);
        assertTrue(out, out.contains("Switch Utility usage: [OPTIONS]..."));
    }

    @Test
    public void listShowsThisMachinesAddresses() throws Exception {
        run("-L");
        assertEquals(0, exit);
        assertTrue(out, out.startsWith("Available addresses:"));
        assertTrue(out, out.matches("(?s).*\\n  \\d+\\.\\d+\\.\\d+\\.\\d+/\\d+.*"));
    }

    @Test
    public void badOptionsPrintTheErrorAndUsageAndExitOne() throws Exception {
        run("-x");
        assertEquals(1, exit);
        assertTrue(out, out.startsWith("Firmware bundle path is required without a GUI"));
        assertTrue(out, out.contains("Switch Utility usage:"));

        run("-a", "127.0.0.2", "-s", "/dev/null");
        assertEquals(1, exit);
        assertTrue(out, out.startsWith("No switch defined, pass -s prior to -a"));
    }
}
