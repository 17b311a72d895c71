package com.evrerix.Switch;

import com.evrerix.fs.generic.FSObject;
import com.evrerix.fs.vfs.FirmwareBundle;
import com.evrerix.fs.vfs.VFile;
import com.evrerix.io.INIParser;
import com.evrerix.server.TransferObserver;
import com.evrerix.server.tftp.TFTP;
import com.evrerix.util.InterruptedOperationException;
import com.evrerix.util.Utils;
import com.evrerix.util.Version;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.TimeoutException;

import org.apache.log4j.Logger;

/**
 * A firmware loader. Can be used synchronously or asynchronously.
 *
 * <p>We depend on the following to be present on the local computer:</p>
 *
 * <ul>
 *   <li>A running TFTP server (only when the UI gives no TFTP directory.
 *     Otherwise the images are written to that directory and the operator is
 *     expected to have them accessible via TFTP in some other fashion)</li>
 * </ul>
 */
public class FirmwareLoader extends Thread {
	private static final Logger logger = Logger.getLogger(Utils.thisClassName());
	
	// Fields from inputs
	private String swAddr, swSubnet, swGateway;
	private String userName, password;
	private FirmwareLoaderUI ui;
	private boolean ignoreVendor;
	
	// Status fields
	private long responseTimeout = 0L;
	private Thread loadThread;
	private Exception interruptCause = null;
	
	// Fields from load calls
	private FirmwareBundle firmware;
	private boolean backupSettings, forceLoad;
	
	// Other state
	private boolean multiThread;
	private List<File> filesToDelete;
	
	private boolean imageDone, bootImageDone;
	private Object l_images = new Object();
	
	// Concurrency
	private Object l_loading = new Object();
	
	public FirmwareLoader(FirmwareLoaderUI ui, String switchAddress,
			String switchSubnet, String switchGateway, String userName,
			String password) {
		this(ui, switchAddress, switchSubnet, switchGateway, userName, password, false);
	}
	
	/**
	 * @param ui [required] The UI to use for updates.
	 * @param switchAddress [required] The address of the switch to load to.
	 * @param switchSubnet [required] The subnet of the switch to load to.
	 * @param switchGateway [required] The gateway of the switch to load to.
	 * @param userName [required] The 'admin' user name on the switch.
	 * @param password [required] The 'admin' password on the switch.
	 */
	public FirmwareLoader(FirmwareLoaderUI ui, String switchAddress,
			String switchSubnet, String switchGateway, String userName,
			String password, boolean ignoreVendor) {
		super("FirmwareLoader");
		
		if (ui == null) {
			throw new IllegalArgumentException("The FirmwareLoaderUI must be" +
					" provided");
		}
		
		this.ui = ui;
		
		this.setSwitchAddress(switchAddress);
		this.setSwitchSubnet(switchSubnet);
		this.setSwitchGateway(switchGateway);
		this.setLoginInfo(userName, password);
		
		this.ignoreVendor = ignoreVendor;
	}
	
	/** Set the switch login info. */
	public void setLoginInfo(String userName, String password) {
		if (userName == null || userName.length() == 0) {
			throw new IllegalArgumentException("Switch user name must have" +
					" a value");
		}
		
		if (password == null || password.length() == 0) {
			throw new IllegalArgumentException("Switch password must have" +
					" a value");
		}
		
		this.userName = userName;
		this.password = password;
	}
	
	/** Get the user name being used on the switch. */
	public String getUserName() { return userName; }
	
	/** Get the password being used on the switch. */
	public String getPassword() { return password; }
	
	/** Get the address of the switch being loaded to. */
	public String getSwitchAddress() { return swAddr; }
	
	/** Get the subnet of the switch being loaded to. */
	public String getSwitchSubnet() { return swSubnet; }
	
	/** Get the gateway of the switch being loaded to. */
	public String getSwitchGateway() { return swGateway; }
	
