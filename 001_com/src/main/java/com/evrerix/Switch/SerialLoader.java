package com.evrerix.Switch;

import com.evrerix.COM.ComPort;
import com.evrerix.COM.UBootCommunicator;
import com.evrerix.GUI.ProgressListener;
import com.evrerix.fs.vfs.FirmwareBundle;
import com.evrerix.fs.vfs.VFile;
import com.evrerix.server.tftp.TFTP;
import com.evrerix.uboot.MTDPartsParser;
import com.evrerix.util.InterruptedOperationException;
import com.evrerix.util.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeoutException;

import org.apache.log4j.Logger;

/**
 * Loads firmware by catching U-Boot on a serial port, serving the images over TFTP and having
 * U-Boot write them to flash. Although this extends Thread, the load runs through run(), either on
 * the caller's thread or on a separate Thread that wraps this object.
 */
public class SerialLoader extends Thread {
    private static final Logger logger = Logger.getLogger(Utils.thisClassName());

    /**
     * 60000 ms, so the user has 60 seconds to power the switch after S_APPLY_POWER is reported.
     */
    private static final long UBOOT_TIMEOUT = 60000L;

    /**
     * Static, so only one load runs at a time in the process, even when loaders use different COM
     * ports.
     */
    private static Object l_loading = new Object();

    private String swAddr, swSubnet, swGateway, comPath;
    private FirmwareLoaderUI ui;
    private boolean ignoreVendor;
    /**
     * Zero or more means waitForResponse waits for HTTP with this value as the timeout; only a
     * negative value skips the wait.
     */
    private long responseTimeout = 0L;
    private boolean loadBothSides = false;
    private boolean applyConfigImage = false;

    /**
     * The thread doing the load. It is set only by loadFirmware or loadFirmwareAsync, and cancel
     * interrupts it.
     */
    private Thread loadThread;

    private FirmwareBundle firmware;

    /**
     * Holds only the files this loader wrote into the TFTP directory. Files that were already
     * there are never added, so they are never deleted.
     */
    private List<File> filesToDelete;

    /**
     * Passed unchanged to handleException so the UI knows whether the failure happened off the
     * caller's thread.
     */
    private boolean multiThread;

    /**
     * Constructs a new firmware loader, configured to send a firmware file
     * over the given COM port to the given switch.
     * @param ui The FirmwareLoaderUI to inform of process.
     * @param addr The target switch's IP address.
     * @param subnet The target switch's IP subnet mask.
     * @param gateway The target switch's IP gateway address.
     * @param comPath The local COM port that the switch is connected to.
     */
    public SerialLoader(FirmwareLoaderUI ui, String addr, String subnet,
        String gateway, String comPath)
    {
        this(ui, addr, subnet, gateway, comPath, false);
    }

    /**
     * Constructs a new firmware loader, configured to send a firmware file
     * over the given COM port to the given switch.
     * @param ui The FirmwareLoaderUI to inform of process.
     * @param addr The target switch's IP address.
     * @param subnet The target switch's IP subnet mask.
     * @param gateway The target switch's IP gateway address.
     * @param comPath The local COM port that the switch is connected to.
     * @param ignoreVendor If <code>true</code> then the firmware will be loaded
     * even if the vendor of the firmware doesn't match the vendor of the
     * target switch.
     */
    public SerialLoader(FirmwareLoaderUI ui, String addr, String subnet,
        String gateway, String comPath, boolean ignoreVendor)
    {
        super("SerialLoader");

        if (ui == null) {
            throw new IllegalArgumentException(
                "The FirmwareLoaderUI must be provided");
        }

        this.ui = ui;

        // These setters reject null or empty values, except the gateway, which is stored as given.
        setSwitchAddress(addr);
        setSwitchSubnet(subnet);
        setSwitchGateway(gateway);
        setComPath(comPath);

        this.ignoreVendor = ignoreVendor;
    }

    /**
     * Cancels an ongoing load process.
     */
    public void cancel() {
        // The load sees the interrupt at the checks after reading the architecture and after
        // setup, and then throws InterruptedOperationException, which is passed to the UI.
        loadThread.interrupt();
    }

