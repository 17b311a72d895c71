/*
 * Stand-in part: a switch's web server once its firmware runs. Minimal placeholder that only
 * accepts connections on the switch's address; the pages WebUI asks for come with issue 5.
 */
package stubs.switchdevice;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class SwitchWebServer {
    private final ServerSocket server;

    public SwitchWebServer(InetAddress address, int port) throws IOException {
        server = new ServerSocket(port, 50, address);
    }

    public void start() {
        Thread t = new Thread(() -> {
            while (!server.isClosed()) {
                try (Socket s = server.accept()) {
                    // Accepted and closed: enough for a port-80 check
                }
                catch (IOException e) {
                    // Closed by stop()
                }
            }
        }, "SwitchWebServer");
        t.setDaemon(true);
        t.start();
    }

    public void stop() {
        try {
            server.close();
        }
        catch (IOException e) {
            // Already closed
        }
    }
}