	/** Set the address of the switch being loaded to. */
	public void setSwitchAddress(String swAddr) {
		if (swAddr == null || swAddr.length() == 0) {
			throw new IllegalArgumentException("Switch address must have a" +
					" value");
		}
		
		this.swAddr = swAddr;
	}
	
	/** Set the subnet of the switch being loaded to. */
	public void setSwitchSubnet(String swSubnet) {
		if (swSubnet == null || swSubnet.length() == 0) {
			throw new IllegalArgumentException("Switch subnet must have a" +
					" value");
		}
		
		this.swSubnet = swSubnet;
	}
	
	/** Set the gateway of the switch being loaded to. */
	public void setSwitchGateway(String swGateway) {
		this.swGateway = swGateway;
	}
	
	/**
	 * Get the time limit for the switch to respond after loading, in
	 * milliseconds. 0 means to wait as long as it takes, <0 means to not wait
	 * at all.
	 */
	public long getResponseTimeout() { return responseTimeout; }
	
	/**
	 * Set the time limit for the switch to respond after loading, in
	 * milliseconds. 0 means to wait as long as it takes, <0 means to not wait
	 * at all.
	 */
	public void setResponseTimeout(long responseTimeout) {
		this.responseTimeout = responseTimeout;
	}
	
	/**
	 * Load a firmware onto the switch.
	 *
	 * <p>Note: This method does not function as a {@link Thread}, but if it
	 * is called from a thread, that thread can be interrupted.</p>
	 *
	 * @param firmware [required] The firmware bundle to load.
	 */
	public void loadFirmware(FirmwareBundle firmware) {
		this.loadFirmware(firmware, true, false);
	}
	
	/**
	 * Load a firmware onto the switch.
	 *
	 * <p>Note: This method does not function as a {@link Thread}, but if it
	 * is called from a thread, that thread can be interrupted.</p>
	 *
	 * @param firmware [required] The firmware bundle to load.
	 * @param backupSettings Whether to back up the switch settings and restore
	 *   them after loading.
	 */
	public void loadFirmware(FirmwareBundle firmware, boolean backupSettings) {
		this.loadFirmware(firmware, backupSettings, false);
	}
	
	/**
	 * Load a firmware onto the switch.
	 *
	 * <p>Note: This method does not function as a {@link Thread}, but if it
	 * is called from a thread, that thread can be interrupted.</p>
	 *
	 * @param firmware [required] The firmware bundle to load.
	 * @param backupSettings Whether to back up the switch settings and restore
	 *   them after loading.
	 * @param forceLoad Whether to attempt a load if network loading is
	 *   disabled on the switch. If true, the switch configuration is changed
	 *   to enable network loading. If false, an error is reported instead.
	 */
	public void loadFirmware(FirmwareBundle firmware, boolean backupSettings,
			boolean forceLoad) {
		
		if (firmware == null) {
			throw new IllegalArgumentException("The firmware bundle must be" +
					" provided");
		}
		
		this.firmware = firmware;
		this.backupSettings = backupSettings;
		this.forceLoad = forceLoad;
		this.multiThread = false;
		this.loadThread = Thread.currentThread();
		
		run();
	}
	
	/**
	 * Load a firmware onto the switch, asynchronously. Overwrites the current
	 * load thread if it is part of an ongoing load task on a different
	 * thread.
	 */
	public void loadFirmwareAsync(FirmwareBundle firmware) {
		this.loadFirmwareAsync(firmware, true, false);
	}
	
	/**
	 * Load a firmware onto the switch, asynchronously. Overwrites the current
	 * load thread if it is part of an ongoing load task on a different
	 * thread.
	 */
	public void loadFirmwareAsync(FirmwareBundle firmware, boolean backupSettings) {
		this.loadFirmwareAsync(firmware, backupSettings, false);
	}
	
	/**
	 * Load a firmware onto the switch, asynchronously. Overwrites the current
	 * load thread if it is part of an ongoing load task on a different
	 * thread.
	 */
	public void loadFirmwareAsync(FirmwareBundle firmware, boolean backupSettings,
			boolean forceLoad) {
		
		if (firmware == null) {
			throw new IllegalArgumentException("The firmware bundle must be" +
					" provided");
		}
		
		this.firmware = firmware;
		this.backupSettings = backupSettings;
		this.forceLoad = forceLoad;
		this.multiThread = true;
		this.loadThread = new Thread(this);
		
		this.loadThread.start();
	}
	
