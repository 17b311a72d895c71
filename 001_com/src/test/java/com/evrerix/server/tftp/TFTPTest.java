package com.evrerix.server.tftp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;

import com.evrerix.server.TransferObserver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.CountDownLatch;

import org.apache.commons.net.tftp.TFTPClient;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The TFTP server hands a buffer and a file to a TFTP client (on a port other than 69). */
public class TFTPTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static byte[] get(String name) throws IOException {
        TFTPClient client = new TFTPClient();
        client.open();
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            client.receiveFile(name, org.apache.commons.net.tftp.TFTP.BINARY_MODE, out,
                InetAddress.getByName("127.0.0.1"), 6969);
            return out.toByteArray();
        }
        finally {
            client.close();
        }
    }

    @Test(timeout = 30000)
    public void servesABufferAndAFile() throws Exception {
        // 1024 bytes: a whole number of blocks, so the transfer ends with an empty block
        byte[] buffer = new byte[1024], content = new byte[1300];
        new Random(1).nextBytes(buffer);
        new Random(2).nextBytes(content);
        File file = tmp.newFile("image.bin");
        Files.write(file.toPath(), content);

        TFTP server = TFTP.getTFTP(6969);
        try {
            server.addFile("buffer", buffer);
            server.addFile("image", file);
            assertArrayEquals(buffer, get("buffer"));
            assertArrayEquals(content, get("image"));

            server.removeFile("buffer");
            assertFalse(server.fileExists("buffer"));
            try {
                get("buffer");
                throw new AssertionError("a removed file was served");
            }
            catch (IOException expected) {
                // The server answered with an error packet
            }
        }
        finally {
            server.close();
        }
    }

    @Test(timeout = 30000)
    public void transferToAClientThatStopsAckingEndsAsFailed() throws Exception {
        final CountDownLatch failed = new CountDownLatch(1);
        TFTP server = TFTP.getTFTP(6969);
        try (DatagramSocket client = new DatagramSocket()) {
            server.addFile("buffer", new byte[1024]);
            server.addObserver("buffer", new TransferObserver() {
                public void transferStarted(String source, InetAddress c) { }
                public void transferProgress(String file, InetAddress c, int progress, int total) { }
                public boolean transferEnded(String file, InetAddress c, boolean successful) {
                    if (!successful) failed.countDown();
                    return true;
                }
            });
            byte[] rrq = "\0\1buffer\0octet\0".getBytes("US-ASCII");
            client.send(new DatagramPacket(rrq, rrq.length, InetAddress.getByName("127.0.0.1"), 6969));
            // Block 1 comes and is never ACKed
            client.receive(new DatagramPacket(new byte[600], 600));
            failed.await();
        }
        finally {
            server.close();
        }
    }
}
