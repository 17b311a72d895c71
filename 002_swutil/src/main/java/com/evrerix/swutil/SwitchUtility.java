package com.evrerix.swutil;

import com.evrerix.Station.MessageDispatcher;
import com.evrerix.Station.TransportMethod;
import com.evrerix.Station.UDRLib;
import com.evrerix.UDR.UDRLink;
import com.evrerix.UDR.UDRMessage;
import com.evrerix.fs.generic.FSObject;
import com.evrerix.fs.generic.File;
import com.evrerix.fs.vfs.FirmwareBundle;
import com.evrerix.net.IfcUtil;
import com.evrerix.util.InterruptedOperationException;
import com.evrerix.util.Utils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.InterfaceAddress;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeoutException;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

public class SwitchUtility {
    private static final Logger logger = Logger.getLogger(Utils.thisClassName());

    public static final String PROG_VERSION = "1.0.46";

    protected static String D_SERIAL_PATH;
    protected static final String D_SWITCH_IP = "192.168.0.1";
    protected static final String D_SWITCH_SUBNET = "255.255.255.0";
    protected static final String D_SWITCH_GATEWAY = "";

    enum FirmwareImage {
        ImageB, Image
    };

    static {
        // Quiet low-level libraries
        Logger.getRootLogger().setLevel(Level.OFF);

        // Configure the top-level logger from the properties file, polling for changes once
        // every 5 seconds
        PropertyConfigurator.configureAndWatch("log4j.properties", 5000L);

        // This default serial port depends on the operating system and also appears in the usage
        // text, so it must be set before usage() runs.
        if (Utils.osIsWindows()) {
            D_SERIAL_PATH = "COM1";
        }
        else {
            D_SERIAL_PATH = "/dev/ttyS0";
        }
    }

    // Print the usage information to the given stream
    private void usage(PrintStream stream) {
        stream.println("Switch Utility Program version " + PROG_VERSION + ", copyright 2010 Example Controls");
        stream.println();
        stream.println("Switch Utility usage: [OPTIONS]...");
        stream.println("  -f <path>  Specify the path to the firmware bundle to load (required" +
                " with -x)");
        stream.println("  -A <ip>    Specify the IP address of a DO module controlling power" +
                " to all of\n               the switches (optional)");
        stream.println("  -d <path>  Specify the shared directory of a running TFTP server" +
                " (optional)");
        stream.println("  -w <secs>  Specify the timeout (in seconds) to wait for the switch's" +
                " web\n               server to start accepting connections, or 0 to finish" +
                "\n               immediately. Use 'forever' to never time out" +
                " (default: '90')");
        stream.println("  -x         Do not display the GUI");
        stream.println("  -p         Display progress information for TFTP transfers");
        stream.println("  --width    Set the display width for -p (default: " + displayWidth + ")");
        stream.println("  -L         Display a list of externally visible IP addresses on this" +
                " machine\n               and terminate");
        stream.println("  -h         Display this help information and terminate");

        stream.println("  -s <path>  Begin defining a switch to update, specify the path of the" +
                " serial\n               port connected to the switch (required if defining a" +
                " non-default\n               switch; otherwise defaults to '" +
                D_SERIAL_PATH + "'). The rest\n               of the options finish defining" +
                " the current switch");

        stream.println("  -i <ip>    Specify the IP address that the switch may use to reach" +
                " this\n               machine (default: autodetect based on switch address)");
        stream.println("  -a <ip>    Specify the IP address of the switch (default: '" +
                D_SWITCH_IP + "')");
        stream.println("  -b <mask>  Specify the subnet mask to give the switch (default:" +
                "\n               '" + D_SWITCH_SUBNET + "')");
        stream.println("  -g <ip>    Specify the gateway address for the switch (optional)");
        stream.println("  -D <pnt>   Specify a DO point (1-based) controlling power to the" +
                " switch\n               (optional, may be specified multiple times)");
        stream.println("  -l <ver>   Force a specific layout version, rather than using the" +
                " layout\n               specified by the firmware bundle; 0 means use bundle" +
                " layout.\n               Layout 1 is single image, 2 is dual-image" +
                " (default: 0).\n               This option is intended for testing and" +
                " should not be used on\n               production switches");
    }