	/**
	 * Cancel a load started with {@link #loadFirmwareAsync(FirmwareBundle)}.
	 */
	public void cancel() {
		this.loadThread.interrupt();
	}
	
	@Override
	public void run() {
		synchronized (l_loading) {
			filesToDelete = new LinkedList<File>();
			
			String bootImageName = null;
			TransferObserver bootObserver = null;

			String imageName = null;
			TransferObserver imageObserver = null;
			
			SwitchConfig config = null;
			Object futures = null;
			
			imageDone = bootImageDone = false;
			
			try {
				config = this.backupConfig();
				
				SwitchInfo info = this.probeSwitch(config);
					
				this.verifyEthOnly(config, info);
					
				this.forceIfNecessary(config, info);

				VFile[] files = this.extractImages(config, info);
				
				{
					VFile outputFile = files[0];
					bootImageName = this.getImageBName(firmware, info.getArchTag());
					bootObserver = this.addToTFTP(outputFile, bootImageName, config, info);
				}
				
				{
					VFile outputFile = files[1];
					imageName = this.getImageName(firmware, info.getArchTag());
					imageObserver = this.addToTFTP(outputFile, imageName, config, info);
				}
				
				this.performLoad(config, info, bootImageName, imageName);

				this.waitForResponse(config, info);
				
				// Give the switch some time before uploading the configuration
				Utils.sleep(5000);

				this.restoreIfNecessary(config, info);

				ui.updateState(90);
			} catch (Exception e) {
				Exception cause = e;

				Utils.debug(cause);

				String msg = "";

				// Store the configuration for recovery purposes
				if (config != null) {
					ui.saveSwitchState(config);
					msg += "Config saved in switch data";
				}

				if ((cause instanceof InterruptedException ||
						cause instanceof InterruptedOperationException) && interruptCause != null) {
					// Don't tell the UI that we were interrupted, tell it what indirect
					// cause interrupted us
					cause = interruptCause;
				}

				ui.handleException(cause, msg, multiThread);
			} finally {
				// Clear any pending interrupt
				Thread.interrupted();

				// Remove the TFTP observers
				if (bootObserver != null) {
					try {
						TFTP.getTFTP().removeObserver(bootImageName, bootObserver);
					} catch (IOException e) {
						throw new RuntimeException("TFTP server is running," +
								" shouldn't throw IOException", e);
					}
				}
				
				if (imageObserver != null) {
					try {
						TFTP.getTFTP().removeObserver(imageName, imageObserver);
					} catch (IOException e) {
						throw new RuntimeException("TFTP server is running," +
								" shouldn't throw IOException", e);
					}
				}
			}
		}
	}

	/**
	 * Pull the existing configuration off the switch.
	 * @return The active configuration.
	 * @throws IOException If a problem occurs accessing the switch or if we
	 *   are interrupted.
	 */
	private SwitchConfig backupConfig() throws IOException {
		ui.updateState(50);
		SwitchConfig backup = WebUI.readSwitchConfig(this.getSwitchAddress(),
				this.getUserName(), this.getPassword());
		if (Thread.interrupted()) { throw new InterruptedOperationException(); }
		
		return backup;
	}
	
