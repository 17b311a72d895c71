/*
 * Runs on its own thread and reflashes one switch over its serial console. It power-cycles the
 * switch, catches the U-Boot prompt, optionally checks that the switch vendor matches the firmware
 * bundle, and rewrites U-Boot environment variables for the chosen partition layout. It then
 * closes the serial port and hands the bundle to SerialLoader. Because this object is the loader's
 * FirmwareLoaderUI, the loader's state, progress and error callbacks come back here. They are
 * copied into the shared Switch's volatile image and percent fields and passed on to
 * SwitchUtilityUI.
 */
package com.evrerix.swutil;

import com.evrerix.COM.ComPort;
import com.evrerix.COM.UBootCommunicator;
import com.evrerix.Switch.FirmwareLoaderUI;
import com.evrerix.Switch.SerialLoader;
import com.evrerix.Switch.SwitchConfig;
import com.evrerix.fs.vfs.FirmwareBundle;
import com.evrerix.util.InterruptedOperationException;
import com.evrerix.util.Utils;

import java.io.IOException;
import java.util.concurrent.TimeoutException;

import org.apache.log4j.Logger;

class SwitchUpdater extends Thread implements FirmwareLoaderUI {
    private static final Logger logger = Logger.getLogger(Utils.thisClassName());

    private final SwitchUtility program;
    private final SwitchUtilityUI ui;
    private final Switch swtch;

    /**
     * Last state given to updateState, so tftpProgress can tag each percentage with the current
     * stage; it is 0 until the first state change arrives.
     */
    private int lastState = 0;


    public SwitchUpdater(SwitchUtility program, SwitchUtilityUI ui, Switch swtch) {
        // The thread name uses the switch IP, so swtch is dereferenced here before any field is
        // assigned.
        super("Switch Updater for " + swtch.getSwitchIP());

        this.program = program;
        this.ui = ui;
        this.swtch = swtch;
    }

    public Switch getSwitch() {
        return swtch;
    }

    /** Load firmware onto the switch. */
    @Override
    public void run() {
        // Network settings and serial path come from the Switch; passing this object makes the
        // loader report back through the callbacks below.
        SerialLoader loader = new SerialLoader(this, swtch.getSwitchIP(), swtch.
            getSwitchSubnet(), swtch.getSwitchGateway(), swtch.getSerialPath(),
            program.getIgnoreVendor());
        loader.setLoadBothSides(true);

        int timeout = program.getTimeout();

        // Map the program's timeout (in seconds) onto the loader's response timeout
        if (timeout < 0) {
            loader.setResponseTimeout(0);
        }
        else if (timeout == 0) {
            loader.setResponseTimeout(-1);
        }
        else {
            // A negative timeout becomes 0, zero becomes -1, and a positive count of seconds
            // becomes milliseconds, e.g. 30 gives 30000; the long literal keeps large values from
            // overflowing int.
            loader.setResponseTimeout(timeout * 1000L);
        }

        logger.debug("Opening UBoot communicator on " + swtch.getSerialPath());
        // Opens the console at 9600 baud, 8 data bits, no parity, 1 stop bit.
        UBootCommunicator comm = new UBootCommunicator(swtch.getSerialPath(), 9600, 8,
            ComPort.PARITY_NONE, ComPort.STOPBITS_1);
        try {
            // Catch UBoot
            logger.debug("Catching UBoot");
            // catchUBoot reports failures as RuntimeException, which passes the IOException
            // handler below, but the finally block still closes the port.
            catchUBoot(comm);

            // Check that this is the right vendor
            if (!program.getIgnoreVendor()) {
                String vendor = loader.getSwitchVendor(comm);

                // The switch's answer is compared exactly with the bundle vendor in lower case, so
                // a vendor string containing capitals never matches.
                if (!vendor.equals(program.getBundle().getFWVendor().toLowerCase())) {
                    // Don't leave the switch in flash mode

                    comm.writeln("reset");

                    if (vendor.length() == 0) {
                        // Sixnet switches return nothing
                        throw new IOException("Vendor mismatch, switch is sixnet");
                    }
                    else {
                        throw new IOException("Vendor mismatch, switch is " +
                            vendor);
                    }
                }
            }

            // Re-partition flash if necessary
            logger.debug("Remapping flash partition layout");
            remapFlash(comm, loader);
        }
        catch (IOException ioe) {
            // Only the message of the IOException is carried into the RuntimeException, and the
            // thread ends here without loading firmware.
            throw new RuntimeException("Error updating switch: " + ioe.getMessage());
        }
        finally {
            // The serial port is closed on every path, and always before loadFirmware starts.
            comm.close();
        }

        // Load firmware
        logger.debug("Loading firmware");

        // Runs on this thread and reports back through updateState, tftpProgress and
        // handleException.
        loader.loadFirmware(program.getBundle());

        logger.debug("Done loading firmware");
    }