    /**
     * Gets the IP address of the target switch.
     * @return The target switch's IP address.
     */
    public String getSwitchAddress() {
        return swAddr;
    }

    /**
     * Gets the IP subnet mask of the target switch.
     * @return The target switch's IP subnet mask.
     */
    public String getSwitchSubnet() {
        return swSubnet;
    }

    /**
     * Gets the IP gateway address of the target switch.
     * @return The target switch's IP gateway address.
     */
    public String getSwitchGateway() {
        return swGateway;
    }

    /**
     * Gets the local COM port that the target switch is connected to.
     * @return The local COM port for the target switch.
     */
    public String getComPath() {
        return comPath;
    }

    /**
     * Sets the IP address for the target switch.
     * @param swAddr The IP address for the target switch.
     */
    public void setSwitchAddress(String swAddr) {
        if (swAddr == null || swAddr.length() == 0) {
            throw new IllegalArgumentException(
                "Switch address must have a value");
        }

        this.swAddr = swAddr;
    }

    /**
     * Sets the IP subnet mask for the target switch.
     * @param swSubnet The IP subnet mask for the target switch.
     */
    public void setSwitchSubnet(String swSubnet) {
        if (swSubnet == null || swSubnet.length() == 0) {
            throw new IllegalArgumentException(
                "Switch subnet must have a value");
        }

        this.swSubnet = swSubnet;
    }

    /**
     * Sets the IP gateway address for the target switch.
     * @param swGateway The IP gateway address for the target switch.
     */
    public void setSwitchGateway(String swGateway) {
        // Unlike the other setters, this accepts null or an empty string.
        this.swGateway = swGateway;
    }

    /**
     * Sets the local COM port that the target switch is connected to.
     * @param comPath The local COM port.
     */
    public void setComPath(String comPath) {
        if (comPath == null || comPath.length() == 0) {
            throw new IllegalArgumentException("Com path must have a value");
        }

        this.comPath = comPath;
    }

    /**
     * Gets the timeout for waiting for the switch to come online after it is
     * done loading firmware.
     * @return The timeout for waiting for the switch to come online after it
     * is done loading firmware; if <code>&lt; 0</code> then no waiting will be
     * performed.
     */
    public long getResponseTimeout() {
        return responseTimeout;
    }

    /**
     * Sets the timeout for waiting for the switch to come online after it is
     * done loading firmware.
     * @param responseTimeout The timeout to wait for the switch to come
     * online. Set less than zero to cancel all waiting.
     */
    public void setResponseTimeout(long responseTimeout) {
        this.responseTimeout = responseTimeout;
    }

    /**
     * Gets the semi-obscurely named loadBothSides flag, which is used to
     * decide whether to load both sides of an individual switch. (Only
     * applies to SX-ni9260.)
     * @return True or false.
     */
    public boolean getLoadBothSides() {
        return loadBothSides;
    }

    /**
     * Sets the loadBothSides flag, used to decide whether to load both sides
     * of an SX-ni9260.
     * @param loadBothSides True or false.
     */
    public void setLoadBothSides(boolean loadBothSides) {
        this.loadBothSides = loadBothSides;
    }

    /**
     * Gets whether the config image will be applied during the load process.
     * @return True or false.
     */
    public boolean getApplyConfigImage() {
        return this.applyConfigImage;
    }

    /**
     * Sets whether the config image will be applied during the load process.
     * @param applyConfigImage True or false.
     */
    public void setApplyConfigImage(boolean applyConfigImage) {
        this.applyConfigImage = applyConfigImage;
    }

    /**
     * Loads the given firmware on the object's associated switch. This is a
     * blocking operation; to load firmware asynchronously, use
     * {@link SerialLoader#loadFirmwareAsync(FirmwareBundle)} instead. The
     * {@link FirmwareLoaderUI} given in the constructor will be used to report
     * progress and any errors that occur.
     * @param firmware The firmware to load.
     */
    public void loadFirmware(FirmwareBundle firmware) {
        if (firmware == null) {
            throw new IllegalArgumentException(
                "The firmware bundle must be provided");
        }

        this.firmware = firmware;

        multiThread = false;
        // The load runs on the caller's thread, so cancel from another thread interrupts the
        // caller.
        loadThread = Thread.currentThread();
        // Load errors are passed to the UI, not thrown, so this returns normally even when the
        // load fails.
        run();
    }

