package com.evrerix.P9500;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;

import org.junit.Test;

/**
 * P9500's print calls from a caller, run as its own process so the printer library's
 * standard output can be read.
 */
public class P9500Test {
    public static void main(String[] args) {
        System.out.println(P9500.printLabel("00:a0:b1")
                && P9500.printLabel("sn42", "00:a0:b1:c2:d3:e4")
                && P9500.printBarcode("sn42", "00:a0:b1:c2:d3:e4")
                && P9500.printForcecomLabel("fc7", "00:a0:b1:c2:d3:e4")
                && P9500.printText("Hello", true) && P9500.printBarcode("ABC123", false));
    }

    @Test(timeout = 30000)
    public void printCallsReachThePrinterLibrary() throws Exception {
        Process p = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin"
                + File.separator + "java", "-Djava.library.path="
                + System.getProperty("java.library.path"), "-cp",
                System.getProperty("java.class.path"), P9500Test.class.getName())
                .redirectErrorStream(true).start();
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        InputStream in = p.getInputStream();
        for (int b; (b = in.read()) != -1;) buf.write(b);
        assertEquals(0, p.waitFor());
        String out = buf.toString();
        assertTrue(out, out.contains("3-byte MAC label: 00:A0:B1\n"));
        assertTrue(out, out.contains("serial number/MAC label: sn42 00:A0:B1:C2:D3:E4\n"));
        assertTrue(out,
                out.contains("Code 128 serial number/MAC barcode label: sn42 00:A0:B1:C2:D3:E4\n"));
        assertTrue(out, out.contains("Forcecom label: FC7 00:A0:B1:C2:D3:E4\n"));
        assertTrue(out, out.contains("text label: Hello (reverse font)\n"));
        assertTrue(out, out.contains("Code 39 barcode label: ABC123\n"));
        assertTrue(out, out.endsWith("true\n"));
    }
}
