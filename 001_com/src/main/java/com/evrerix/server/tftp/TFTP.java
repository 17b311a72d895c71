package com.evrerix.server.tftp;

import com.evrerix.server.BufferDataSource;
import com.evrerix.server.DataSource;
import com.evrerix.server.FileDataSource;
import com.evrerix.server.TransferObserver;
import com.evrerix.util.Conversion;
import com.evrerix.util.InterruptedOperationException;
import com.evrerix.util.Utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.Hashtable;

import org.apache.log4j.Logger;

/**
 * A simple TFTP server implementation, enough to get by in most needs.
 */
public class TFTP extends Thread {
	private static Logger logger =
		Logger.getLogger(Utils.thisClassName());

	/**
	 * TFTP carries at most this many data bytes per DATA packet, after a 4-byte header of opcode
	 * and block number.
	 */
	public static final int BLOCK_SIZE = 512; // Constant defined by TFTP
	public static final int DEF_SERVER_PORT_NUM = 69; // Also defined by TFTP
	/**
	 * Milliseconds. Both the listener and each transfer wake at least this often, so a cleared
	 * running flag is noticed within about 2 seconds.
	 */
	public static final int SOCKET_TIMEOUT = 2000;
	/** A transfer fails after this many timeouts in a row, each one resending its last block. */
	private static final int MAX_RESENDS = 5;

	// OPCodes
	private static final short OP_READ = 1;
	private static final short OP_WRITE = 2;
	private static final short OP_DATA = 3;
	private static final short OP_ACK = 4;
	private static final short OP_ERROR = 5;

	// Errors
	private static final short E_NOT_DEFINED = 0;
	private static final short E_FILE_NOT_FOUND = 1;
	private static final short E_ACCESS_VIOLATION = 2;
	private static final short E_DISK_FULL = 3;
	private static final short E_ILLEGAL_OPERATION = 4;
	private static final short E_UNKNOWN_TID = 5;
	private static final short E_FILE_EXISTS = 6;
	private static final short E_NO_SUCH_USER = 7;

	private static TFTP theServer = null;
	private static final Object l_theServer = new Object();

	/**
	 * Get a TFTP server that is listening on the default port (69).
	 *
	 * <p>If there is not currently one running, one will be started.</p>
	 * <p>A running TFTP server cannot be changed to a different port.</p>
	 *
	 * @return The server.
	 * @throws IOException If the server cannot be started.
	 */
	public static TFTP getTFTP() throws IOException {
		return getTFTP(DEF_SERVER_PORT_NUM);
	}

	/**
	 * Get a TFTP server that is listening on a given port.
	 *
	 * <p>If there is not currently one running, one will be started.</p>
	 * <p>A running TFTP server cannot be changed to a different port.</p>
	 *
	 * @param port The port to listen for connections on.
	 * @return The server.
	 * @throws IOException If the server cannot be started.
	 */
	public static TFTP getTFTP(int port) throws IOException {
		// Only one server exists per process. If one is already running, the port argument is
		// ignored and the existing server is returned.
		synchronized (l_theServer) {
			if (theServer == null) {
				try {
					theServer = new TFTP(port);
					theServer.start();
				}
				catch (IOException e) {
					throw new IOException("TFTP Server failed to start: " + e.getMessage(), e);
				}
			}

			return theServer;
		}
	}

	/**
	 * Check if the TFTP server is currently running.
	 *
	 * @return {@code true} if the TFTP server is currently running, {@code false} otherwise.
	 */
	public static boolean isRunning() {
		// Stays true until run() has closed the socket and cleared theServer, not merely until
		// close() is called.
		return theServer != null;
	}

	private volatile boolean running = true;
	private DatagramSocket sock;
	private Hashtable<String, DataSource> files;

	private Thread serverThread;

	/**
	 * Listens on a port, waiting for TFTP connection-initiation requests. A
	 * new {@link TFTP.TFTPConnection} is created for each
	 * request received.
	 *
	 * @param port TFTP port number.
	 * @throws IOException When the socket cannot be opened.
	 */
	private TFTP(int port) throws IOException {
		super("TFTPServer");
		setDaemon(true);

		files = new Hashtable<String, DataSource>();

		sock = new DatagramSocket(port);
		// Without a timeout, receive() would block forever and run() could never see running turn
		// false.
		sock.setSoTimeout(SOCKET_TIMEOUT);
	}