    /** Re-partition flash if necessary. */
    private void remapFlash(UBootCommunicator comm, SerialLoader loader) {
        // Figure out the appropriate layout version
        int layoutVer = swtch.getForcedLayout();
        // A forced layout of zero on the Switch means the program-wide layout version is used.
        if (layoutVer == 0) {
            layoutVer = program.getPartitionLayoutVersion();
        }

        try {
            // Only versions 1 and 2 change anything; any other value skips both cases, and
            // flushVariables is still called.
            switch (layoutVer) {
                case 1:
                    logger.debug("Remapping to layout version 1");

                    // Delete some variables that might be there
                    comm.delVariable("layoutVersion");
                    // Removes every variable that layout 2 sets, so a switch moved back to layout
                    // 1 keeps no dual-install boot logic.
                    comm.delVariable("mrootargs.1");
                    comm.delVariable("mrootargs.2");
                    comm.delVariable("mtdparts.1");
                    comm.delVariable("mtdparts.2");
                    comm.delVariable("mtdparts.linux");
                    comm.delVariable("prepareFallback");
                    comm.delVariable("mrootargsFallback");
                    comm.delVariable("mtdpartsFallback");
                    comm.delVariable("activeInstall");
                    comm.delVariable("alternateInstall");
                    comm.delVariable("nextBoot");
                    comm.delVariable("runningInstall");

                    // The Java string "\\$" and "\\;" become \$ and \; in the stored value, so the
                    // reference and separators stay literal instead of being expanded or split
                    // when the variable is set.
                    comm.setVariable(
                        "mrootargs",
                        "set bootargs \\$(bootargs) " +
                            "root=/dev/mtdblock4 rootflags=noatime rootfstype=jffs2 " +
                            "ip=off");
                    comm.setVariable(
                        "mtdparts",
                        "mtdparts=mem.0:2M@4M(boot)\\;sxni9260.0:2M@512K(boot),-(root)");
                    comm.setVariable(
                        "mtdboot",
                        "run commonbootargs\\; " + "run mrootargs\\; "
                            + "fsload 0x20007fc0 uImage\\; " + "bootm");

                    // Make sure SerialLoader does not apply the config image
                    loader.setApplyConfigImage(false);
                    break;

                case 2:
                    logger.debug("Remapping to layout version 2");

                    // Check to make sure we are flashing a supported board
                    if (loader.getArch(comm) != FirmwareBundle.T_ARCH_ARM9) {
                        // Layout 2 is only written to ARM9 boards; any other architecture aborts
                        // before a variable is changed.
                        throw new RuntimeException(
                            "The switch does not support this type of firmware");
                    }

                    String id = comm.getVariable("sxid");
                    // The value may come back in name=value form, so the prefix is removed before
                    // the module check.
                    if (id.startsWith("sxid=")) {
                        id = id.substring("sxid=".length());
                    }

                    if (id.startsWith("0190_9MS")) {
                        // 0190 modules are not supported by this tool
                        throw new RuntimeException(
                            "The switch does not support this type of firmware");
                    }

                    // Set the versioning information
                    comm.setVariable("layoutVersion", "2");

                    // @formatter:off
                    comm.setVariable("mrootargs.1", "set bootargs \\$(bootargs) " +
                        "root=/dev/mtdblock5 " +
                        "\\$(mtdparts.linux) " +
                        "rootflags=noatime rootfstype=jffs2 ip=off");
                    comm.setVariable("mrootargs.2", "set bootargs \\$(bootargs) " +
                        "root=/dev/mtdblock7 " +
                        "\\$(mtdparts.linux) " +
                        "rootflags=noatime rootfstype=jffs2 ip=off");
                    // Install 1's boot partition starts right after the 512K of u-boot,
                    // environment and reserved space plus config. For example, boot 2048K, config
                    // 1024K and root 4096K give boot at 1536K with root straight after it.
                    comm.setVariable("mtdparts.1",
                        String.format("mtdparts=mem.0:%dK@4M(boot)\\;" +
                        "sxni9260.0:%dK@%dK(boot),%dK(root)",
                        program.getBootSize(),
                        program.getBootSize(),
                        512 + program.getConfigSize(),
                        program.getRootSize()));
                    // Install 2's boot follows install 1's boot and root; with the sizes above it
                    // starts at 512+1024+2048+4096 = 7680K.
                    comm.setVariable("mtdparts.2",
                        String.format("mtdparts=mem.0:%dK@4M(boot)\\;" +
                        "sxni9260.0:%dK@%dK(boot),%dK(root)",
                        program.getBootSize(),
                        program.getBootSize(),
                        512 + program.getConfigSize() + program.getBootSize() + program.getRootSize(),
                        program.getRootSize()));
                    // 320K + 128K + 64K = 512K, which matches the 512 added above. Counting from
                    // 0, boot1, root1, boot2 and root2 are mtd partitions 4 to 7, so mtdblock5 and
                    // mtdblock7 are the two root filesystems.
                    comm.setVariable(
                        "mtdparts.linux",
                        String.format("mtdparts=sxni9260.0:320K@0(u-boot),128K" +
                        "(environment),64K(reserved),%dK(config),%dK(boot1)" +
                        ",%dK(root1),%dK(boot2),%dK(root2)",
                        program.getConfigSize(),
                        program.getBootSize(),
                        program.getRootSize(),
                        program.getBootSize(),
                        program.getRootSize()));
                    // x is defined as a command that redefines x, and running it twice expands the
                    // nested reference one level per run, copying mrootargs.<alternateInstall>
                    // into mrootargs; the final setenv deletes x.
                    comm.setVariable("mrootargsFallback",
                        "setenv x setenv x " +
                        "setenv mrootargs " +
                        "\\\\\\$(mrootargs.\\$(alternateInstall))\\; " +
                        "run x\\; " + "run x\\; " + "setenv x\\;");
                    comm.setVariable("mtdpartsFallback",
                        "setenv x setenv x " +
                        "setenv mtdparts " +
                        "\\\\\\$(mtdparts.\\$(alternateInstall))\\; " +
                        "run x\\; " + "run x\\; " + "setenv x\\;");
                    // Points the boot variables at the alternate install, records nextBoot as
                    // runningInstall, makes the alternate the next boot and saves the environment.
                    comm.setVariable("prepareFallback",
                        "run.all mrootargsFallback\\; " +
                        "run.all mtdpartsFallback\\; " +
                        "setenv runningInstall \\$(nextBoot)\\; " +
                        "setenv nextBoot \\$(alternateInstall)\\; saveenv\\;");
                    // prepareFallback runs after the kernel is loaded and before bootm, so each
                    // boot saves an environment that points the following boot at the alternate
                    // install.
                    comm.setVariable("mtdboot",
                        "run commonbootargs\\; run mrootargs\\; " +
                        "fsload 0x20007fc0 uImage\\; run.all prepareFallback\\; " +
                        "bootm");

                    // A fresh layout starts with install 1 active and booting next and install 2
                    // as the fallback.
                    comm.setVariable("activeInstall", "1");
                    comm.setVariable("alternateInstall", "2");
                    comm.setVariable("nextBoot", "1");
                    comm.setVariable("mtdparts", "$(mtdparts.1)");
                    comm.setVariable("mrootargs", "$(mrootargs.1)");
                    // @formatter:on

                    // Make sure SerialLoader applies the config image
                    loader.setApplyConfigImage(true);
                    break;
            }

            // Runs after either case, and also when the layout matched neither.
            comm.flushVariables();
        }
        catch (IOException ioe) {
            // Unlike the handler in run, this one keeps the IOException as the cause.
            throw new RuntimeException("Error updating UBoot: " + ioe.getMessage(), ioe);
        }
    }