    /**
     * This method creates a child thread that is used to load the firmware.
     * This method returns immediately.  To load firmware synchronously, use
     * {@link SerialLoader#loadFirmware(FirmwareBundle)} instead.
     * @param firmware The {@code FirmwareBundle} to load onto the switch.
     */
    public void loadFirmwareAsync(FirmwareBundle firmware) {
        if (firmware == null)
            throw new IllegalArgumentException("The firmware bundle must be provided");

        this.firmware = firmware;

        multiThread = true;
        // Wrapping this in a new Thread rather than calling start() lets the same loader be
        // started more than once; a Thread object can only be started once.
        loadThread = new Thread(this);
        loadThread.start();
    }

    /**
     * The actual logic that loads the firmware onto the switch.
     */
    @Override
    public void run() {
        // The lock is held for the whole load, including the wait for HTTP, so a second loader
        // blocks here until this one finishes or fails.
        synchronized (l_loading) {
            // A new list for each load, so files from an earlier run are not deleted again.
            filesToDelete = new LinkedList<File>();

            UBootCommunicator ubcom = new UBootCommunicator(comPath, 9600, 8,
                ComPort.PARITY_NONE, ComPort.STOPBITS_1);

            try {
                // U-Boot must be caught first, because every variable read and write below talks
                // to its prompt.
                catchUBoot(ubcom);

                if (!ignoreVendor) {
                    String swVendor = this.getSwitchVendor(ubcom);
                    // The switch vendor is compared as read, while the firmware vendor is
                    // lowercased first. A switch whose sxid has no '.' reads as "", so it matches
                    // only firmware with an empty vendor.
                    if (!swVendor.equals(firmware.getFWVendor().toLowerCase())) {
                        // Resetting before the throw lets the switch leave the U-Boot prompt
                        // instead of staying halted there.
                        ubcom.writeln("reset");
                        if (swVendor.length() == 0)
                            throw new IOException("Vendor mismatch, switch is sixnet");
                        else
                            throw new IOException("Vendor mismatch, switch is " + swVendor);
                    }
                }

                int arch = requestArchitecture(ubcom);

                // Index 0 is the boot image, 1 the main image and 2 the config image, which may be
                // null. performLoad relies on this order.
                VFile[] images = extractImages(arch);

                // Each name has a fresh random prefix, so one run's files do not take the name of
                // a file left by another.
                String imageBName = getImageBName(firmware, arch);
                addToTFTP(images[0], imageBName, arch);

                String imageName = getImageName(firmware, arch);
                addToTFTP(images[1], imageName, arch);

                String imageCName = null;
                // imageCName stays null when the bundle has no config image, and loadImages uses
                // that null to skip the config load.
                if (images[2] != null) {
                    imageCName = getImageCName(firmware, arch);
                    addToTFTP(images[2], imageCName, arch);
                }

                // Setup comes after the files are published, because the switch fetches them by
                // these names during performLoad.
                setupSwitch(ubcom);

                performLoad(ubcom, arch, images, imageBName, imageName,
                    imageCName);

                // Closed here so the port is free while waiting for HTTP. The finally block closes
                // it again on every path.
                ubcom.close();

                waitForResponse();

                // All done
                ui.updateState(FirmwareLoaderUI.S_COMPLETE);
            } catch (Exception e) {
                // Every failure, including a cancel, ends here; nothing is rethrown to the caller.
                ui
                    .handleException(e, "", multiThread);
            } finally {
                // Clears any interrupt left by cancel, so after a synchronous load it does not
                // carry over to the caller's thread.
                Thread.interrupted();       // Clear the interrupted flag

                ubcom.close();

                // Any cleanup required
                deleteFiles();
            }
        }
    }

