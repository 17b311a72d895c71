package com.evrerix.io;

import static org.junit.Assert.*;

import java.io.*;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The io package from a caller. */
public class IOTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void iniReadChangeWrite() throws Exception {
        INIParser ini = new INIParser(new ByteArrayInputStream(
            "; comment\n[net]\nport = 69\nup=true\n\n[user]\nname=a=b\n".getBytes()));
        assertEquals(Integer.valueOf(69), ini.getIntValue("net", "port", 0));
        assertEquals(Boolean.TRUE, ini.getBooleanValue("net", "up", false));
        assertEquals("a=b", ini.getValue("user", "name"));
        ini.setValue("net", "port", "70");
        ini.removeValue("net", "up");
        ini.setValue("new", "k", "v");
        ini.removeSection("user");
        String out = new String(ini.getBytes());
        assertEquals("[net]\nport=70\n\n[new]\nk=v\n\n", out);
        assertEquals("70", new INIParser(new ByteArrayInputStream(out.getBytes()))
            .getValue("net", "port"));
        try {
            new INIParser(new ByteArrayInputStream("[a]\nx=1\n[a]\n".getBytes()));
            fail();
        }
        catch (IOException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("line 3"));
        }
    }

    @Test
    public void csvRows() throws Exception {
        CSVParser csv = new CSVParser(new ByteArrayInputStream(
            "1,\"x,y\",3\n\n4,5\n6,7,8,9\n".getBytes()));
        csv.addColumns("a", "b", "c");
        assertTrue(csv.next());
        assertEquals("x,y", csv.getColumn("b"));
        assertTrue(csv.next());
        assertEquals("8", csv.getColumn("c"));
        assertFalse(csv.next());
        assertEquals(1, csv.getWarnings().size());
    }

    @Test
    public void magicOnFilesAndBytes() throws Exception {
        byte[] tar = new byte[1024];
        System.arraycopy("ustar".getBytes(), 0, tar, 257, 5);
        ByteArrayOutputStream gz = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(gz)) {
            out.write(tar);
        }
        ByteArrayOutputStream gzOther = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(gzOther)) {
            out.write(new byte[600]);
        }
        // As gzip(1) writes it: the name flag set and the name after the 10-byte header
        byte[] plain = gz.toByteArray();
        ByteArrayOutputStream named = new ByteArrayOutputStream();
        named.write(plain, 0, 10);
        named.write("a.tar\0".getBytes());
        named.write(plain, 10, plain.length - 10);
        byte[] withName = named.toByteArray();
        withName[3] = 0x08;
        Object[][] cases = { { tar, Magic.FileType.Tarball },
            { plain, Magic.FileType.GZippedTarball },
            { withName, Magic.FileType.GZippedTarball },
            { gzOther.toByteArray(), Magic.FileType.GZip },
            { new byte[] { (byte)0x85, 0x19, 0, 0, 0, 0, 0, 0 }, Magic.FileType.JFFS2LittleEndian },
            { "plain text".getBytes(), Magic.FileType.Unknown } };
        for (Object[] c : cases) {
            File f = tmp.newFile();
            Files.write(f.toPath(), (byte[])c[0]);
            assertEquals(c[1], Magic.detectType((byte[])c[0]));
            assertEquals(c[1], Magic.detectType(f));
        }
    }

    @Test(timeout = 10000)
    public void udpStreamsBetweenTwoSockets() throws Exception {
        InetAddress lo = InetAddress.getByName("127.0.0.1");
        try (DatagramSocket a = new DatagramSocket(0, lo);
            DatagramSocket b = new DatagramSocket(0, lo)) {
            UDPOutputStream out = new UDPOutputStream(a, lo, b.getLocalPort(), 8);
            UDPInputStream in = new UDPInputStream(b);
            out.write("0123456789".getBytes());
            out.flush();
            byte[] buf = new byte[16];
            assertEquals(8, in.read(buf));
            assertEquals("01234567", new String(buf, 0, 8));
            assertEquals('8', in.read());
            assertEquals(a.getLocalPort(), in.getLastPacket().getPort());
            assertEquals(1, in.read(buf));
        }
    }

    @Test
    public void limitedDelineatedUnbufferedStreams() throws Exception {
        LimitedInputStream lim = new LimitedInputStream(new ByteArrayInputStream(
            "abcdefgh".getBytes()));
        lim.setLimit(5);
        byte[] buf = new byte[10];
        assertEquals(3, lim.read(buf, 0, 3));
        assertEquals(2, lim.read(buf));
        assertEquals(-1, lim.read());

        DelineatedInputStream del = new DelineatedInputStream(
            new ByteArrayInputStream("a:b:c:d".getBytes()), ':', 3);
        StringBuilder fields = new StringBuilder();
        for (int i = 0; i < 3; i++) {
            for (int c; (c = del.read()) != -1;) fields.append((char)c);
            fields.append('|');
            del.newField();
        }
        assertEquals("a|b|c:d|", fields.toString());

        UnbufferedInputStream un = new UnbufferedInputStream(new ByteArrayInputStream(
            "one\r\ntwo\nrest".getBytes()));
        assertEquals("one", un.readLine());
        assertEquals("two", un.readLine());
        assertEquals('r', un.read());
        assertEquals("est", un.readLine());
    }

    @Test
    public void delineatedBulkReadsAndLimitedCountAtEnd() throws Exception {
        DelineatedInputStream del = new DelineatedInputStream(
            new ByteArrayInputStream("ab:cd:e:f".getBytes()), ':', 3);
        StringBuilder fields = new StringBuilder();
        byte[] buf = new byte[16];
        for (int i = 0; i < 3; i++) {
            for (int n; (n = del.read(buf)) != -1;) fields.append(new String(buf, 0, n));
            fields.append('|');
            del.newField();
        }
        assertEquals("ab|cd|e:f|", fields.toString());

        LimitedInputStream lim = new LimitedInputStream(new ByteArrayInputStream("ab".getBytes()));
        while (lim.read() != -1) {
        }
        assertEquals(-1, lim.read());
        assertEquals(2, lim.getByteCount());
    }

    @Test(timeout = 20000)
    public void directoryWatcherSeesNewFile() throws Exception {
        final BlockingQueue<DirectoryWatcher.DirectoryChangeEvent> events =
            new LinkedBlockingQueue<DirectoryWatcher.DirectoryChangeEvent>();
        File dir = tmp.newFolder();
        new File(dir, "old.csv").createNewFile();
        DirectoryWatcher w = new DirectoryWatcher(dir, ".*\\.csv");
        w.updateFileCache(w.scanForMatches());
        w.setScanInterval(100);
        w.addDirectoryChangeListener(new DirectoryWatcher.DirectoryChangeListener() {
            public void directoryChanged(DirectoryWatcher.DirectoryChangeEvent e) {
                events.add(e);
            }

            public void directoryScanned(DirectoryWatcher source) {
            }
        });
        w.setDaemon(true);
        w.start();
        try {
            new File(dir, "skip.txt").createNewFile();
            new File(dir, "new.csv").createNewFile();
            DirectoryWatcher.DirectoryChangeEvent e = events.poll(10, TimeUnit.SECONDS);
            assertEquals(DirectoryWatcher.DirectoryChangeType.FileCreated, e.getChangeType());
            assertEquals("new.csv", e.getChangedFile().getName());
            assertNull(events.poll(500, TimeUnit.MILLISECONDS));
        }
        finally {
            w.stopThread();
        }
    }

    @Test(timeout = 10000)
    public void passwordReaderReadsALine() {
        InputStream in = System.in;
        PrintStream out = System.out;
        ByteArrayOutputStream shown = new ByteArrayOutputStream();
        try {
            System.setIn(new ByteArrayInputStream("s3cret\nnext\n".getBytes()));
            System.setOut(new PrintStream(shown));
            assertEquals("s3cret", new PasswordReader().readPassword("Password for %s: ", "me"));
        }
        finally {
            System.setIn(in);
            System.setOut(out);
        }
        assertTrue(shown.toString().startsWith("Password for me: "));
    }
}
