package com.evrerix.uboot;

import com.evrerix.COM.ComPort;
import com.evrerix.COM.UBootCommunicator;
import com.evrerix.GUI.ProgressListener;
import com.evrerix.net.IfcUtil;
import com.evrerix.server.tftp.TFTP;
import com.evrerix.util.Utils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;
import java.net.URI;
import java.net.URL;

public class UBootLoader {
	public interface UBootLoaderUI extends ProgressListener {
		/**
		 * Turn off power to the device, or otherwise hold its reset input
		 * in the active state.
		 *
		 * <p>Call {@link #powerOn()} to return power to the device and allow
		 * it to boot.</p>
		 *
		 * <p>Should not throw an exception unless the operation absolutely
		 * cannot continue.</p>
		 */
		void powerOff();

		/**
		 * Turn power to the device back on, or otherwise release its reset
		 * input, so that it boots into U-Boot.
		 *
		 * <p>Should not throw an exception unless the operation absolutely
		 * cannot continue.</p>
		 */
		void powerOn();

		/**
		 * Called to inform the user that an exception occurred that is
		 * forcing the load to stop early.
		 *
		 * @param x The exception.
		 */
		void handleException(Exception x);

		/**
		 * Called once we are interrupting U-Boot and can send commands to
		 * it, but before any commands are sent. Use this to verify that we
		 * are connected to the correct device, as the user may have
		 * connected or disconnected serial cables and power cords in
		 * preparation.
		 *
		 * @param communicator The communicator that we are preparing to use
		 *                     to send U-Boot commands to load the image.
		 * @return {@code true} if the device looks right and the loading process
		 * should continue, {@code false} if not.
		 * @throws IOException If an I/O error occurs.
		 */
		boolean verifyDevice(UBootCommunicator communicator) throws IOException;
	}

	/**
	 * Represents a source of data for loading into U-Boot.
	 */
	public static class UBootSource {
		/**
		 * The stream is consumed by loadUBoot, so a source can supply data only once.
		 */
		private final InputStream dataStream;
		private boolean closed = false;

		public UBootSource(byte[] data) {
			dataStream = new ByteArrayInputStream(data);
		}

		public UBootSource(URL url) throws IOException {
			dataStream = url.openStream();
		}

		public UBootSource(URI uri) throws IOException {
			this(uri.toURL());
		}

		public UBootSource(File file) throws IOException {
			dataStream = new FileInputStream(file);
		}

		public InputStream getInputStream() {
			return dataStream;
		}

		public void close() throws IOException {
			// close() may be called repeatedly; finalize also calls it.
			if (closed) return;

			dataStream.close();
			closed = true;
		}

		@Override
		protected void finalize() {
			try {
				close();
			}
			catch (IOException x) {
				// Ignore
			}
		}
	}

	private String serialPort;
	private int baud = 9600;
	private int bits = 8;
	private int parity = ComPort.PARITY_NONE;
	private int stopBits = ComPort.STOPBITS_1;

	private String localAddress;
	private String devAddress;
	private String devSubnet;
	private String devGateway;

	private UBootSource dataSource;
	/**
	 * -1 means unset; loadUBoot refuses to run until setUBootRange has been called.
	 */
	private long ubootAddress = -1;
	private int ubootLength = -1;

	public UBootLoader() {
		// Try to find a suitable default configuration, though even if
		// "right" in some sense, it may not actually be "correct"
		if (Utils.osIsWindows())
			serialPort = "COM1"; // Seems like a reasonable default
		else
			serialPort = "/dev/ttyS0"; // Ditto

		// Only SocketException is handled. If it occurs, localAddress stays null and loadUBoot
		// refuses to run until it is set.
		try {
			// Just grab the first address we find
			localAddress = IfcUtil.discoverLocalAddresses(false).entrySet().iterator().
				next().getKey();
		}
		catch (SocketException x) {
			// Leave it null
		}
	}

	public void setUBootSource(UBootSource source) {
		this.dataSource = source;
	}

	public String getSerialPort() {
		return serialPort;
	}

	public void setSerialPort(String serialPort) {
		this.serialPort = serialPort;
	}

	/**
	 * Set the address and maximum length of the U-Boot image.
	 *
	 * @param address The memory address where the device should start writing to, and
	 *                presumably where it will start execution once the image is loaded.
	 * @param length The maximum number of bytes to load in (usually end-address - start-address).
	 */
	public void setUBootRange(long address, int length) {
		this.ubootAddress = address;
		this.ubootLength = length;
	}

	public long getUBootAddress() {
		return ubootAddress;
	}

	public int getUBootLength() {
		return ubootLength;
	}

	public int getBaud() {
		return baud;
	}

	public int getByteSize() {
		return bits;
	}

	public int getParity() {
		return parity;
	}

	public int getStopBits() {
		return stopBits;
	}