    /**
     * The switch vendor follows the first '.' in the sxid environment variable.
     * @param ubcom The UBootCommunicator used to request the sxid.
     * @return The vendor id of the switch, or an empty string for a sixnet image.
     * @throws IOException If the sxid variable cannot be read.
     */
    public String getSwitchVendor(UBootCommunicator ubcom) throws IOException {
        // The vendor is everything after the first '.'. For example, an sxid of "x.y.z" gives
        // "y.z".
        String sxid = ubcom.getVariable("sxid");

        String swVendor;
        // If there is no '.', the switch has a 'sixnet' image, not a 'vendor' specific one
        if (sxid.indexOf('.') != -1)
            swVendor = sxid.substring(sxid.indexOf('.') + 1);
        else
            swVendor = "";
        return swVendor;
    }

    /**
     * This method suspends this thread until UBoot Catch has been captured,
     * waiting at most <code>UBOOT_TIMEOUT</code> milliseconds.
     * @param ubcom <code>UBootCommunicator</code> that is trying to catch Uboot.
     * @throws IOException Thrown when unable to catch Uboot soon enough.
     */
    private void catchUBoot(UBootCommunicator ubcom) throws IOException {
        // Catch uboot
        ubcom.startCatch();
        // Reported only after the catch has started, so power applied in response is not missed.
        this.ui.updateState(FirmwareLoaderUI.S_APPLY_POWER);

        try {
            ubcom.waitForCatch(UBOOT_TIMEOUT);
        } catch (TimeoutException exc) {
            // stopCatch in the finally block runs whether the catch succeeds, times out or fails.
            throw new IOException("Timed out trying to catch UBoot");
        } finally {
            // Do not leave the catch handlers behind
            ubcom.stopCatch();
        }
    }

    /**
     * Queries a UBoot prompt for the board architecture.
     * @param ubcom <code>UBootCommunicator</code> used to request the architecture.
     * @return The architecture of the board.
     * @throws IOException Thrown if there is an issue with the arch variable.
     */
    private int requestArchitecture(UBootCommunicator ubcom) throws IOException {
        // Parse out the board version
        ui
            .updateState(FirmwareLoaderUI.S_ARCH);
        int arch = getArch(ubcom);

        // Thread.interrupted also clears the flag, so a cancel is acted on once and then raised as
        // InterruptedOperationException.
        if (Thread.interrupted())
            throw new InterruptedOperationException();
        return arch;
    }

    /**
     * Extracts images from a <code>FirmwareBundle</code> of a certain architecture.
     * @param arch The architecture to get images for.
     * @return An array containing booter, image, and config image files.
     * @throws IOException Thrown if the firmware does not support the architecture.
     */
    private VFile[] extractImages(int arch) throws IOException {
        ui.updateState(FirmwareLoaderUI.S_EXTRACT_FILES);
        // A missing main or boot image throws IOException, but a missing config image gives null.
        VFile image = extractImage(arch);
        VFile bootImage = extractBootImage(arch);
        VFile configImage = extractConfigImage(arch);

        // Boot comes first here even though it is extracted second; callers index by position.
        return new VFile[] {bootImage, image, configImage};
    }

    /**
     * This method adds the given contents to the proper TFTP transfer location
     * @param file The file whose data is loaded into the file on the TFTP server
     * @param filename The filename that the TFTP server will use.  This is the filename that
     * U-Boot will use when asking for the image.
     * @param arch The arch of the image to be loaded.
     * @throws IOException When writing the TFTP file.
     */
    private void addToTFTP(VFile file, String filename, int arch) throws IOException {
        // Does the user care where the file is?
        String tftpDir = ui.getTFTPDir();

        // Read even when the file already exists and is not written.
        byte[] contents = file.getData();

        // If the in-memory server already has this name, its contents are kept and not replaced.
        if (tftpDir == null) {
            // Use the in-memory TFTP server
            if (!TFTP.getTFTP().fileExists(filename))
                TFTP.getTFTP().addFile(filename, contents);
        } else {
            // Write to a file
            // But check if it already exists
            File tftpFile = new File(tftpDir + File.separator + filename);
            // A directory or other non-file at this path stops the load, because it cannot be
            // served as the image.
            if (tftpFile.exists() && !tftpFile.isFile()) {
                throw new IOException(
                    "Please remove the object "
                        + filename + " from the directory " + tftpDir
                        + " and try again.");
            }

            // An existing regular file is served as it is and not added to filesToDelete.
            if (!tftpFile.exists()) {
                // It doesn't, so write it
                FileOutputStream fostream = new FileOutputStream(tftpFile);

                try {
                    // Registered before writing, so a partly written file is still removed if the
                    // write fails.
                    filesToDelete.add(tftpFile);
                    fostream.write(contents);
                } finally {
                    fostream.close();
                }
            }
        }
    }

