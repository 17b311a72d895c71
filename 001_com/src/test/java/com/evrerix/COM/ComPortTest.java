package com.evrerix.COM;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;

/** The serial port through ComPort and its streams, on a pty pair made by socat. */
public class ComPortTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /** Covers socat's start in startSocat as well as each test. */
    @Rule
    public Timeout timeout = Timeout.seconds(20);

    private Process socat;
    private File a, b;
    /** Port a through ComPort's streams, and the other end b as plain files. */
    private COMInputStream in;
    private COMOutputStream out;
    private FileInputStream otherIn;
    private FileOutputStream otherOut;

    @Before
    public void startSocat() throws Exception {
        a = new File(tmp.getRoot(), "a");
        b = new File(tmp.getRoot(), "b");
        socat = new ProcessBuilder("socat", "-d", "-d", "pty,raw,echo=0,link=" + a,
                "pty,raw,echo=0,link=" + b).redirectErrorStream(true)
                .redirectOutput(new File(tmp.getRoot(), "socat.log")).start();
        while (!a.exists() || !b.exists()) {
            Thread.sleep(20);
        }
        in = new COMInputStream(a.getPath(), "115200-8-N-1");
        out = new COMOutputStream(a.getPath());
        otherIn = new FileInputStream(b);
        otherOut = new FileOutputStream(b);
    }

    @After
    public void stopSocat() throws Exception {
        try {
            out.close();
            in.close();
            otherIn.close();
            otherOut.close();
        }
        finally {
            socat.destroy();
        }
    }

    @Test
    public void bytesGoBothWaysOverAPtyPair() throws Exception {
        // Nothing waiting: -1 and 0, which flushInput and the U-Boot catcher rely on
        assertEquals(-1, ComPort.readComPort(a.getPath()));
        assertEquals(0, ComPort.readComPort(a.getPath(), new byte[16]));

        out.write("hello\n".getBytes());
        out.write(0xC8);
        byte[] got = new byte[7];
        for (int n = 0; n < got.length;) {
            n += otherIn.read(got, n, got.length - n);
        }
        assertEquals("hello\n", new String(got, 0, 6));
        assertEquals((byte) 0xC8, got[6]);

        otherOut.write("world\r\n".getBytes());
        assertEquals("world\r", in.readLine());

        // A reader over the stream waits for the line instead of getting zero bytes
        new Thread(() -> {
            try {
                Thread.sleep(300);
                otherOut.write("again\n".getBytes());
            }
            catch (Exception e) {
                // The read below times out
            }
        }).start();
        assertEquals("again", new BufferedReader(new InputStreamReader(in)).readLine());

        String[] ports = ComPort.getSerialPorts();
        for (String port : ports) {
            assertTrue(Arrays.toString(ports), port.matches("/dev/tty(S|USB|ACM)\\d+"));
        }
    }

    @Test
    public void closingOneStreamTwiceLeavesThePortToTheOther() throws Exception {
        // Closed through a wrapper, then directly
        new OutputStreamWriter(out).close();
        out.close();
        otherOut.write("still\n".getBytes());
        assertEquals("still", in.readLine());

        out = new COMOutputStream(a.getPath());
        new InputStreamReader(in).close();
        in.close();
        out.write('x');
        assertEquals('x', otherIn.read());
    }
}
