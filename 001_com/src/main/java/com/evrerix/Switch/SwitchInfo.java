package com.evrerix.Switch;

import com.evrerix.fs.vfs.FirmwareBundle;

/**
 * A class that holds information about a switch. This class is meant to be
 * immutable.
 */
public class SwitchInfo {
    /**
     * None of these is checked for null, but getArchTag needs architecture to be non-null.
     */
    public final String sxid, fwVersion, vendor, architecture;

    public SwitchInfo(String sxid, String fwVersion, String vendor, String architecture) {
        this.sxid = sxid;
        this.fwVersion = fwVersion;
        this.vendor = vendor;
        this.architecture = architecture;
    }

    /**
     * @return The tag for this switch's architecture
     */
    public int getArchTag() {
        // This mapping must match SerialLoader.getArch. An unknown name throws
        // IllegalStateException here, not the IOException thrown there.
        if (architecture.indexOf("sxni9260") != -1) {
            return FirmwareBundle.T_ARCH_ARM9;
        } else if (architecture.indexOf("sxni855t") != -1) {
            return FirmwareBundle.T_ARCH_PPC;
        } else if (architecture.indexOf("sxni79524") != -1) {
            return FirmwareBundle.T_ARCH_ARM;
        } else {
            throw new IllegalStateException("Unrecognized architecture: " + architecture);
        }
    }
}