    /**
     * Performs the load on the sw
     * @param ubcom The ubootcommunicator used to talk to the switch.  It should already be initialized.
     * @param arch The switch's architecture flag.
     * @param images The boot, main and (possibly null) config images.
     * @param bootName The name of the bootLoader image.
     * @param imageName The name of the main image.
     * @param configName The name of the config image.
     * @throws IOException When failing to perform uboot communication.
     */
    private void performLoad(UBootCommunicator ubcom, int arch,
        VFile[] images, String bootName, String imageName, String configName)
        throws IOException
    {
        // Load the images
        loadImages(arch, ubcom, new int[] {
            images[0].getSize(), images[1].getSize(),
            images[2] == null ? 0 : images[2].getSize()}, bootName, imageName,
            configName);

        // Reset
        ubcom.writeln("reset");

        // Remove temporary files
        deleteFiles();
    }

    /**
     * Waits for the switch to respond at HTTP.
     * @throws IOException If an error occurs while waiting for the switch.
     */
    private void waitForResponse() throws IOException {
        // Do we need to wait for the switch to come back online?
        if (getResponseTimeout() >= 0) {
            // S_WAIT is reported only when a wait will actually happen (timeout of zero or more).
            ui.updateState(FirmwareLoaderUI.S_WAIT);
            try {
                // Wait for the switch to respond at HTTP
                waitForHTTP();
            } catch (TimeoutException exc) {
                throw new IOException("Timed out waiting for response", exc);
            }
        }
    }

    /**
     * Gets the image file to be loaded onto the switch.
     * @return The image file.
     * @throws IOException If the firmware does not support the architecture.
     */
    private VFile extractImage(int arch) throws IOException {
        VFile givenImage = getImage(arch, firmware);

        if (givenImage == null) {
            throw new IOException(
                "The firmware file does not support this device.");
        }

        return givenImage;
    }

    /**
     * Gets the image file to be loaded onto the switch.
     * @param arch The arch tag to get the image for.
     * @param firmware The FirmwareBundle to get the image from.
     * @return The image file or null if this firmware doesn't support the given architecture.
     */
    private static VFile getImage(int arch, FirmwareBundle firmware) {
        // Type code 2 selects the main image; getBImage uses 1 and getCImage uses 4.
        return firmware.find(arch, FirmwareBundle.T_FILE_IMAGE, null);
    }

    /**
     * Gets the boot image file to be loaded onto the switch.
     * @param arch The arch tag to get the boot image for.
     * @param firmware The FirmwareBundle to get the boot image from.
     * @return The boot image file or null if this firmware doesn't support the given architecture.
     */
    private static VFile getBImage(int arch, FirmwareBundle firmware) {
        return firmware.find(arch, FirmwareBundle.T_FILE_IMAGEB, null);
    }

    /**
     * Gets the boot image file to be loaded onto the switch.
     * @return The boot image file.
     * @throws IOException If the firmware does not support the architecture.
     */
    private VFile extractBootImage(int arch) throws IOException {
        VFile givenBImage = getBImage(arch, firmware);

        if (givenBImage == null) {
            throw new IOException(
                "The firmware file does not support this device.");
        }

        return givenBImage;
    }

    /**
     * Gets the config image file to be loaded onto the switch.
     * @param arch The arch tag to get the config for.
     * @param firmware The FirmwareBundle to get the config from.
     * @return The config image file or null if this firmware doesn't provide one.
     */
    private static VFile getCImage(int arch, FirmwareBundle firmware) {
        return firmware.find(arch, FirmwareBundle.T_FILE_IMAGEC,
            null);
    }

    /**
     * Gets the configuration file to be loaded onto the switch.
     * @return The configuration file, or null if there is none.
     */
    private VFile extractConfigImage(int arch) {
        return getCImage(arch, firmware);
    }