    /**
     * The constructor may exit the process on -h, -L or a bad argument, so the UI is only built
     * once the arguments are known to be valid.
     */
    public static void main(String args[]) {
        SwitchUtility utility = new SwitchUtility(args);

        // Instantiate the UI
        SwitchUtilityUI ui;

        // -x is the only thing that selects the console interface; the GUI is the default.
        if (utility.getShowGUI()) ui = new SwitchUtilityGUI(utility);
        else ui = new SwitchUtilityCLI(utility);

        // Kick off the UI
        ui.start();
    }

    // Parses the command line arguments; on invalid options, prints the usage
    // and exits.
    private SwitchUtility(String[] args) {
        parseArguments(args);
    }

    /**
     * Options are read left to right, and each option's value is taken with args[++i]. -s starts a
     * new switch, and -a, -b, -g, -i, -D and -l apply to the most recent switch, so they must come
     * after a -s. All other options are global and may appear anywhere. -h and -L print and exit
     * as soon as they are reached, so arguments after them are never checked.
     */
    private void parseArguments(String[] args) {
        try {
            Switch s = null;
            // This one variable isn't used because we don't use
            // these objects yet.
            @SuppressWarnings("unused")
            Object o = null;

            for (int i = 0; i < args.length; ++i) {
                // Every per-switch option throws if no -s has been seen yet; the whole parse then
                // goes to the catch block below.
                if (args[i].equals("-a")) {
                    if (s == null) {
                        throw new Exception(
                                "No switch defined, pass -s prior to -a");
                    }

                    s.setSwitchIP(args[++i]);
                }
                else if (args[i].equals("-A")) {
                    doIP = args[++i];
                }
                else if (args[i].equals("-b")) {
                    if (s == null) {
                        throw new Exception(
                                "No switch defined, pass -s prior to -b");
                    }

                    s.setSwitchSubnet(args[++i]);
                }
                else if (args[i].equals("--bs")) {
                    try {
                        bootSize = Integer.parseInt(args[++i]);
                    }
                    catch (NumberFormatException e) {
                        throw new Exception("Boot size '" + args[i] +
                                "' is not a number", e);
                    }
                }
                else if (args[i].equals("--cs")) {
                    try {
                        configSize = Integer.parseInt(args[++i]);
                    }
                    catch (NumberFormatException e) {
                        throw new Exception("Config size '" + args[i] +
                                "' is not a number", e);
                    }
                }
                else if (args[i].equals("-d")) {
                    this.tftpDir = args[++i];
                }
                else if (args[i].equals("-D")) {
                    short point;

                    try {
                        // The value is parsed before checking for a switch, so a non-numeric point
                        // is reported even when -s is missing.
                        point = Short.parseShort(args[++i]);
                    }
                    catch (NumberFormatException e) {
                        throw new Exception("DO point '" + args[i] +
                                "' is not a number", e);
                    }

                    if (point < 1) {
                        throw new Exception("DO point '" + args[i] +
                                "' must be 1 or greater");
                    }

                    if (s == null) {
                        throw new Exception(
                                "No switch defined, pass -s prior to -D");
                    }

                    // The user gives 1-based points and the switch stores 0-based ones, e.g. "-D
                    // 1" is stored as 0 and "-D 4" as 3.
                    s.addDOPoint((short) (point - 1)); // Coming in as 1-based
                }
                else if (args[i].equals("-f")) {
                    this.bundlePath = args[++i];
                }
                else if (args[i].equals("-g")) {
                    if (s == null) {
                        throw new Exception(
                                "No switch defined, pass -s prior to -g");
                    }

                    s.setSwitchGateway(args[++i]);
                }
                else if (args[i].equals("-h")) {
                    usage(System.out);
                    System.exit(0);
                }
                else if (args[i].equals("-i")) {
                    if (s == null) {
                        throw new Exception(
                                "No switch defined, pass -s prior to -i");
                    }

                    s.setLocalIP(args[++i]);
                }
                else if (args[i].equals("-L")) {
                    @SuppressWarnings("unchecked")
                    Map<String, InterfaceAddress> addrs = IfcUtil
                            .discoverLocalAddresses(false);

                    System.out.println("Available addresses:");
                    for (Map.Entry<String, InterfaceAddress> addr : addrs
                            .entrySet()) {
                        String name = addr.getKey();
                        InterfaceAddress ifcAddr = addr.getValue();

                        System.out.printf("  %s/%d\n", name, ifcAddr
                                .getNetworkPrefixLength());
                    }
                    System.exit(0);
                }
                else if (args[i].equals("-p")) {
                    showProgress = true;
                }
                else if (args[i].equals("--rs")) {
                    try {
                        rootSize = Integer.parseInt(args[++i]);
                    }
                    catch (NumberFormatException e) {
                        throw new Exception("Root size '" + args[i] +
                                "' is not a number", e);
                    }
                }
                else if (args[i].equals("-s")) {
                    // The switch is added to the list before its serial path is set. The list
                    // keeps command-line order, and that is the order updaters are started and
                    // joined in.
                    s = new Switch();
                    switches.add(s);

                    s.setSerialPath(args[++i]);
                }
                else if (args[i].equals("-l")) {
                    int layout;

                    try {
                        layout = Integer.parseInt(args[++i]);
                    }
                    catch (NumberFormatException e) {
                        throw new Exception("Forced layout '" + args[i] +
                                "' is not a number", e);
                    }

                    // The range is checked before the switch check, so "-l 5" is reported as out
                    // of range even without a preceding -s.
                    if (layout < 0 || layout > 2) {
                        throw new Exception("Forced layout '" + args[i] +
                                "' must be 0, 1, or 2");
                    }

                    if (s == null) {
                        throw new Exception(
                                "No switch defined, pass -s prior to -l");
                    }

                    s.setForcedLayout(layout);
                }
                else if (args[i].equals("-V")) {
                    ignoreVendor = true;
                }
                else if (args[i].equals("-w")) {
                    try {
                        // 'forever' is kept as a negative timeout, which SwitchUpdater takes
                        // as waiting without a limit
                        timeout = args[++i].equals("forever") ? -1 : Integer.parseInt(args[i]);
                    }
                    catch (NumberFormatException e) {
                        throw new Exception("Timeout '" + args[i] +
                                "' is not a number", e);
                    }
                }
                else if (args[i].equals("--width")) {
                    try {
                        displayWidth = Integer.parseInt(args[++i]);
                    }
                    catch (NumberFormatException e) {
                        throw new Exception("Display width '" + args[i] +
                                "' is not a number", e);
                    }
                }
                else if (args[i].equals("-x")) {
                    showGUI = false;
                }
                else {
                    throw new Exception("Unrecognized argument: " + args[i]);
                }
            }

            // Check the arguments

            // 1) Firmware bundle file is required
            if (bundlePath == null && !showGUI) {
                throw new Exception(
                        "Firmware bundle path is required without a GUI");
            }

            // 2) If no switches defined, then add one for the defaults
            if (switches.size() == 0) {
                switches.add(new Switch());
            }

            // 3) If no DO address, then check that no switches have DO points
            if (doIP == null) {
                for (Switch sw : switches) {
                    if (sw.getDOPoints().size() != 0) {
                        throw new Exception("Switch '" + sw.getSwitchIP() +
                                "' has at least one DO point" +
                                " defined, but there was no DO" +
                                " address provided with -A");
                    }
                }
            }

            // 4) If display width <= 0, throw an exception
            if (displayWidth <= 0) {
                // Each progress entry is padded to this width, so zero or a negative value cannot
                // be allowed.
                throw new Exception("Display width must be greater than zero");
            }
        }
        catch (Exception e) {
            // The only array index that can run off the end is args[++i], so this means the last
            // argument was an option that needed a value. For example, "-s COM1 -a" reports that
            // '-a' requires an argument.
            if (e instanceof ArrayIndexOutOfBoundsException) {
                // Assume option argument missing; get the last parameter and say so
                e = new Exception("Option '" + args[args.length - 1] +
                        "' requires an argument", e);
                // The stack trace is recorded here; the original index exception stays attached as
                // the cause.
                e.fillInStackTrace();
            }

            // Print message to stderr
            System.err.println(e.getMessage());
            System.err.println();

            // Print usage to stderr
            usage(System.err);

            logger.error("Error parsing arguments", e);

            // Any parse error ends the process with status 1 after printing the message and the
            // usage text; the constructor never returns a half-parsed object.
            System.exit(1);
        }
    }