	/**
	 * Listens on the default port (69), waiting for TFTP
	 * connection-initiation requests. A new {@link
	 * TFTP.TFTPConnection} is created for each request
	 * received.
	 *
	 * @throws IOException When the socket cannot be opened.
	 */
	private TFTP() throws IOException {
		this(DEF_SERVER_PORT_NUM);
	}

	public void addFile(String fileName, File data) {
		if (!data.isFile())
			throw new IllegalArgumentException(
				"File '" + data.getAbsolutePath() + "' does not exist or is not a file");

		// A later add under the same name replaces the earlier source. Transfers already in
		// progress keep the source they looked up.
		files.put(fileName, new FileDataSource(fileName, data));
		logger.info(String.format(
								"TFTP: Now sharing '%s' (%,d bytes)",
								fileName, data.length()));
	}

	public void addFile(String fileName, byte[] data) {
		files.put(fileName, new BufferDataSource(fileName, data));
		logger.info(String.format("TFTP: Now sharing '%s' (%,d bytes)",
								fileName, data.length));
	}

	public void addFile(String fileName, DataSource dataSource) {
		files.put(fileName, dataSource);
		logger.info(String.format("TFTP: Now sharing '%s' (%,d bytes)",
				                fileName, dataSource.getSize()));
	}

	public void removeFile(String name) {
		files.remove(name);
		logger.info(String.format("TFTP: No longer sharing '%s'", name));
	}

	public void removeAll() {
		files.clear();
		logger.info("TFTP: No longer sharing any files");
	}

	public boolean fileExists(String fileName) {
		return files.get(fileName) != null;
	}

	/**
	 * The name must be currently shared; otherwise source is null here.
	 */
	public int getFileSize(String fileName) {
		DataSource source = files.get(fileName);
		return source.getSize();
	}

	/**
	 * The name must be currently shared; otherwise source is null here.
	 */
	public void addObserver(String fileName, TransferObserver observer) {
		DataSource source = files.get(fileName);
		source.addObserver(observer);
	}

	public void removeObserver(String fileName, TransferObserver observer) {
		DataSource source = files.get(fileName);

		// Removing an observer from a name that is not shared does nothing.
		if (source == null)
			return;

		source.removeObserver(observer);
	}

	@Override
	public void run () {
		// A request longer than this buffer is cut off by DatagramPacket, so very long file names
		// are truncated.
		byte[] data = new byte[1024]; // Could get really large otherwise
		// Reusing one packet is possible because TFTPConnection parses the request in its
		// constructor, on this thread, before the next receive() overwrites the buffer.
		DatagramPacket p = new DatagramPacket(data, data.length);
		while (running) {
			try {
				sock.receive(p);
			}
			catch (SocketTimeoutException e) {
				continue;
			}
			catch (IOException e) {
				logger.error(e);
				continue;
			}

			try {
				// Random local port in the range 1024..65534
				new TFTPConnection(p,
								Utils.rand.nextInt(64511) + 1024);
			} catch (IOException e) {
				// A randomly chosen port that is already bound makes the socket constructor fail.
				// That request is then logged and dropped, and the client must retry.
				logger.error("Error constructing new TFTP connection", e);
			}
		}

		sock.close();

		// close() waits on this lock until theServer is null, so clearing it and notifying must
		// happen after the socket is closed.
		synchronized (l_theServer) {
			theServer = null;
			l_theServer.notifyAll();
		}
	}
	
	public void close() {
		logger.info("Shutting down the TFTP server...");
		// The listener only sees this at its next receive timeout, so close() can block for up to
		// SOCKET_TIMEOUT.
		running = false;

		synchronized (l_theServer) {
			// Looping protects against spurious wakeups. Only run() sets theServer to null.
			while (theServer != null) {
				try {
					l_theServer.wait();
				}
				catch (InterruptedException e) {
					throw new InterruptedOperationException();
				}
			}
		}

		logger.info("  TFTP server shut down");
	}
	
	/**
	 * One of these is spawned for each request.
	 */
	private class TFTPConnection extends Thread {
		// The address we're talking to
		private InetAddress host;
		private String hostAddress;