    /** Catch UBoot on the switch specified at construction time. */
    private void catchUBoot(UBootCommunicator comm) {
        try {
            // Power goes off, there is a 100 ms pause, and catching starts before power returns,
            // so the catch is already under way when the switch boots.
            turnOffSwitch();
        }
        catch (Exception e) {
            throw new RuntimeException("Unable to turn off switch: " + e.getMessage(), e);
        }

        Utils.sleep(100);
        comm.startCatch();

        try {
            turnOnSwitch();
        }
        catch (Exception e) {
            throw new RuntimeException("Unable to turn on switch: " + e.getMessage(), e);
        }

        try {
            // Waits up to 60000 ms, i.e. one minute, for the prompt.
            comm.waitForCatch(60000);
        }
        catch (TimeoutException te) {
            throw new RuntimeException("Timed out trying to catch UBoot: " +
                te.getMessage(), te);
        }
        catch (IOException e) {
            throw new RuntimeException("Unable to catch UBoot: " + e.getMessage(), e);
        }
    }


    /** Wrapper to turn off the switch using default methods. */
    private void turnOffSwitch() throws IOException, TimeoutException {
        // The program's digital outputs are used only when a DO IP is set and the switch has at
        // least one DO point; otherwise the UI is asked to cut power.
        if (program.getDOIP() == null || swtch.getDOPoints().size() == 0) {
            ui.turnOffSwitch(swtch);
        }
        else {
            program.turnOffSwitch(swtch);
        }
    }