    // /////////////////////////////////////////////////////////////////////////
    // public String getBundlePath( )
    //
    // Get the path to the firmware bundle that will be loaded onto the switches.
    //
    // Arguments: None
    // Returns: The path to the firmware bundle.
    // Exceptions: None
    // /////////////////////////////////////////////////////////////////////////
    public String getBundlePath() {
        return bundlePath;
    }

    // //////////////////////////////////////////////////////////////////////
    // public void setBundlePath( )
    // Set the path to the firmware bundle that will be loaded onto the
    // switches.
    //
    // Arguments: String bundlePath
    // The path
    // Returns: void
    // ~
    // Exceptions: NullPointerException
    // The path is null
    // ///////////////////////////////////////////////////////////////////////
    public void setBundlePath(String bundlePath) {
        if (bundlePath == null) {
            throw new NullPointerException("bundlePath may not be null");
        }

        this.bundlePath = bundlePath;
    }

    // /////////////////////////////////////////////////////////////////////////
    // public String getDOIP( )
    //
    // Get the IP address of the DO card that controls all of the switches.
    //
    // Arguments: None
    // Returns: The IP address.
    // Exceptions: None
    // /////////////////////////////////////////////////////////////////////////
    public String getDOIP() {
        return doIP;
    }

    // //////////////////////////////////////////////////////////////////////
    // public void setDOIP( )
    // Set the IP address of the DO card that controls all of the switches.
    //
    // Arguments: String doIP
    // The IP address.
    // Returns: void
    // ~
    // Exceptions: None
    // //////////////////////////////////////////////////////////////////////
    public void setDOIP(String doIP) {
        this.doIP = doIP;
    }