    /**
     * Parse the board type out of the u-boot environment variable using our communicator
     * and convert it to an architecture.
     * @return The architecture flag of the switch
     * @throws IOException If the board type cannot be read from uboot or is not recognized.
     */
    public int getArch(UBootCommunicator ubcom) throws IOException {
        int arch;
        // First match wins, checked in this order. The same substring-to-tag mapping is in
        // SwitchInfo.getArchTag, and the two must agree.
        String board = ubcom.getVariable("board");

        // Convert the board name to an arch
        if (board.indexOf("sxni9260") != -1)
            arch = FirmwareBundle.T_ARCH_ARM9;
        else if (board.indexOf("sxni855t") != -1)
            arch = FirmwareBundle.T_ARCH_PPC;
        else if (board.indexOf("sxni79524") != -1)
            arch = FirmwareBundle.T_ARCH_ARM;
        else
            throw new IOException("Unrecognized board: " + board);

        return arch;
    }

    /**
     * Sets up the environment variables used to load files onto the switch via WAN Ethernet (eth0) connection.
     * @param ubcom The UBootCommunicator used to set the environment.
     * @throws IOException When writing the changes to the environment.
     */
    private void setupSwitch(UBootCommunicator ubcom) throws IOException {
        ui.updateState(FirmwareLoaderUI.S_SETUP);

        // serverip is the address the switch fetches TFTP files from: the UI's value, or else this
        // host's address.
        ubcom.setVariable("serverip", getLocalIP());
        ubcom.setVariable("gatewayip", getSwitchGateway());
        ubcom.setVariable("netmask", getSwitchSubnet());
        ubcom.setVariable("ipaddr", getSwitchAddress());
        // Static addressing, so the switch uses ipaddr, netmask and gatewayip set just above.
        ubcom.setVariable("use_dhcp", "0");
        ubcom.setVariable("use_net_settings", "1");
        ubcom.setVariable("cfgPHYdelay", "200");

        // The settings above are written out together here, before any file is loaded.
        ubcom.flushVariables();

        if (Thread.interrupted())
            throw new InterruptedOperationException();
    }

    /**
     * Generates a random name for an image file of the given type.
     * @param arch The image's architecture.
     * @return The name of the image.
     */
    private static String generateName(FirmwareBundle firmware, int arch,
        String type)
    {
        // Format: random long in hex, type, version, user type, vendor (or "sx" if empty). For
        // example, a random value of 255 with an empty vendor gives "ff.imageb.<version>.<user
        // type>.sx".
        return String.format("%x.%s.%s.%s.%s", Utils.srand.nextLong(), type,
            firmware.getFWVersion(), firmware.translateUserType(arch),
            (firmware.getFWVendor().length() > 0) ? firmware.getFWVendor()
                : "sx");
    }

    /**
     * Generates a name for the main image.
     * @param arch The image's architecture.
     * @return The name of the image.
     */
    private String getImageName(FirmwareBundle firmware, int arch) {
        return generateName(firmware, arch, "image");
    }

    /**
     * Generates a name for the boot (B) image.
     * @param arch The image's architecture.
     * @return The name of the image.
     */
    private String getImageBName(FirmwareBundle firmware, int arch) {
        return generateName(firmware, arch, "imageb");
    }

    /**
     * Generates a name for the config image.
     * @param arch The image's architecture.
     * @return The name of the image.
     */
    private String getImageCName(FirmwareBundle firmware, int arch) {
        return generateName(firmware, arch, "imagec");
    }