	/**
	 * Query the switch for information and ensure that it meets the
	 * requirements for the firmware that we're attempting to load.
	 * @return The information from the switch.
	 * @throws IOException If a problem occurs accessing the switch, if we are
	 *   unable to continue, or if we are interrupted.
	 */
	private SwitchInfo probeSwitch(SwitchConfig existingConfig) throws IOException {
		ui.updateState(30);
		SwitchInfo sw = WebUI.getSwitchInfo(this.getSwitchAddress(), this.getUserName(),
				this.getPassword());

		// Make sure the FW is for the right vendor
		if (!ignoreVendor) {
			confirmVendor(sw, firmware.getFWVendor());
		}

		// The firmware must have a root image of type 2 for this device
		if (firmware.find(sw.getArchTag(), FirmwareBundle.T_FILE_IMAGE, null) == null) {
			// Wrong FW for the product
			throw new IOException("The firmware file does not support this device.");
		}

		// The switch must be running firmware 3.7 or later
		confirmVersion(sw, "3.7");

		if (Thread.interrupted()) { throw new InterruptedOperationException(); }

		return sw;
	}
	
	// Step 1
	private void verifyEthOnly(SwitchConfig existingConfig,
			SwitchInfo sw) throws IOException {
		ui.updateState(10);
		boolean success = verifyEthOnlyEnabled(existingConfig) || forceLoad;
		
		if (!success) {
			throw new IOException("Network loading disabled");
		}
		
		if (Thread.interrupted()) { throw new InterruptedOperationException(); }
	}
	
	// Step 2
	private void forceIfNecessary(SwitchConfig existingConfig,
			SwitchInfo sw) throws IOException {
		if (!verifyEthOnlyEnabled(existingConfig) && forceLoad) {
			ui.updateState(20);
			
			// Enable network loading on the switch
			enableEthOnly(existingConfig);
		}
		
		if (Thread.interrupted()) { throw new InterruptedOperationException(); }
	}
	
	/**
	 * Extract both the root and boot images from the firmware bundle.
	 * @param existingConfig The active configuration.
	 * @param sw Switch information as queried earlier.
	 * @return {bootImageFile, rootImageFile} from the firmware bundle.
	 * @throws IOException If the firmware does not support this device.
	 */
	private VFile[] extractImages(SwitchConfig existingConfig,
			SwitchInfo sw) throws IOException {
		ui.updateState(40);
		
		VFile image = extractImage(existingConfig, sw);
		VFile bootImage = extractBootImage(existingConfig, sw);
		
		return new VFile[] { bootImage, image };
	}
	
	/**
	 * Make an image available over TFTP. If the UI specifies a TFTP
	 * directory, the image is written there (and remembered for deletion
	 * later); otherwise it is added to the TFTP server and an observer is
	 * attached.
	 * @param image The image to make available.
	 * @param imageName The name to offer the image under.
	 * @param existingConfig The active configuration.
	 * @param sw Switch information as queried earlier.
	 * @return An observer to unregister later, or null if the image was
	 *   written to the TFTP directory.
	 * @throws IOException If a problem occurs handling the firmware files.
	 */
	private TransferObserver addToTFTP(final VFile image, String imageName,
			SwitchConfig existingConfig, SwitchInfo sw) throws IOException {
		TransferObserver observer;
		final String tftpDir = ui.getTFTPDir();
		boolean commitToTFTP = false;
		
		byte[] data = image.getData();
		
		if (tftpDir == null) {
			observer = new TransferObserver() {
				InetAddress switchAddress;
				{
					switchAddress = InetAddress.getByName(
							FirmwareLoader.this.getSwitchAddress());
				}
				
				public boolean transferEnded(String name, InetAddress address,
						boolean wasSuccess) {
					if (!address.equals(switchAddress)) {
						// Some other machine requested, ignore it
						return true;
					}

					ui.tftpProgress(-100.0f);
					if (!wasSuccess) {
						interruptCause = new Exception("Failed to transfer file '"+name+"'");
						loadThread.interrupt();
					}
					
					if (image.getVFSAttributes().getUserType() == FirmwareBundle.T_FILE_IMAGE) {
						imageDone = true;
					} else if (image.getVFSAttributes().getUserType() == FirmwareBundle.T_FILE_IMAGEB) {
						bootImageDone = true;
					}
					
					synchronized(l_images) {
						l_images.notifyAll();
					}
					
					return false;
				}

				public void transferProgress(String name, InetAddress address,
						int current, int total) {
					if (!address.equals(switchAddress)) {
						// Some other machine requested, ignore it
						return;
					}
					
					float percentage = (float) current / total * 100.0f;
					if (percentage > 100.0f) { percentage = 100.0f; }

					ui.tftpProgress(percentage);
				}

				public void transferStarted(String name, InetAddress address) {
					if (!address.equals(switchAddress)) {
						// Some other machine requested, ignore it
						return;
					}
					
					if (image.getVFSAttributes().getUserType() == FirmwareBundle.T_FILE_IMAGE) {
						ui.updateState(1050);
					} else if (image.getVFSAttributes().getUserType() == FirmwareBundle.T_FILE_IMAGEB) {
						ui.updateState(1060);
					}
				}
			};
			
			commitToTFTP = true;
		} else {
			File tftpFile = new File(tftpDir + File.separator + imageName);
			
			if (tftpFile.exists() && !tftpFile.isFile()) {
				throw new IOException("Please remove the object " + imageName + " from the directory " +
						tftpDir + " and try again.");
			}
			
			if (!tftpFile.exists()) {
				FileOutputStream fos = new FileOutputStream(tftpFile);
				try {
					filesToDelete.add(tftpFile);
					fos.write(data);
				} finally {
					fos.close();
				}
			}
			
			observer = null;
		}
		
		if (commitToTFTP) {
			if (!TFTP.getTFTP().fileExists(imageName)) {
				TFTP.getTFTP().addFile(imageName, data);
			}
			
			TFTP.getTFTP().addObserver(imageName, observer);
		}
		
		return observer;
	}
	