    /** Wrapper to turn on the switch using default methods. */
    private void turnOnSwitch() throws IOException, TimeoutException {
        if (program.getDOIP() == null || swtch.getDOPoints().size() == 0) {
            ui.turnOnSwitch(swtch);
        }
        else {
            program.turnOnSwitch(swtch);
        }
    }

    /**
     * Check to see what layout version this switch requires.
     *
     * @param comm The UBootCommunicator for this switch.
     * @return The layout version number.
     */
    private int checkLayoutVersion(UBootCommunicator comm) {
        // A read failure is taken to mean layout 1, while a value that is not an integer aborts
        // with the raw response in the message.
        logger.debug("Retrieving 'layoutVersion' variable");

        String layoutVerStr;
        try {
            layoutVerStr = comm.getVariable("layoutVersion");
        }
        catch (IOException ioe) {
            return 1;
        }

        logger.debug("Variable 'layoutVersion' = '" + layoutVerStr + "'");

        try {
            return Integer.parseInt(layoutVerStr);
        }
        catch (NumberFormatException nfe) {
            throw new RuntimeException("Bad response from switch: '" + layoutVerStr +
                "'", nfe);
        }
    }


    /** Return the local IP address that talks to the switch. */
    @Override
    public String getTFTPAddr() {
        // Returns the forced local IP if one is set, otherwise the one found by subnet matching,
        // which may be null.
        return swtch.detectLocalIP();
    }

    /** Return the TFTP directory. */
    @Override
    public String getTFTPDir() {
        return program.getTFTPDir();
    }

    @Override
    public void handleException(Exception except, String message, boolean continuable) {
        // Interrupted operations are ignored
        if (except instanceof InterruptedOperationException) {
            // Interrupted operations are dropped without reaching the handler.
            return;
        }

        // The exception text comes first and the caller's message follows in brackets; "timed out"
        // plus "tftp" gives "timed out (tftp)".
        if (message == null || message.length() == 0) {
            message = except.getMessage();
        }
        else {
            message = except.getMessage() + " (" + message + ")";
        }

        // With no handler set on this thread, Java uses its thread group. The loader's callback
        // returns normally afterwards, so reporting does not itself end the thread.
        this.getUncaughtExceptionHandler().uncaughtException(this,
            new Exception("Error during load: " + message, except));
    }

    /** Nothing to do here; we do not have any state to save. */
    @Override
    public void saveSwitchState(SwitchConfig newState) {
    }

    /** Record the progress on the switch and pass it along to the UI. */
    @Override
    public void tftpProgress(float percentDone) {
        // Stores the fraction on the Switch for polling readers, then reports it under the most
        // recent stage.
        swtch.setPercentTransferred(percentDone);
        ui.progressUpdated(lastState, percentDone);
    }

    /** Set flags on the switch appropriately, and then pass it along to the UI. */
    @Override
    public void updateState(int newState) {
        lastState = newState;

        // States other than the two image loads are reported with -1, i.e. no percentage.
        float percent = -1;

        switch (newState) {
            // Starting either image resets the progress to 0. S_WAIT clears the image in
            // progress.
            case FirmwareLoaderUI.S_LOAD_IMAGE:
                swtch.setImageInProgress(SwitchUtility.FirmwareImage.Image);
                swtch.setPercentTransferred(0);
                percent = 0;
                break;

            case FirmwareLoaderUI.S_LOAD_BOOT_IMAGE:
                swtch.setImageInProgress(SwitchUtility.FirmwareImage.ImageB);
                swtch.setPercentTransferred(0);
                percent = 0;
                break;

            case FirmwareLoaderUI.S_WAIT:
                swtch.setImageInProgress(null);
                break;
        }

        // Every state, handled above or not, is forwarded to the UI.
        ui.progressUpdated(newState, percent);
    }
}