    /**
     * Loads the main image, the boot image and (if requested and available)
     * the config image to the switch.
     * @param arch The switch's architecture flag.
     * @param communicator The UBootCommunicator used to communicate with the UBoot prompt.
     * @param imgSize The sizes of the boot, main and config images
     * @param bootName The name to give the booter on TFTP.
     * @param imageName The name to give the primary image on TFTP.
     * @param configName The name to give the configuration file on TFTP.
     * @throws IOException If an IOException is thrown while communicating with the switch.
     */
    private void loadImages(int arch, UBootCommunicator communicator,
        int[] imgSize, String bootName, String imageName, String configName)
        throws IOException
    {
        // Flash address of the config image
        long configOffset = (512 * 1024); // 512K
        // Second side offsets, only used when loading both sides
        long bootOffset2 = 0;
        // Used only for layout 2 with loadBothSides; otherwise they stay 0.
        long linuxOffset2 = 0;
        // Only arch 67 reads layoutVersion, so arches 65 and 66 keep "1" and never take the
        // layout-2 branches below. A failed read also leaves "1".
        String layoutVersion = "1";
        // -1 means no side switch is done after loading.
        int inactiveInstall = -1;
        long recommendedRamAddr;
        long recommendedLinuxSize;
        long bootOffset;
        long linuxOffset;

        if (arch == FirmwareBundle.T_ARCH_ARM9) {
            // Look for a layout variable
            try {
                layoutVersion = communicator.getVariable("layoutVersion");
            } catch (IOException exc) {
                // No layout variable
            }
            recommendedRamAddr = 0x20100000;

            if (layoutVersion.equals("1")) {
                // 33030144 = 31.5 × 1048576. Erasing this much from bootOffset 524288 clears
                // everything up to 33554432 (32 MB).
                recommendedLinuxSize = 33030144L; // 31.5 MB
                bootOffset = (512L * 1024L);
                linuxOffset = 2621440L;
            } else if (layoutVersion.equals("2")) {
                Map<String, MTDPartsParser.Partition> parts = MTDPartsParser
                    .makePartMap(MTDPartsParser.parseMTDParts(communicator.getVariable("mtdparts.linux")), "sxni9260.0");

                // The partition map must contain boot1 and root1, plus boot2 and root2 for the
                // branches below. A missing name fails with a NullPointerException.
                recommendedLinuxSize = parts.get("boot1").length + parts.get("root1").length;

                if (loadBothSides) {
                    bootOffset = parts.get("boot1").offset;
                    linuxOffset = parts.get("root1").offset;
                    bootOffset2 = parts.get("boot2").offset;
                    linuxOffset2 = parts.get("root2").offset;
                } else {
                    String activeInstall = communicator
                        .getVariable("activeInstall");

                    // Load onto the side that is not currently active
                    if (activeInstall.equals("1")) {
                        bootOffset = parts.get("boot2").offset;
                        linuxOffset = parts.get("root2").offset;
                        inactiveInstall = 2;
                    } else if (activeInstall.equals("2")) {
                        bootOffset = parts.get("boot1").offset;
                        linuxOffset = parts.get("root1").offset;
                        inactiveInstall = 1;
                    } else {
                        throw new IOException(
                            "Unable to determine active partition: " + activeInstall);
                    }
                }

                if (applyConfigImage && configName != null) {
                    // Clears 512 KB at offset 524288, the same range the config image is loaded to
                    // at configOffset below.
                    communicator.eraseRange(524288L, 524288L);
                }
            } else {
                throw new IOException(
                    "Unrecognized filesystem layout version: " + layoutVersion);
            }
        } else if (arch == FirmwareBundle.T_ARCH_PPC) {
            // Boot at 0 and Linux at 2 MB (2097152); the 16 MB erase from 0 covers both.
            recommendedRamAddr = 0x100000; // 1 MB
            recommendedLinuxSize = (16L * 1024L * 1024L); // 16 MB
            bootOffset = 0;
            linuxOffset = 2097152L;
        } else if (arch == FirmwareBundle.T_ARCH_ARM) {
            recommendedRamAddr = 0x100000; // 1 MB
            recommendedLinuxSize = 16252928L; // 15.5 MB
            // 524288 = 512 KB, 2621440 = 2.5 MB, 16252928 = 15.5 MB. The erase from 524288
            // therefore ends at 16777216 (16 MB).
            bootOffset = 524288L;
            linuxOffset = 2621440L;
        } else {
            throw new IllegalArgumentException("Unrecognized architecture: "
                + arch);
        }

        communicator.setRamAddress(recommendedRamAddr);

        if (layoutVersion.equals("2") && loadBothSides) { // sxni9260
            // Both sides: erase twice the combined boot1 + root1 length, starting at 1 MB
            // (1048576) rather than at bootOffset.
            communicator.eraseRange(1048576, recommendedLinuxSize * 2);
        } else {
            communicator.eraseRange(bootOffset, recommendedLinuxSize);
        }

        // One listener is shared by the main and boot loads. It sends percent values, then -100
        // once a transfer reaches 1.0, and resets when a later transfer reports below 1.0.
        ProgressListener listener = new ProgressListener() {
            boolean end = false;

            @Override
            public void updateProgress(float prog) {
                if (end && prog < 1.0)
                    end = false;
                if (!end) {
                    ui.tftpProgress(prog * 100);
                    if (prog >= 1.0) {
                        end = true;
                        // -100 marks the end of a transfer. Further reports of 1.0 are ignored
                        // until progress drops again.
                        ui.tftpProgress(-100);
                    }   
                }
            }
        };

        if (layoutVersion.equals("2") && applyConfigImage
            && configName != null)
        {
            // Only on layout 2, so applyConfigImage has no effect on arches 65 and 66. No listener
            // is given, so this transfer reports no progress.
            communicator.loadFile(configName, false, imgSize[2], configOffset, 0, null);
        }

        ui.updateState(FirmwareLoaderUI.S_LOAD_IMAGE);
        // The main image is loaded before the boot image.
        communicator.loadFile(imageName, false, imgSize[1], linuxOffset,
            0, listener);

        if (layoutVersion.equals("2") && loadBothSides) {
            // This copies what is still in RAM from the load just above to the second side, using
            // U-Boot's $(filesize) from that transfer. It must come directly after the matching
            // loadFile. %x gives hex without a prefix, which U-Boot reads as hex.
            communicator.execCommand(String.format("nand write.e %x %x $(filesize)", communicator.getRamAddress(), linuxOffset2));
        }

        ui.updateState(FirmwareLoaderUI.S_LOAD_BOOT_IMAGE);
        communicator.loadFile(bootName, false, imgSize[0], bootOffset, 0, listener);

        if (layoutVersion.equals("2") && loadBothSides) {
            communicator.execCommand(String.format("nand write.e %x %x $(filesize)", communicator.getRamAddress(), bootOffset2));
        } else if (inactiveInstall != -1) {
            // The $(...) references are written literally and expanded by U-Boot. This runs only
            // after both images loaded, so a failure earlier leaves the active side unchanged.
            communicator.setVariable("mtdparts", "$(mtdparts." + inactiveInstall + ")");
            communicator.setVariable("mrootargs", "$(mrootargs." + inactiveInstall + ")");
            communicator.setVariable("activeInstall", "" + inactiveInstall);

            communicator.flushVariables();
        }
    }