		// The port they're talking to (from the first packet we get)
		private int port;

		// The resource we're providing to our client
		private DataSource source;
		private InputStream input;

		// The port we're talking from
		private DatagramSocket sock;

		private String filename;
		private final int fileSizeInBlocks;
		private DatagramPacket lastPacketSent; // For checking incoming
		// ACKs
		private short lastBlockIndex = 0;
		private boolean lastPacket = false;

		/**
		 * The initial datagram packet, containing the TFTP
		 * connection-initiation information, will be identified and operated
		 * on properly. The thread starts as soon as the packet is handled.
		 *
		 * @param packet The packet we received from the client.
		 * @param port The port number on our end that we'll communicate with them from (corresponds
		 *             to a new socket).
		 * @throws IOException When the socket cannot be opened.
		 */
		public TFTPConnection(DatagramPacket packet, int port) throws IOException {
			super("TFTPConnection:" + packet.getAddress().toString());

			setDaemon(true);

			host = packet.getAddress();
			hostAddress = host.getHostAddress();
			this.port = packet.getPort();

			// Each transfer gets its own socket, so the client's ACKs go to a per-transfer port
			// and never reach the listener socket.
			sock = new DatagramSocket(port);
			sock.setSoTimeout(SOCKET_TIMEOUT);

			// The first two bytes of every TFTP packet are the opcode. Only read requests (RRQ)
			// are served; anything else is answered with an error.
			short opcode = Conversion.bytesToShort(packet.getData(), 0);
			if (opcode != TFTP.OP_READ) {
				error(TFTP.E_ILLEGAL_OPERATION, "TFTP operation not supported: " + opcode);

				// error() always throws; this assignment only keeps the
				// compiler satisfied that the final field is assigned.
				fileSizeInBlocks = 0;
			} else {
				// Get the name
				filename = Conversion.bytesToString(packet.getData(), 2);
				logger.debug(String.format(
										"TFTP request for '%s' from '%s'",
										filename, hostAddress));

				// Requested names must match the shared name exactly. The mode string that follows
				// the name is not examined.
				source = files.get(filename);
				if (source == null) {
					error(TFTP.E_FILE_NOT_FOUND,
						String.format("TFTP File '%s' not found on server",
									filename));

					// error() always throws; this assignment only keeps the
					// compiler satisfied that the final field is assigned.
					fileSizeInBlocks = 0;
				} else {
					// Ceiling division. For example, 1300 bytes gives 2 + 1 = 3 blocks, and 1024
					// bytes gives exactly 2.
					fileSizeInBlocks =
						(source.getSize() / BLOCK_SIZE) +
						((source.getSize() % BLOCK_SIZE) == 0 ? 0 : 1);

					// Observers hear of the start before the first block is sent, and before the
					// input stream is opened.
					source.fireTransferStarted(host);
					input = source.getInputStream();

					// Send a block
					try {
						sendBlock();
					}
					catch (IOException x) {
						sock.close();
						input.close();
						throw x;
					}
				}
			}

			// Wait for ACKs and send the rest of the file on this thread
			start();
		}

		/**
		 * Sends an error to the client and throws an <code>IOException</code>.
		 *
		 * @param errCode Error code to send.
		 * @param errMsg Human-readable error description string. This is
		 *                sent also and is displayed to the user.
		 * @throws IOException Always, for use in cleanly exiting the
		 *                     constructor or <code>run()</code>.
		 */
		private void error(short errCode, String errMsg) throws IOException {
			if (port != -1) {
				// Build and send error packet
				byte[] buf = new byte[4 + errMsg.length() + 1];
				// Layout: opcode 5, 2-byte error code, message, then one extra byte for the
				// terminating zero.
				Conversion.shortToBytes(buf, 0, TFTP.OP_ERROR);
				Conversion.shortToBytes(buf, 2, (short) (errCode & 0xFFFF));
				Conversion.stringToBytes(buf, 4, errMsg);

				DatagramPacket errPacket = new DatagramPacket(buf, buf.length, host, port);
				sock.send(errPacket);
			}

			// Throw an exception for cleaner exits
			sock.close();
			throw new IOException("Connection error: " + errMsg);
		}

