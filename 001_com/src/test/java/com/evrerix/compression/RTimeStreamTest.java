package com.evrerix.compression;

import static org.junit.Assert.*;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;

import org.junit.Test;

/** RTime compression streams round-trip. */
public class RTimeStreamTest {
    @Test
    public void streamsRoundTrip() throws Exception {
        byte[] data = new byte[20000];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte)(i < 700 ? 7 : i < 900 ? -1 : (i / 3) % 251);
        }
        ByteArrayOutputStream packed = new ByteArrayOutputStream();
        RTimeOutputStream out = new RTimeOutputStream(packed);
        out.write(data, 0, 10000);
        out.flush();
        for (int i = 10000; i < 10010; i++) out.write(data[i]);
        out.write(data, 10010, data.length - 10010);
        out.close();
        assertTrue(packed.size() < data.length);

        byte[] back = new byte[data.length];
        DataInputStream in = new DataInputStream(
            new RTimeInputStream(new ByteArrayInputStream(packed.toByteArray())));
        in.readFully(back);
        assertArrayEquals(data, back);
        assertEquals(-1, in.read());
    }

    @Test
    public void flushReachesTheWrappedStream() throws Exception {
        ByteArrayOutputStream packed = new ByteArrayOutputStream();
        RTimeOutputStream out = new RTimeOutputStream(new BufferedOutputStream(packed));
        out.write(new byte[] { 5, 5, 6 });
        out.flush();
        assertArrayEquals(new byte[] { 5, 1, 6, 0 }, packed.toByteArray());
    }
}