    /**
     * Gets the local IP address for the computer running the loader, unless
     * the UI provides one.
     * @return The local IP address.
     * @throws IOException If an error occurs while trying to find the local
     * IP.
     */
    private String getLocalIP() throws IOException {
        // A non-null UI address is used as given, without checking it.
        String addr = ui.getTFTPAddr();

        if (addr != null)
            return addr;

        return InetAddress.getLocalHost().getHostAddress();
    }

    /**
     * Waits for the switch to come back online after loading any new
     * firmware.
     * @throws IOException If an error occurs while waiting for the switch.
     * @throws TimeoutException If the timeout given in
     * {@link SerialLoader#setResponseTimeout(long)} expires before the
     * switch comes online.
     */
    private void waitForHTTP() throws IOException, TimeoutException {
        // The local address is resolved again here, so it follows any change in the UI's value.
        FWLoadUtil.waitForHTTP(getLocalIP(), this.swAddr, getResponseTimeout());
    }

    /**
     * Removes any TFTP files that this loader has created. This is called both
     * when the load process completes successfully as well as when it fails or
     * is cancelled.
     */
    private void deleteFiles() {
        // Files that cannot be deleted stay in the list and are retried by the next call, since
        // performLoad and run's finally block both call this.
        for (Iterator<File> itr = filesToDelete.iterator(); itr.hasNext();) {
            File toDelete = itr.next();

            if (!toDelete.delete()) {
                logger.warn("Unable to delete file '"
                    + toDelete.getAbsolutePath() + "'");
            } else {
                itr.remove();
            }
        }
    }
}
