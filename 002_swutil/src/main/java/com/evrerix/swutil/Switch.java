package com.evrerix.swutil;

import com.evrerix.net.IfcUtil;
import com.evrerix.util.Utils;

import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Per-switch settings read by SwitchUpdater. imageInProgress and percentTransferred are written
 * from the updater thread through its loader callbacks, and are volatile so other threads see the
 * latest values without locking.
 */
class Switch {
    private static final Logger logger = Logger.getLogger(Utils.thisClassName());

    private String serialPath = SwitchUtility.D_SERIAL_PATH;
    /** The IP address to use on the local side of the network. This may be null,
     * in which case it must be discovered automatically.
     */
    private String localIP = null;
    private String swIP = SwitchUtility.D_SWITCH_IP;
    private String swSubnet = SwitchUtility.D_SWITCH_SUBNET;
    private String swGateway = SwitchUtility.D_SWITCH_GATEWAY;
    private List<Short> doPoints = new LinkedList<Short>();
    /**
     * Zero means no override; SwitchUpdater then uses the program's partition layout version.
     */
    private int forcedLayout = 0;
    private volatile SwitchUtility.FirmwareImage imageInProgress;
    private volatile float percentTransferred;


    public Switch() {}


    // Accessors/Mutators

    public String getLocalIP() {
        return localIP;
    }


    /**
     * Get the local IP address that will talk to {@link #swIP}. This is not the
     * same as retrieving {@link #localIP}. If you call {@link #setLocalIP(String)},
     * it will stop this method from ever trying to discover it again, and will
     * instead return whatever local IP you gave it.
     *
     * @return The local IP, or null if it could not be discovered.
     */
    public String detectLocalIP() {
        // Once a local IP has been set, discovery never runs again.
        if (localIP != null) return localIP;

        try {
            Map<String, InterfaceAddress> localIPs = IfcUtil.discoverLocalAddresses(false);

            InetAddress swAddr = InetAddress.getByName(swIP);
            // The user's mask is turned into a prefix length so it can be compared alongside the
            // OS-reported prefix of each interface.
            short swPfxLen = Utils.prefixFromSubnet(swSubnet);

            // An interface qualifies only if it shares the switch's subnet both by its own OS
            // prefix and by the user's mask. The first match in the map's iteration order wins.
            for (Map.Entry<String, InterfaceAddress> entry : localIPs.entrySet()) {
                InetAddress localAddr = InetAddress.getByName(entry.getKey());

                if (IfcUtil.sameSubnet(localAddr, swAddr, entry.getValue().
                    getNetworkPrefixLength())) {

                    // Equally on the same subnet according to the OS
                    // Check if they are on the same subnet according to the user's subnet mask
                    if (IfcUtil.sameSubnet(localAddr, swAddr, swPfxLen)) {
                        return entry.getKey();
                    }
                }
            }

            // No interface passed both checks. Callers such as getTFTPAddr receive null.
            return null;
        }
        catch (SocketException se) {
            logger.error("Unable to match subnet", se);
            return null;
        }
        catch (UnknownHostException uhe) {
            logger.error("Unable to look up host by IP", uhe);
            return null;
        }
    }


    /**
     * @param localIP The local IP to use. If set to null, the utility will make an
     *     effort to discover it automatically. If set to a value, that value will be let
     *     through.
     */
    public void setLocalIP(String localIP) {
        this.localIP = localIP;
    }

    public String getSwitchIP() {
        return swIP;
    }

    public void setSwitchIP(String swIP) {
        // The switch IP, subnet and serial path are never null. The gateway is not checked and
        // defaults to an empty string.
        if (swIP == null) throw new NullPointerException("swIP may not be null");
        this.swIP = swIP;
    }

    public String getSwitchSubnet() {
        return swSubnet;
    }

    public void setSwitchSubnet(String swSubnet) {
        if (swSubnet == null)
            throw new NullPointerException("swSubnet may not be null");
        this.swSubnet = swSubnet;
    }


    public String getSwitchGateway() {
        return swGateway;
    }

    public void setSwitchGateway(String swGateway) {
        this.swGateway = swGateway;
    }

    public String getSerialPath() {
        return serialPath;
    }

    public void setSerialPath(String serialPath) {
        if (serialPath == null) {
            throw new NullPointerException("serialPath may not be null");
        }

        this.serialPath = serialPath;
    }

    /** Get a copy of the list of Digital Output points for this switch. */
    public List<Short> getDOPoints() {
        // Callers get a copy, so changes to the returned list do not affect this switch.
        return new ArrayList<Short>(doPoints);
    }

    public void addDOPoint(short point) {
        // Duplicates are allowed. removeDOPoint deletes only the first matching entry.
        doPoints.add(point);
    }

    public void removeDOPoint(short point) {
        // Box explicitly so the point value is removed, not the element at that index
        doPoints.remove(Short.valueOf(point));
    }

    SwitchUtility.FirmwareImage getImageInProgress() {
        return imageInProgress;
    }

    void setImageInProgress(SwitchUtility.FirmwareImage imageInProgress) {
        this.imageInProgress = imageInProgress;
    }

    float getPercentTransferred() {
        return percentTransferred;
    }

    void setPercentTransferred(float percentTransferred) {
        this.percentTransferred = percentTransferred;
    }

    /**
     * A forced layout version to use, overriding the program's partition layout
     * version. Leave at zero to not override.
     */
    int getForcedLayout() {
        return forcedLayout;
    }

    void setForcedLayout(int forcedLayout) {
        this.forcedLayout = forcedLayout;
    }
}
