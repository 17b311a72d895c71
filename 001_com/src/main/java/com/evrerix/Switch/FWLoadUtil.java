package com.evrerix.Switch;

import com.evrerix.util.InterruptedOperationException;
import com.evrerix.util.Utils;
import com.evrerix.util.Version;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.util.concurrent.TimeoutException;

import org.apache.log4j.Logger;

/** A couple of utility methods related to firmware loading. */
public class FWLoadUtil {
	private static final Logger logger = Logger.getLogger(Utils.thisClassName());

	/**
	 * Wait until the Netflex switch on the network has finished rebooting and
	 * is responding to connections.
	 *
	 * <p>First waits for the switch to answer ICMP pings, then attempts to
	 * connect to port 80 on the switch. If a local address is given, the
	 * socket is bound to it before connecting, so that messages route through
	 * that interface and not through another, default interface. Windows
	 * versions newer than 5.1 are treated as not supporting bind before
	 * connect, so there the socket is connected without binding it.</p>
	 *
	 * @param localAddr The local address to route the checks through, or null
	 *   to just use any interface.
	 * @param switchAddr The switch's address.
	 * @param timeout Maximum time to wait for the switch to respond, or 0 to
	 *   wait indefinitely, or a negative number to not wait at all. An
	 *   unspecified amount of time may have to pass before this method
	 *   returns, as it is up to the OS to dictate connection timeouts.
	 * @throws IOException If an address cannot be resolved.
	 * @throws TimeoutException If the operation times out before being
	 *   successful.
	 */
	public static void waitForHTTP(String localAddr, String switchAddr,
			long timeout) throws IOException, TimeoutException {
		NetworkInterface iface = null;
		InetSocketAddress local = null;

		boolean hasTimeout = (timeout != 0);
		boolean pingOK = false, httpOK = false;
		InetAddress addr;
		boolean bindBeforeConnect = true;

		if (timeout < 0) {
			return;
		}

		if (hasTimeout) {
			logger.info(String.format("Giving the switch %,dms to respond", timeout));
		} else {
			logger.info("Waiting as long as necessary for the switch to respond");
		}

		// Attempt to resolve the local address first
		if (localAddr != null) {
			addr = InetAddress.getByName(localAddr);
			iface = NetworkInterface.getByInetAddress(addr);

			local = new InetSocketAddress(addr, 0);

			logger.debug(String.format("Pinging from %s[%s] locally",
					(iface == null ? "unknown interface" : iface.getDisplayName()),
					addr.getHostAddress()));
		} else {
			logger.debug("Pinging from any interface/address locally");
		}

		addr = InetAddress.getByName(switchAddr);
		InetSocketAddress remote = new InetSocketAddress(addr, 80);
		logger.debug(String.format("Pinging to %s remotely", addr.getHostAddress()));

		// Calculate when to quit
		long endTime = System.currentTimeMillis() + timeout;

		do {
			// First see if the switch responds to ICMP pings
			pingOK = addr.isReachable(iface, 0, 2000);

			if (!pingOK) {
				logger.debug("ICMP Ping failed, trying again in 4 seconds");
				Utils.sleep(4000);
			}
		} while(!pingOK && (endTime > System.currentTimeMillis() || !hasTimeout));    // If there is a timeout, we must be before it

		if (!pingOK) {
			logger.error("ICMP Ping failed, timed out");
			throw new TimeoutException("No response to ICMP ping");
		} else {
			logger.info("ICMP Ping succeeded, switching to port 80 scans");

			if (local == null) {
				// Local binding not requested
				bindBeforeConnect = false;
			} else {
				if (Utils.osIsWindows()) {
					// Only Windows versions up to 5.1 are assumed to support
					// the bind before connect strategy
					Version highestKnown = new Version("5.1");
					Version osVersion = Utils.osVersion();

					if (osVersion.compareTo(highestKnown) > 0) {
						logger.debug(new StringBuilder()
								.append("Windows v").append(osVersion.toString())
								.append(" does not")
								.append(" support bind before connect")
								.toString());
						bindBeforeConnect = false;
					}
				}
			}

			// Then make sure we can connect to port 80
			do {
				// If an interrupt has occurred, abort
				if (Thread.interrupted()) {
					throw new InterruptedOperationException();
				}

				// Set up a socket, bound locally if possible
				try (Socket sock = new Socket()) {

					if (bindBeforeConnect) {
						sock.bind(local);
					}

					sock.connect(remote, 2000);
					sock.close();

					httpOK = true;
				} catch (IOException ioe) {
					// Unable to connect
					logger.debug("HTTP Ping failed, trying again in 4 seconds", ioe);

					Utils.sleep(4000);
				}
			} while(!httpOK && (endTime > System.currentTimeMillis() || !hasTimeout));

			if (!httpOK) {
				logger.error("HTTP Ping failed, timed out");
				throw new TimeoutException("No response to HTTP ping");
			} else {
				logger.info("HTTP Ping succeeded");
			}
		}
	}
}