	/**
	 * Contact the switch's web server and have it execute the firmware load.
	 * @param existingConfig The active configuration.
	 * @param sw Switch information as queried earlier.
	 * @param bootImageName The TFTP name of the boot image.
	 * @param imageName The TFTP name of the root image.
	 * @throws IOException If a problem occurs accessing the switch or if we
	 *   are interrupted.
	 */
	private void performLoad(SwitchConfig existingConfig, SwitchInfo sw,
			String bootImageName, String imageName) throws IOException {
		ui.updateState(60);
		
		URI uri;
		try {
			uri = new URI(
					"http://" + swAddr + "/cgi-bin/perform_fwinstall.cgi?" +
					"ipaddr=" + swAddr + "&" + 
					"netmask=" + swSubnet + "&" +
					"gatewayip=" + swGateway + "&" +
					"serverip=" + getLocalIP() + "&" +
					"bootimage=" + bootImageName + "&" +
					"rootimage=" + imageName
			);
		} catch (URISyntaxException use) {
			throw new IOException("Bad switch address (" + swAddr + "): " +
					use.getMessage());
		}
		
		URL switchURL = uri.toURL();
		
		HttpURLConnection conn = (HttpURLConnection)switchURL.openConnection();
		conn.setConnectTimeout(30000);
		conn.setReadTimeout(30000);
		setupAuthorization(conn);
		conn.connect();
		
		if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
			// Not OK
			String message = conn.getResponseMessage();
			conn.disconnect();
			throw new IOException("Cannot access web server on switch with" +
					" address " + swAddr + ", response was \"" +
					message + "\"");
		}

		// Read the response, tolerating a read timeout, and check it for an
		// explicit failure message
		String response = "";

		try {
			response = Utils.returnToEOF(conn.getInputStream());
		} catch (SocketTimeoutException ste) {
			Utils.debug(ste);
		}

		conn.disconnect();

		if (response.indexOf("Failed to load firmware") != -1) {
			throw new IOException("Switch responded with \"Failed to load" +
					" firmware\"");
		}

		Utils.sleep(10000);

