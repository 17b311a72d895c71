/*
 * Stand-in part: the TFTP client of a switch's U-Boot ("tftp <addr> <name>"), used by the switch
 * stand-in SwitchDevice to fetch images from the Switch Utility's TFTP server (server/tftp/TFTP).
 */
package stubs.switchdevice;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;

/** A TFTP read (RFC 1350), octet mode. */
public class TftpClient {
    private static final int TIMEOUT = 2000;
    private static final int RETRIES = 5;

    /**
     * Fetches one file.
     *
     * @param server The TFTP server's address and port (69 for a standard server).
     * @param fileName The name to ask for.
     * @return The file's contents.
     * @throws IOException On an ERROR packet from the server or when it stops answering.
     */
    public static byte[] get(InetSocketAddress server, String fileName) throws IOException {
        return get(null, server, fileName);
    }

    /**
     * Fetches one file from the given local address, as a switch asks from its own address.
     *
     * @param local The address to send from, or null for any.
     */
    public static byte[] get(InetAddress local, InetSocketAddress server, String fileName)
            throws IOException {
        byte[] name = fileName.getBytes(StandardCharsets.US_ASCII);
        byte[] rrq = new byte[2 + name.length + 1 + 5 + 1];
        rrq[1] = 1;
        System.arraycopy(name, 0, rrq, 2, name.length);
        System.arraycopy("octet".getBytes(StandardCharsets.US_ASCII), 0, rrq, 3 + name.length, 5);

        ByteArrayOutputStream data = new ByteArrayOutputStream();
        try (DatagramSocket sock = new DatagramSocket(new InetSocketAddress(local, 0))) {
            sock.setSoTimeout(TIMEOUT);
            DatagramPacket last = new DatagramPacket(rrq, rrq.length, server);
            SocketAddress peer = null;
            int expected = 1;
            byte[] buf = new byte[4 + 512];
            sock.send(last);
            for (int tries = 0; ; ) {
                DatagramPacket in = new DatagramPacket(buf, buf.length);
                try {
                    sock.receive(in);
                }
                catch (SocketTimeoutException e) {
                    if (++tries > RETRIES) {
                        throw new IOException("TFTP: no answer from " + server + " for '" + fileName + "'");
                    }
                    sock.send(last);
                    continue;
                }
                // The first answer fixes the server's transfer port; packets from elsewhere are not ours
                if (peer == null && in.getAddress().equals(server.getAddress())) {
                    peer = in.getSocketAddress();
                }
                if (!in.getSocketAddress().equals(peer) || in.getLength() < 4) {
                    continue;
                }
                int op = ((buf[0] & 0xFF) << 8) | (buf[1] & 0xFF);
                int block = ((buf[2] & 0xFF) << 8) | (buf[3] & 0xFF);
                if (op == 5) {
                    int end = 4;
                    while (end < in.getLength() && buf[end] != 0) end++;
                    throw new IOException("TFTP error " + block + ": "
                        + new String(buf, 4, end - 4, StandardCharsets.US_ASCII));
                }
                if (op != 3) {
                    throw new IOException("TFTP: unexpected opcode " + op);
                }
                if (block == (expected & 0xFFFF)) {
                    data.write(buf, 4, in.getLength() - 4);
                    expected++;
                    tries = 0;
                }
                byte[] ack = new byte[] {0, 4, buf[2], buf[3]};
                last = new DatagramPacket(ack, ack.length, peer);
                sock.send(last);
                if (block == ((expected - 1) & 0xFFFF) && in.getLength() < buf.length) {
                    return data.toByteArray();
                }
            }
        }
    }
}