	public void setCommunicationParameters(int baud, int bits, int parity, int stopBits) {
		this.baud = baud;
		this.bits = bits;
		this.parity = parity;
		this.stopBits = stopBits;
	}

	public String getLocalAddress() {
		return localAddress;
	}

	public void setLocalAddress(String localAddress) {
		this.localAddress = localAddress;
	}

	public String getDevAddress() {
		return devAddress;
	}

	public String getDevSubnet() {
		return devSubnet;
	}

	public String getDevGateway() {
		return devGateway;
	}

	/**
	 * Sets device IP parameters. Any parameters that are {@code null} will
	 * not be sent to the device, either leaving them unassigned or leaving
	 * whatever previous settings the device remembers.
	 *
	 * @param address The IP address to assign to the device.
	 * @param subnet The subnet that the device should have.
	 * @param gateway The gateway that the device should have.
	 */
	public void setDeviceParameters(String address, String subnet, String gateway) {
		devAddress = address;
		devSubnet = subnet;
		devGateway = gateway;
	}

	/**
	 * Powers the device off, catches U-Boot as it restarts, points it at the local TFTP server,
	 * loads the image and resets the device. Missing settings throw immediately. Failures after
	 * that are passed to ui.handleException and the method returns.
	 */
	public void loadUBoot(UBootLoaderUI ui) {
		if (ui == null)
			throw new NullPointerException("ui is null");
		if (serialPort == null)
			throw new IllegalStateException("No serial port provided");
		if (localAddress == null)
			throw new IllegalStateException("No local address provided");
		if (dataSource == null)
			throw new IllegalStateException("No data source provided");
		if (ubootAddress == -1)
			throw new IllegalStateException("No UBoot offset provided");
		if (ubootLength == -1)
			throw new IllegalStateException("No UBoot size provided");

		// Load the data into a buffer
		byte[] buffer;
		try {
			// The whole image is buffered so the TFTP server can report its size.
			buffer = Utils.bytesToEOF(dataSource.getInputStream());
		}
		catch (IOException x) {
			ui.handleException(x);
			return;
		}

		// Start a TFTP server to provide the source file
		try {
			TFTP tftp = TFTP.getTFTP();
			// This name must match the file name passed to loadFile below.
			tftp.addFile("ubootImage", buffer);
		}
		catch (IOException x) {
			ui.handleException(x);
			return;
		}

		// Catching starts while power is off and before power returns, so the boot prompt cannot
		// be missed.
		UBootCommunicator boot = new UBootCommunicator(serialPort, baud, bits, parity, stopBits);

		// Turn off the device
		ui.powerOff();

		// Start catching U-Boot
		boot.startCatch();

		// Turn the device back on
		ui.powerOn();

		// Wait until the thread catches U-Boot
		try {
			// Gives up if U-Boot is not caught within 60 seconds.
			boot.waitForCatch(60000);
		}
		catch (Exception x) {
			boot.stopCatch();
			boot.close();
			closeTFTP();
			ui.handleException(x);
			return;
		}

		// Figure out what we just interrupted
		try {
			if (!ui.verifyDevice(boot)) {
				boot.close();
				closeTFTP();
				return;
			}
		}
		catch (IOException x) {
			boot.close();
			closeTFTP();
			ui.handleException(x);
			return;
		}

		// Set the server IP and device IP
		try {
			// serverip tells U-Boot where to fetch the image from, so it must be an address of
			// this host that the device can reach.
			boot.setVariable("serverip", localAddress);
			if (devAddress != null) boot.setVariable("ipaddr", devAddress);
			if (devSubnet != null) boot.setVariable("netmask", devSubnet);
			if (devGateway != null) boot.setVariable("gatewayip", devGateway);

			boot.flushVariables();
		}
		catch (IOException x) {
			boot.close();
			closeTFTP();
			ui.handleException(x);
			return;
		}

		// Load and run the program
		try {
			// -1 and false are passed through unchanged to loadFile.
			boot.loadFile("ubootImage", false, -1, ubootAddress, ubootLength, ui);
		}
		catch (IOException x) {
			boot.close();
			closeTFTP();
			ui.handleException(x);
			return;
		}

		// Tell the device to reset itself
		try {
			boot.writeln("reset");
			Utils.sleep(1000); // Give the device time to power down
		}
		catch (IOException x) {
			// The image has already been loaded at this point, so a reset failure is reported but
			// the cleanup below still runs.
			IOException y = new IOException("Unable to reset the device, but the update " +
			                                "was successful", x);
			y.fillInStackTrace();
			ui.handleException(y);
		}

		boot.close();
		closeTFTP();
	}

	/**
	 * Shuts down the shared TFTP server, dropping every shared file, and blocks until its listener
	 * loop has exited.
	 */
	private void closeTFTP() {
		try {
			TFTP.getTFTP().close();
		}
		catch (IOException x) {
			// Ignore
		}
	}
}