    // /////////////////////////////////////////////////////////////////////////
    // public String getTFTPDir( )
    //
    // Get the directory that the TFTP server is sharing.
    //
    // Arguments: None
    // Returns: The path to the shared directory.
    // Exceptions: None
    // /////////////////////////////////////////////////////////////////////////
    public String getTFTPDir() {
        return tftpDir;
    }

    // //////////////////////////////////////////////////////////////////////
    // public void setTFTPDir( )
    // Set the path to the directory that the TFTP server is sharing.
    //
    // Arguments: String tftpDir
    // The path to the shared directory.
    // Returns: void
    // ~
    // Exceptions: None
    // //////////////////////////////////////////////////////////////////////
    public void setTFTPDir(String tftpDir) {
        this.tftpDir = tftpDir;
    }

    // /////////////////////////////////////////////////////////////////////////
    // public int getTimeout( )
    //
    // Get the timeout (in seconds) for waiting for the switch's web server to
    // start accepting connections. 0 means don't wait.
    //
    // Arguments: None
    // Returns: The timeout in seconds, or 0 for immediate.
    // Exceptions: None
    // /////////////////////////////////////////////////////////////////////////
    public int getTimeout() {
        return timeout;
    }

    // //////////////////////////////////////////////////////////////////////
    // public void setTimeout( )
    // Set the timeout for waiting for the switch's web server to start
    // accepting connections. 0 means don't wait.
    //
    // Arguments: int timeout
    // The timeout in seconds, or 0.
    // Returns: void
    // ~
    // Exceptions: None
    // //////////////////////////////////////////////////////////////////////
    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    // /////////////////////////////////////////////////////////////////////////
    // public boolean getShowGUI( )
    //
    // Get whether to display a GUI or proceed in command-line mode.
    //
    // Arguments: None
    // Returns: Whether to show a GUI.
    // Exceptions: None
    // /////////////////////////////////////////////////////////////////////////
    public boolean getShowGUI() {
        return showGUI;
    }

    // //////////////////////////////////////////////////////////////////////
    // public void setShowGUI( )
    // Set whether to show a GUI.
    //
    // Arguments: boolean showGUI
    // True to show the GUI, false to go with command-line.
    // Returns: void
    // ~
    // Exceptions: None
    // //////////////////////////////////////////////////////////////////////
    public void setShowGUI(boolean showGUI) {
        this.showGUI = showGUI;
    }

    // /////////////////////////////////////////////////////////////////////////
    // public boolean getShowProgress( )
    //
    // Get whether to show progress information in terms of how much data has
    // been sent to the switches via TFTP.
    //
    // Arguments: None
    // Returns: Whether to show progress information.
    // Exceptions: None
    // /////////////////////////////////////////////////////////////////////////
    public boolean getShowProgress() {
        return showProgress;
    }

    // /////////////////////////////////////////////////////////////////////////
    // public List< Switch > getSwitches( )
    //
    // Get a copy of the list of switches defined. Modifying this list will
    // not affect anything else, just the list. If you want modifications to
    // have an effect, use the other methods for manipulating the switches.
    //
    // Arguments: None
    // Returns: A copy of the switches list
    // Exceptions: None
    // /////////////////////////////////////////////////////////////////////////
    public List<Switch> getSwitches() {
        // Callers get a snapshot of the list. Adding or removing through the returned list does
        // not change which switches are updated.
        return new ArrayList<Switch>(switches);
    }