		/**
		 * Sends the next block to the client.
		 *
		 * @throws IOException
		 */
		private void sendBlock() throws IOException {
			// Block numbers start at 1; the first call moves the index off its initial 0.
			lastBlockIndex++;

			byte[] buf = new byte[BLOCK_SIZE];
			int pos = 0, curRead = -1;

			// read() may return fewer bytes than asked, so keep reading until the block is full or
			// the stream ends.
			while (pos < buf.length) {
				curRead = input.read(buf, pos, buf.length - pos);

				if (curRead == -1)
					break;

				pos += curRead;
			}

			// If we got an end-of-stream, then there cannot be any more
			// sent.
			lastPacket = (curRead == -1);

			byte[] packetBuf = new byte[4 + pos];
			Conversion.shortToBytes(packetBuf, 0, TFTP.OP_DATA);
			Conversion.shortToBytes(packetBuf, 2, lastBlockIndex);
			System.arraycopy(buf, 0, packetBuf, 4, pos);
			// Kept so the same block can be resent after a timeout or a stale ACK.
			lastPacketSent = new DatagramPacket(packetBuf, packetBuf.length, host, port);

			sock.send(lastPacketSent);
			source.fireTransferProgress(host, lastBlockIndex, fileSizeInBlocks);
		}

		/**
		 * Waits for ACKs from the client, sending the remainder of the file.
		 */
		@Override
		public void run () {
			// This local flag shadows the server's field, so closing the server does not stop
			// transfers already running.
			boolean running = true;
			int resends = 0;
			try {
				while (running) {
					try {
						byte[] buf = new byte[1024];	// Could get long
						DatagramPacket packet =
							new DatagramPacket(buf, buf.length);

						sock.receive(packet);
						resends = 0;
						short opCode =
							Conversion.bytesToShort(packet.getData(), 0);

						if (opCode != TFTP.OP_ACK) {
							if (opCode == TFTP.OP_ERROR) {
								// An ERROR packet carries its message after the 2-byte opcode and
								// the 2-byte error code.
								String errorString =
									Conversion.bytesToString(packet.getData(), 4);

								logger.error(String.format(
														"TFTP transfer error sending '%s' to '%s': %s",
														filename, hostAddress, errorString));
								source.fireTransferEnded(host, false);
								throw new IOException("Error during transfer: " + errorString);
							} else {
								source.fireTransferEnded(host, false);
								error(TFTP.E_ILLEGAL_OPERATION, "Unexpected opcode: " + opCode);
							}
						} else {
							short blockIndex =
								Conversion.bytesToShort(buf, 2);
							// Any ACK other than one for the most recent block, including a
							// duplicate of an earlier one, causes the last block to be resent.
							if (blockIndex != lastBlockIndex) { // Did not come through
								logger.debug(String.format(
														"TFTP block " + lastBlockIndex + " of '%s' "
															+ "for '%s' dropped, resending",
														filename, hostAddress));
								sock.send(lastPacketSent);
							} else { // Send next block
								// The ACK for the final block ends the transfer. Only this path
								// reports success to observers.
								if (lastPacket) {
									logger.info(String.format(
															"TFTP done sending '" + filename
															+ "' to '%s'",
														hostAddress));
									sock.close();
									source.fireTransferEnded(host, true);
									running = false;
								} else
									sendBlock();
							}
						}
					}
					catch (SocketTimeoutException x) {
						// The loop ends on the final ACK or an IOException; a timeout resends, up
						// to MAX_RESENDS times in a row, and then the client is taken as gone.
						if (++resends > MAX_RESENDS) {
							throw new IOException("No ACK for block " + lastBlockIndex + " after "
								+ MAX_RESENDS + " resends");
						}
						logger.warn(String.format(
											"TFTP timeout on ACK for block %d of '%s" +
												"' to '%s', resending",
											lastBlockIndex, filename, hostAddress));
						sock.send(lastPacketSent);
					}
				}
			}
			catch (IOException x) {
				logger.error("TFTPConnection failed", x);
				// Every failure path, including error() and a client ERROR packet, reaches this
				// point. Observers can therefore see a failure reported more than once.
				source.fireTransferEnded(host, false);
			}
			finally {
				sock.close();
				try {
					input.close();
				}
				catch (IOException x) {
					logger.warn("Error closing TFTP input stream", x);
				}
			}
		}
	}

}
