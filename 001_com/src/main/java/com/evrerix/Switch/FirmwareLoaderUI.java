package com.evrerix.Switch;

/**
 * An interface which a UI must provide in order for firmware loaders (such as
 * {@link SerialLoader}) to do things and inform the user of progress.
 *
 */
public interface FirmwareLoaderUI {
	/* A list of states. Some loaders may skip steps in the middle, but these are
	 * the states in the order that they would be carried out.
	 */
	public static final int S_VERIFY_ETH_ONLY = 0x000A;
	/**
	 * Values rise in the listed order in steps of 10 (0x0A = 10, 0x14 = 20, up to 0x3C = 60), so a
	 * new state can go between two neighbours without renumbering the others.
	 */
	public static final int S_SET_FORCE = 0x0014;
	public static final int S_PROBE_SWITCH = 0x001E;
	public static final int S_EXTRACT_FILES = 0x0028;
	public static final int S_DOWNLOAD_CONFIG = 0x0032;
	public static final int S_UPGRADE_REQUEST = 0x003C;
	/**
	 * The step from 0x3C (60) to 0x50 (80) leaves 70 free.
	 */
	public static final int S_RESTORE_CONFIG = 0x0050;
	public static final int S_COMPLETE = 0x005A;

	// Serial specific states
	public static final int S_APPLY_POWER = 0x03F2;
	/**
	 * Serial states start at 0x03F2 (1010), far above the general ones (at most 0x5A = 90), so one
	 * int passed to updateState can carry either kind without two states sharing a value.
	 */
	public static final int S_ARCH = 0x03FC;
	public static final int S_SETUP = 0x0410;
	public static final int S_LOAD_IMAGE = 0x041A;
	/**
	 * Each flash state sits 5 above its load state (0x041A = 1050, 0x041F = 1055), which keeps it
	 * between that load state and the next one.
	 */
	public static final int S_FLASH_IMAGE = 0x041F;
	public static final int S_LOAD_BOOT_IMAGE = 0x0424;
	public static final int S_FLASH_BOOT_IMAGE = 0x0429;
	public static final int S_WAIT = 0x042E;


	/**
	 * Notifies the UI that an exception has occurred, including a brief
	 * description of the task being carried out when the exception occurred
	 * (such as "upload configuration", etc.).
	 * @param exc The exception that was thrown.
	 * @param task A brief description of what the loader was trying to do.
	 * @param multiThread Whether the load was running in its own thread.
	 */
	public void handleException(Exception exc, String task,
		boolean multiThread);

	/**
	 * Notifies the UI that a certain state has been reached during the
	 * loading process.
	 * @param stateMsg The current state. See
	 * {@link FirmwareLoaderUI#S_VERIFY_ETH_ONLY}, etc.
	 */
	public void updateState(int stateMsg);

	/**
	 * Notifies the UI that some additional progress has been made.
	 * @param progress Percent completed so far.
	 */
	public void tftpProgress(float progress);

	/**
	 * Requests the local address that the switch should be told to connect to.
	 * If this returns <code>null</code>, the default address will be obtained
	 * from <code>InetAddress.getLocalHost()</code>.
	 * @return The IP address to give the switch.
	 */
	public String getTFTPAddr();

	/**
	 * Requests the directory that TFTP will be using to store downloaded
	 * files. If this returns <code>null</code>, an in-memory TFTP server is
	 * used.
	 * @return The directory to store downloaded files in.
	 */
	public String getTFTPDir();

	/**
	 * Notifies the UI that the switch configuration has been read and (if
	 * applicable) the firmware has been installed, but that it needs to be
	 * stored for later writing back to the switch.
	 * @param cfg The configuration information that was read.
	 */
	public void saveSwitchState(SwitchConfig cfg);
}