		if (Thread.interrupted()) { throw new InterruptedOperationException(); }
	}
	
	/**
	 * Waits until the switch responds at some level (really, just HTTP).
	 * @param existingConfig The active configuration.
	 * @param sw Switch information as queried earlier.
	 * @throws IOException If a problem occurs accessing the switch or if we
	 *   are interrupted.
	 */
	private void waitForResponse(SwitchConfig existingConfig,
			SwitchInfo sw) throws IOException {
		if (ui.getTFTPDir() == null) {
			// A positive response timeout also limits the wait for the switch to fetch both images
			long endTime = System.currentTimeMillis() + this.getResponseTimeout();
			synchronized(l_images) {
				while(!imageDone || !bootImageDone) {
					long left = endTime - System.currentTimeMillis();
					if (this.getResponseTimeout() > 0 && left <= 0) {
						throw new IOException("Timed out waiting for the switch to fetch its images");
					}
					try {
						l_images.wait(this.getResponseTimeout() > 0 ? left : 0);
					} catch (InterruptedException ie) {
						throw new InterruptedOperationException(ie);
					}
				}
			}
		} else {
			// Give everything a little time to probe the TFTP server (we have no
			// callbacks in this case)
			Utils.sleep(10000);
		}
		
		if (this.getResponseTimeout() < 0) {
			// They are not going to wait for a response
			return;
		}
		
		// Wait for the switch to respond over HTTP, routed through the local
		// TFTP address where possible
		ui.updateState(1070);
		
		try {
			waitForHTTP();
			// Now that the switch has successfully loaded, remove any files
			// written to the TFTP directory
			deleteFiles();
		} catch (TimeoutException te) {
			throw new IOException("Timed out waiting for response", te);
		}
		
		if (Thread.interrupted()) { throw new InterruptedOperationException(); }
	}
	
	private void deleteFiles() {
		for (File f : filesToDelete) {
			if (!f.delete()) {
				logger.warn("Unable to delete file '" + f.getAbsolutePath() +
						"'");
			}
		}

		filesToDelete.clear();
	}
	
	/**
	 * Possibly restores the backup configuration that was pulled off of the
	 * switch earlier.
	 * @param existingConfig The active configuration.
	 * @param sw Switch information as queried earlier.
	 * @throws IOException If a problem occurs accessing the switch.
	 */
	private void restoreIfNecessary(SwitchConfig existingConfig,
			SwitchInfo sw) throws IOException {
		if (backupSettings) {
			ui.updateState(80);
			WebUI.writeSwitchConfig(existingConfig, this.getSwitchAddress(),
					this.getUserName(), this.getPassword());

			// No interrupt check here, so the configuration upload is
			// allowed to complete
		}
	}
	
	/**
	 * Verify that the active configuration has network firmware loading
	 * enabled.
	 * 
	 * @param config The switch configuration to check.
	 * @return ETH-only enabled?
	 * @throws IOException If main.config is missing or is not a file.
	 */
	public boolean verifyEthOnlyEnabled(SwitchConfig config) throws IOException {
		FSObject obj = config.getRoot().locate("etc/switch/main.config");
		if (obj == null || !(obj instanceof com.evrerix.fs.generic.File)) {
			throw new IOException("main.config missing from switch configuration, or not a file");
		}
		
		com.evrerix.fs.generic.File file = (com.evrerix.fs.generic.File)obj;
		INIParser ini = new INIParser(new ByteArrayInputStream(file.getData()));
		String section = "remote configuration";
		String key = "firmware_load";
		String value = "network";
		
		return ini.getValue(section, key).equals(value);
	}
	
	private void enableEthOnly(SwitchConfig config) throws IOException {
		SwitchConfig newConfig = new SwitchConfig(config);
		
		FSObject obj = newConfig.getRoot().locate("etc/switch/main.config");
		if (obj == null || !(obj instanceof com.evrerix.fs.generic.File)) {
			throw new IOException("main.config missing from switch configuration, or not a file");
		}
		
		com.evrerix.fs.generic.File file = (com.evrerix.fs.generic.File)obj;
		INIParser ini = new INIParser(new ByteArrayInputStream(file.getData()));
		String section = "remote configuration";
		String key = "firmware_load";
		String value = "network";
		ini.setValue(section, key, value);
		file.setData(ini.getBytes());

		WebUI.writeSwitchConfig(newConfig, this.getSwitchAddress(),
				this.getUserName(), this.getPassword());
	}
	
	private String getLocalIP() throws IOException {
		String addr = ui.getTFTPAddr();
		if (addr != null) {
			return addr;
		} else {
			return InetAddress.getLocalHost().getHostAddress();
		}
	}
	
	private static void confirmVendor(SwitchInfo info, String wantVendor) throws IOException {
		if (!info.vendor.equals(wantVendor)) {
			throw new IOException(
					String.format("Vendor mismatch: expected '%s', found '%s'", wantVendor, info.vendor));
		}
	}
	
	private static void confirmVersion(SwitchInfo info,
			String wantVersion) throws IOException {
		Version curVersion = new Version(info.fwVersion);
		Version minVersion = new Version(wantVersion);
		
		if (curVersion.compareTo(minVersion) < 0) {
		   // Need a later version
			throw new IOException("Unable to perform operation, the device" +
					" must be running firmware revision " + wantVersion + " or" +
					" later");
		}
	}

	private String getImageName(FirmwareBundle firmware, int prodCode) {
		String imageName_ = String.format("%x.image.%s.%s.%s",
				Utils.srand.nextLong(), firmware.getFWVersion(), firmware.translateUserType(prodCode),
				firmware.getFWVendor().length() > 0 ? firmware.getFWVendor() : "sx");

		if (imageName_.length() > 29) {
			imageName_ = imageName_.substring(0, 29);
		}

		return imageName_;
	}

	private String getImageBName(FirmwareBundle firmware, int archTag) {
		String imageName_ = String.format("%x.imageb.%s.%s.%s",
				Utils.srand.nextLong(), firmware.getFWVersion(), firmware.translateUserType(archTag),
				firmware.getFWVendor().length() > 0 ? firmware.getFWVendor() : "sx");

		if (imageName_.length() > 29) {
			imageName_ = imageName_.substring(0, 29);
		}

		return imageName_;
	}

	private VFile extractImage(SwitchConfig config, SwitchInfo sw) throws IOException {
		VFile image = FirmwareLoader.getImage(sw.getArchTag(), firmware);

		if (image == null) {
			// Wrong FW for the product
			throw new IOException("The firmware file does not support this device.");
		}

		return image;
	}

	private VFile extractBootImage(SwitchConfig config, SwitchInfo sw) throws IOException {
		VFile bImage = FirmwareLoader.getBImage(sw.getArchTag(), firmware);

		if (bImage == null) {
			throw new IOException("The firmware file does not support this device.");
		}

		return bImage;
	}

	private static VFile getImage(int prodCode, FirmwareBundle firmware) {
		return firmware.find(prodCode, FirmwareBundle.T_FILE_IMAGE, null);
	}

	private static VFile getBImage(int prodCode, FirmwareBundle firmware) {
		return firmware.find(prodCode, FirmwareBundle.T_FILE_IMAGEB, null);
	}
	
	private void waitForHTTP() throws IOException, TimeoutException {
		FWLoadUtil.waitForHTTP(this.getLocalIP(), this.swAddr, this.getResponseTimeout());
	}

	/**
	 * Configure the provided HttpURLConnection to send the provided user name and
	 * password in a simple authentication.
	 * @param conn HttpURLConnection to configure.
	 */
	private void setupAuthorization(HttpURLConnection conn) {
		conn.setRequestProperty("Authorization",
				"Basic " +
				Utils.encode64((userName + ":" + password).getBytes()));
	}
	
	/**
	 * Break one leg of a Rapid Spanning Tree Protocol ring. This is done by
	 * finding the ports that are RSTP-included, and then disabling the first
	 * of those ports in the switch configuration and uploading the config
	 * again.
	 *
	 * <p>See also: {@link #connectRing(int)}</p>
	 *
	 * @return The port number that was disabled.
	 * @throws IOException If a problem occurs communicating with the switch, if
	 *   all relevant information cannot be found, or if there are not exactly
	 *   two RSTP-included ports on the switch.
	 */
	public int breakRing() throws IOException {
		// Start by making a list of ports
		int numPorts = WebUI.getPortCount(this.getSwitchAddress(), this.getUserName(),
				this.getPassword());

		// Go to the status page for the switch to see which ports are
		// RSTP-included
		URI uri;
		try {
			uri = new URI(
					"http://" + swAddr + "/cgi-bin/stpstat.cgi?getdata"
			);
		} catch (URISyntaxException use) {
			throw new IOException("Bad switch address (" + swAddr + "): " +
					use.getMessage());
		}

		URL switchURL = uri.toURL();

		HttpURLConnection conn = (HttpURLConnection)switchURL.openConnection();
		setupAuthorization(conn);
		conn.connect();

		InputStream fakeF = null;

		// Look for the ports that we want
		Vector<Integer> portsToDisable = new Vector<Integer>();

		try {
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				// Not OK
				throw new IOException("Cannot access web server on switch with" +
						" address " + swAddr + ", response was \"" +
						conn.getResponseMessage() + "\"");
			}

			fakeF = conn.getInputStream();

			for (int i = 1; i <= numPorts; i++) {
				Utils.readUntil(fakeF, "<td>port_" + i + "</td><td>");

				String status = Utils.returnUntil(fakeF, "</td>");

				if (status.equals("Included")) {
					// This port is included
					portsToDisable.add(i);
				}
			}

			Utils.readToEOF(fakeF);
		} finally {
			// Finished reading, so drop the connection
			if (fakeF != null) {
				fakeF.close();
			}
			conn.disconnect();
		}

		// Verify that there were only two ports
		if (portsToDisable.size() != 2) {
			throw new IOException("Wrong number of RSTP-included ports (" +
					portsToDisable.size() + "), refusing to break ring");
		}

		// Get the configuration for one of the ports
		SwitchConfig config = WebUI.readSwitchConfig(this.getSwitchAddress(),
				this.getUserName(), this.getPassword());

		{
			FSObject obj = config.getRoot().locate(
					"etc/switch/port" + portsToDisable.get(0) + ".config");
			if (obj == null || !(obj instanceof com.evrerix.fs.generic.File)) {
				throw new IOException("etc/switch/port" +
						portsToDisable.get(0) + ".config does not exist or " +
						"is not a file");
			}

			com.evrerix.fs.generic.File file = (com.evrerix.fs.generic.File)obj;
			INIParser ini = new INIParser(new ByteArrayInputStream(file.getData()));
			String section = "port configuration";
			String key = "port_enable";
			String value = "disabled";
			ini.setValue(section, key, value);
			file.setData(ini.getBytes());
		}

		// Upload the configuration to the switch
		WebUI.writeSwitchConfig(config, this.getSwitchAddress(), this.getUserName(),
				this.getPassword());

		return portsToDisable.get(0);
	}

	/**
	 * @see {@link #breakRing()}
	 * @param port The port previously disabled with {@link #breakRing()}.
	 * @throws IOException If a problem occurs communicating with the switch or if
	 *                     the configuration file for that port does not exist.
	 */
	public void connectRing(int port) throws IOException {
		// Get the switch configuration
		SwitchConfig config = WebUI.readSwitchConfig(this.getSwitchAddress(),
				this.getUserName(), this.getPassword());

		// Enable the port in the config
		{
			FSObject obj = config.getRoot().locate(
					"etc/switch/port" + port + ".config");
			if (obj == null || !(obj instanceof com.evrerix.fs.generic.File)) {
				throw new IOException("etc/switch/port" +
						port + ".config does not exist or " +
						"is not a file");
			}

			com.evrerix.fs.generic.File file = (com.evrerix.fs.generic.File)obj;
			INIParser ini = new INIParser(new ByteArrayInputStream(file.getData()));
			String section = "port configuration";
			String key = "port_enable";
			String value = "enabled";
			ini.setValue(section, key, value);
			file.setData(ini.getBytes());
		}

		// Upload the configuration to the switch
		WebUI.writeSwitchConfig(config, this.getSwitchAddress(), this.getUserName(),
				this.getPassword());
	}
}
