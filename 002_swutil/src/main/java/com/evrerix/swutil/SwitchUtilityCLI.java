package com.evrerix.swutil;

import com.evrerix.util.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.log4j.Logger;

/**
 * The console front end: the operator is asked to power switches on and off by hand, and progress
 * comes from SwitchUtility's own progress thread.
 */
public class SwitchUtilityCLI implements SwitchUtilityUI {
    private static final Logger logger =
        Logger.getLogger(Utils.thisClassName());
    
    private final SwitchUtility program;
    
    public SwitchUtilityCLI(SwitchUtility program) {
        this.program = program;
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see
     * com.evrerix.swutil.SwitchUtilityUI#switchFailed(com.evrerix.swutil
     * .Switch, java.lang.Throwable)
     */
    @Override
    public void switchFailed(Switch s, Throwable e) {
        // The short message goes to stderr; the full stack trace goes only to the log.
        System.err.printf("Failed to update switch %s: %s%n",
            s.getSwitchIP(), e.getMessage());
        logger.warn("Switch " + s.getSwitchIP() + " failed", e);
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see
     * com.evrerix.swutil.SwitchUtilityUI#turnOffSwitch(com.evrerix.swutil
     * .Switch)
     */
    @Override
    public void turnOffSwitch(Switch s) {
        // This blocks until the operator presses Enter, and whatever is typed is ignored.
        ask("Please turn OFF switch %s (connected to" +
            " %s) and then press Enter", s.getSwitchIP(), s.getSerialPath());
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see
     * com.evrerix.swutil.SwitchUtilityUI#turnOnSwitch(com.evrerix.swutil
     * .Switch)
     */
    @Override
    public void turnOnSwitch(Switch s) {
        ask("Please turn ON switch %s (connected to %s)"
            + " and then press Enter", s.getSwitchIP(), s.getSerialPath());
    }

    private static final BufferedReader stdin =
        new BufferedReader(new InputStreamReader(System.in));

    /** Prompts and waits for a line on standard input; System.console() is null when it is a pipe. */
    private static void ask(String format, Object... args) {
        System.out.printf(format, args);
        System.out.flush();
        try {
            stdin.readLine();
        }
        catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see com.evrerix.swutil.SwitchUtilityUI#progressUpdated(int,
     * float)
     */
    @Override
    public void progressUpdated(int state, float progress) {
        // Do nothing, we use the progress thread
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see com.evrerix.swutil.SwitchUtilityUI#start()
     */
    @Override
    public void start() {
        // The update runs on the calling thread. A failure is printed and logged but not rethrown,
        // so start() always returns normally.
        try {
            program.performUpdate(this);
        }
        catch (Exception e) {
            System.err.print("Failed to perform update: " + e.getMessage());
            logger.error("Failed to perform update", e);
        }
    }
}