    // //////////////////////////////////////////////////////////////////////
    // public void addSwitch( )
    // Add a switch to the list of switches to update.
    //
    // Arguments: Switch s
    // The switch to add.
    // Returns: void
    // ~
    // Exceptions: None
    // //////////////////////////////////////////////////////////////////////
    public void addSwitch(Switch s) {
        switches.add(s);
    }

    // //////////////////////////////////////////////////////////////////////
    // public void removeSwitch( )
    // Remove a switch from the list of switches to update.
    //
    // Arguments: Switch s
    // The switch to remove,
    // Returns: void
    // ~
    // Exceptions: None
    // //////////////////////////////////////////////////////////////////////
    public void removeSwitch(Switch s) {
        switches.remove(s);
    }

    // /////////////////////////////////////////////////////////////////////////
    // public void setShowProgress( )
    //
    // Set whether to show progress information.
    //
    // Arguments: boolean showProgress
    // Whether to show progress information.
    // Returns: void
    // ~
    // Exceptions: None
    // /////////////////////////////////////////////////////////////////////////
    public void setShowProgress(boolean showProgress) {
        this.showProgress = showProgress;
    }

    // /////////////////////////////////////////////////////////////////////////
    // public boolean getIgnoreVendor( )
    //
    // Get whether to ignore the vendor field when verifying that a bundle can be
    // applied to a switch.
    //
    // Arguments: None
    // Returns: Whether to ignore the vendor field
    // Exceptions: None
    // /////////////////////////////////////////////////////////////////////////
    public boolean getIgnoreVendor() {
        return ignoreVendor;
    }

    // //////////////////////////////////////////////////////////////////////
    // public void setIgnoreVendor( )
    //
    // Set whether to ignore the vendor field when verifying that a bundle can
    // be applied to a switch.
    //
    // Arguments: Whether to ignore the vendor field
    // Returns: void
    // ~
    // Exceptions: None
    // //////////////////////////////////////////////////////////////////////
    public void setIgnoreVendor(boolean ignoreVendor) {
        this.ignoreVendor = ignoreVendor;
    }

    // /////////////////////////////////////////////////////////////////////////
    // public int getDisplayWidth( )
    //
    // Get the width of the console display window.
    //
    // Arguments: None
    // Returns: The width of the console display window.
    // Exceptions: None
    // /////////////////////////////////////////////////////////////////////////
    public int getDisplayWidth() {
        return displayWidth;
    }

    // /////////////////////////////////////////////////////////////////////////
    // public void setDisplayWidth( )
    //
    // Set the width of the console display window.
    //
    // Arguments: int displayWidth
    // The width
    // Returns: void
    // ~
    // Exceptions: None
    // /////////////////////////////////////////////////////////////////////////
    public void setDisplayWidth(int displayWidth) {
        this.displayWidth = displayWidth;
    }

    // /////////////////////////////////////////////////////////////////////////
    // public int getConfigSize( )
    //
    // Get the size of the config partition
    //
    // Arguments: None
    // Returns: The size of the config partition
    // Exceptions: None
    // /////////////////////////////////////////////////////////////////////////
    public int getConfigSize() {
        return configSize;
    }

    // //////////////////////////////////////////////////////////////////////
    // public void setConfigSize( )
    //
    // Set the size of the config partition
    //
    // Arguments: The size of the config partition
    // Returns: void
    // ~
    // Exceptions: None
    // //////////////////////////////////////////////////////////////////////
    public void setConfigSize(int configSize) {
        this.configSize = configSize;
    }

    // /////////////////////////////////////////////////////////////////////////
    // public int getBootSize( )
    //
    // Get the size of the boot partition
    //
    // Arguments: None
    // Returns: The size of the boot partition
    // Exceptions: None
    // /////////////////////////////////////////////////////////////////////////
    public int getBootSize() {
        return bootSize;
    }

    // //////////////////////////////////////////////////////////////////////
    // public void setBootSize( )
    //
    // Set the size of the boot partition
    //
    // Arguments: The size of the boot partition
    // Returns: void
    // ~
    // Exceptions: None
    // //////////////////////////////////////////////////////////////////////
    public void setBootSize(int bootSize) {
        this.bootSize = bootSize;
    }

    // /////////////////////////////////////////////////////////////////////////
    // public int getRootSize( )
    //
    // Get the size of the root partition
    //
    // Arguments: None
    // Returns: The size of the root partition
    // Exceptions: None
    // /////////////////////////////////////////////////////////////////////////
    public int getRootSize() {
        return rootSize;
    }

    // //////////////////////////////////////////////////////////////////////
    // public void setRootSize( )
    //
    // Set the size of the root partition
    //
    // Arguments: The size of the root partition
    // Returns: void
    // ~
    // Exceptions: None
    // //////////////////////////////////////////////////////////////////////
    public void setRootSize(int rootSize) {
        this.rootSize = rootSize;
    }

    FirmwareBundle getBundle() {
        return bundle;
    }

    /**
     * Synchronized so only one update runs at a time on this object, since the bundle, layout
     * version, DO link, updater map and progress thread are all shared fields. The order is: read
     * the bundle, fix the layout version, prepare the DO link, then start the threads. Any failure
     * in the first steps happens before any switch is touched.
     */
    public synchronized void performUpdate(final SwitchUtilityUI ui) throws Exception {
        // Open the firmware bundle for inspection
        logger.debug("Opening firmware bundle " + getBundlePath());
        // The stream is closed in the finally block even if the bundle fails to parse.
        InputStream in = new FileInputStream(getBundlePath());
        try {
            bundle = new FirmwareBundle(in);
        }
        finally {
            in.close();
        }

        // Determine the partition layout version; default to 1 if the bundle
        // doesn't specify one
        logger.debug("Checking for NONE/layoutVersion");
        // A bundle without this entry is treated as layout 1. An entry that is not a number, or
        // that is a directory, stops the update before any thread starts.
        FSObject obj = bundle.getRoot().locate("NONE/layoutVersion");
        if (obj == null) {
            logger.debug("  Not found, using layout version 1");
            layoutVersion = 1;
        }
        else if (obj instanceof File) {
            // The bytes are decoded with the platform default charset and trimmed, so a file
            // containing "2\n" gives layout 2.
            String text = new String(((File) obj).getData());

            try {
                layoutVersion = Integer.parseInt(text.trim());
                logger.debug("  Found, using layout version " + layoutVersion);
            }
            catch (NumberFormatException e) {
                logger.debug("  Found, but not expected format", e);
                throw new Exception("Unable to determine partition layout version required" +
                        " by firmware", e);
            }
        }
        else {
            // The layout entry exists, but isn't a file
            logger.debug("  Found, but not a file");
            throw new Exception("Unable to determine partition layout version required" +
                    " by firmware");
        }

        // If the user gave a DO IP, then prepare for UDR calls
        if (doIP != null) {
            logger.debug("Preparing for UDR power control");
            MessageDispatcher dispatcher = MessageDispatcher.getDispatcher();

            udrHandler = new UDRLink(TransportMethod.UDP, doIP);
            dispatcher.registerHandler(udrHandler);

            udr = new UDRLib(UDRMessage.STA_ANY, (byte) 0);
        }

        // Start the progress thread (does nothing if showProgress is false)
        startProgressThread();

        // Set up a handler to report thread exceptions to the UI
        Thread.UncaughtExceptionHandler exHandler = new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                if (t instanceof SwitchUpdater) {
                    SwitchUpdater su = (SwitchUpdater) t;
                    ui.switchFailed(su.getSwitch(), e);
                }
                else {
                    logger.error("Unexpected source of uncaught exception: " + t.getName());
                }
            }
        };

        // Fire up the updaters
        logger.debug("Starting " + switches.size() + " updater threads");
        // The map is rebuilt on every call, so it only ever holds the updaters of the current run.
        updaters = new Hashtable<Switch, SwitchUpdater>();
        for (Switch s : switches) {
            SwitchUpdater updater = new SwitchUpdater(this, ui, s);
            updaters.put(s, updater);
            updater.setUncaughtExceptionHandler(exHandler);
            updater.start();
        }

        // Wait for the updaters to finish
        logger.debug("Waiting for switch updater threads to complete");
        // The threads are joined in list order, so this returns only after every updater has
        // ended, whatever order they finish in.
        try {
            for (Switch s : switches) {
                updaters.get(s).join();
            }
        }
        catch (InterruptedException e) {
            // Pass along to all of the updaters
            for (Switch s : switches) {
                // If this thread is interrupted while waiting, the interrupt is passed on to every
                // updater. The method then stops waiting for them and goes on to shut down the
                // progress thread.
                updaters.get(s).interrupt();
            }
        }

        // The progress thread is stopped only after the updaters, so the last progress line
        // reflects their final state.
        killProgressThread();

        logger.debug("Done updating switches");
    }

    // //////////////////////////////////////////////////////////////////////
    // private void startProgressThread( )
    // Start the progress reporting thread. If not showing progress, does
    // nothing.
    //
    // Arguments: None
    // Returns: void
    // ~
    // Exceptions: None
    // //////////////////////////////////////////////////////////////////////
    private Map<Switch, SwitchUpdater> updaters;
    private Thread progressThread;

    private void startProgressThread() {
        if (showProgress) {
            logger.debug("Starting progress updater thread");
            // The loop redraws one console line every 100 ms until it is interrupted. It works on
            // a snapshot of the switch list taken when it starts.
            progressThread = new Thread() {
                public void run() {
                    // Get the switches
                    List<Switch> switches = getSwitches();

                    // While not interrupted...
                    for (boolean run = true; run;) {
                        // Collect the progress messages
                        String imageName;

                        List<String> msgs =
                                new ArrayList<String>(switches.size());
                        for (Switch s : switches) {
                            // Switches that are not currently transferring an image are left out
                            // of the line.
                            if (s.getImageInProgress() == null) {
                                continue;
                            }

                            switch (s.getImageInProgress()) {
                                case ImageB:
                                    imageName = "imageb";
                                    break;

                                case Image:
                                    imageName = "image";
                                    break;

                                default:
                                    throw new RuntimeException(
                                            "Unrecognized image type: " + s
                                                    .getImageInProgress().name());
                            }

                            String msg;

                            // A negative percentage means the transfer has finished. The small
                            // tolerance lets a value of roughly zero, such as -0.00005, still
                            // print as 0.0% rather than done.
                            if (s.getPercentTransferred() > -0.0001f) {
                                msg = String.format("%s-%s(%.1f%%)", s
                                        .getSwitchIP(), imageName, s
                                        .getPercentTransferred());
                            }
                            else {
                                msg = String.format("%s-%s(done)", s
                                        .getSwitchIP(), imageName);
                            }

                            msgs.add(msg);
                        }

                        // Print them
                        System.out.print("\r");

                        for (String msg : msgs) {
                            System.out.printf("%-" + getDisplayWidth() + "s", msg);
                        }

                        System.out.flush();

                        // Delay for a bit
                        try {
                            // Interrupting the sleep is the only way this loop ends.
                            Utils.sleep(100L);
                        }
                        catch (InterruptedOperationException e) {
                            // Cancelled; don't come back...
                            run = false;
                        }
                    }

                    // This ends the overwritten progress line so later output starts on a fresh
                    // line.
                    System.out.println();
                }
            };

            progressThread.setName("Progress Updates");
            // As a daemon thread, it cannot keep the JVM alive if the updaters end without
            // killProgressThread being called.
            progressThread.setDaemon(true);
            progressThread.start();
        }
        else {
            // Do nothing, make it clear that there is no progress thread
            logger.debug("No progress updater thread necessary");
            // Setting this to null tells killProgressThread there is nothing to stop.
            progressThread = null;
        }
    }

    // //////////////////////////////////////////////////////////////////////
    // private void killProgressThread( )
    // Kill the progress thread, if there is one, and wait for it to end.
    //
    // Arguments: None
    // Returns: void
    // ~
    // Exceptions: None
    // //////////////////////////////////////////////////////////////////////
    private void killProgressThread() {
        // The progress thread is interrupted and then joined, so its final newline is printed
        // before performUpdate returns.
        if (progressThread != null) {
            logger.debug("Killing progress updater thread");
            // Send it an interrupt, then wait for it to die
            progressThread.interrupt();

            try {
                progressThread.join();
            }
            catch (InterruptedException e) {
                // The fact that we got interrupted while joining to the thread is
                // a bit strange, but isn't worth complaining to the user about
                logger.warn("Unexpected interruption while killing progress" +
                        " thread");
            }
        }
    }

    // //////////////////////////////////////////////////////////////////////
    // void turnOffSwitch( )
    // Turn off the power to a switch, using the DO address and DO points
    // defined.
    //
    // Arguments: Switch s
    // The switch to power off
    // Returns: void
    // ~
    // Exceptions: IOException
    // An I/O problem prevented communication with the DO
    // TimeoutException
    // The DO timed out while responding to the request
    // //////////////////////////////////////////////////////////////////////
    void turnOffSwitch(Switch s) throws IOException, TimeoutException {
        // Need to know the highest point that needs to change
        // To make it easy, do everything up to the highest point

        boolean[] points = buildPointMask(s.getDOPoints());

        // The mask covers DO points 0 up to the switch's highest point, and only the switch's own
        // points are set to true in it.
        udr.clrD(UDRMessage.STA_ANY, (short) 0, (short) points.length, points);
    }

    // //////////////////////////////////////////////////////////////////////
    // void turnOnSwitch( )
    // Turn on the power to a switch, using the DO address and DO points
    // defined.
    //
    // Arguments: Switch s
    // The switch to power on
    // Returns: void
    // ~
    // Exceptions: IOException
    // An I/O problem prevented communication with the DO
    // TimeoutException
    // The DO timed out while responding to the request
    // //////////////////////////////////////////////////////////////////////
    void turnOnSwitch(Switch s) throws IOException, TimeoutException {
        boolean[] points = buildPointMask(s.getDOPoints());

        // This uses the same mask shape as turnOffSwitch; only the call differs.
        udr.setD(UDRMessage.STA_ANY, (short) 0, (short) points.length, points);
    }

    // Build an array to pass to setD()/clrD() to affect a given list of points
    private boolean[] buildPointMask(List<Short> points) {
        // Find the highest point
        short max = -1;
        for (short point : points) {
            if (max < point) {
                max = point;
            }
        }

        // The mask needs room for the highest point used as an index
        max++;

        // Build the mask
        boolean[] mask = new boolean[max];

        // Set all of the point values that do exist; all others will remain
        // false
        for (short point : points) {
            mask[point] = true;
        }

        return mask;
    }

    // //////////////////////////////////////////////////////////////////////
    // int getPartitionLayoutVersion()
    // Get the version of the partition layout required by the firmware that we
    // are loading onto the switches.
    //
    // Arguments: None
    // Returns: The layout version
    // Exceptions: None
    // //////////////////////////////////////////////////////////////////////
    int getPartitionLayoutVersion() {
        // This stays 0 until performUpdate has read a bundle.
        return layoutVersion;
    }

    // //////////////////////////////////////////////////////////////////////
    // public static String getBundleVersion(...)
    // Determine the version number of the given bundle. Returns null if the
    // path is null or the bundle can't be read.
    //
    // Arguments: String bundlePath
    // The path to the bundle
    // Returns: The version number, with '_' replaced by '.'
    // Exceptions: None
    // //////////////////////////////////////////////////////////////////////
    public static String getBundleVersion(String bundlePath) {
        if (bundlePath == null) {
            return null;
        }

        try {
            InputStream dataIn = new FileInputStream(bundlePath);
            try {
                FirmwareBundle bundle = new FirmwareBundle(dataIn);

                // Underscores become dots, e.g. "1_2_3" becomes "1.2.3".
                return bundle.getFWVersion().replaceAll("_", ".");
            }
            finally {
                dataIn.close();
            }
        }
        catch (IOException e) {
            // An unreadable file gives null, the same as a null path, so callers must handle null
            // for both.
            logger.warn("Unable to determine bundle version", e);

            return null;
        }
    }

    // Command line arguments

    private String bundlePath = null;
    private String doIP = null;
    private String tftpDir = null;
    /**
     * This is in seconds and matches the default in the usage text. 0 means the tool does not wait
     * for the web server.
     */
    private int timeout = 90;

    // Command line options to show the GUI, show progress (to the command
    // line) for transfers, ignore the vendor field, and set the display width
    private boolean showGUI = true;
    private boolean showProgress = false;
    private boolean ignoreVendor = false;
    private int displayWidth = 80;

    /**
     * These defaults can be replaced with --cs, --bs and --rs.
     */
    private int configSize = 512;
    private int bootSize = 2048;
    private int rootSize = 13824;

    // Odds and ends

    private List<Switch> switches = new LinkedList<Switch>();

    /**
     * This is registered with the shared message dispatcher in performUpdate; udr sends its
     * requests over it.
     */
    private UDRLink udrHandler;
    private UDRLib udr;

    private FirmwareBundle bundle;

    /**
     * This is set only by performUpdate, from the bundle's NONE/layoutVersion entry, or 1 if that
     * entry is missing.
     */
    private int layoutVersion;
}
