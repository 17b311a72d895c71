package com.evrerix.Simulation.Bridge.rstp;

import com.evrerix.Simulation.Bridge.Bridge;

import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The RSTP side of a bridge: the bridge's variables (IEEE 802.1D-2004 17.18), the procedures that
 * act on all its ports (17.21), the port role selection machine, and the once-a-second tick that
 * drives the port timers.
 */
public class RSTPBridge {
    /** Bridge priority, the default. */
    static final short BRIDGE_PRIORITY = (short)0x8000;

    protected final Bridge bridge;
    /** Set while the machines start over; every machine then goes to its initial state. */
    boolean begin;
    /** Set by any machine whose state changed in the current pass. */
    boolean stateChanged;
    RSTPPort[] ports = new RSTPPort[0];

    private final BridgeID bridgeID;
    private final PriorityVector bridgePriority;
    /** Message age, max age, forward delay and hello time, the defaults. */
    private final Times bridgeTimes = new Times(0, 20, 15, 2);
    PriorityVector rootPriority;
    Times rootTimes = new Times(0, 0, 0, 0);

    private final PortRoleSelectionSM roleSelection = new PortRoleSelectionSM(this);
    private Timer timer;
    private Boolean wasRoot;
    private BridgeID lastRootID;

    public RSTPBridge(Bridge bridge) {
        this.bridge = bridge;
        bridgeID = new BridgeID(BRIDGE_PRIORITY, bridge.getAddress().getBytes());
        PortID none = new PortID((byte)0, (short)0);
        bridgePriority = new PriorityVector(bridgeID, 0, bridgeID, none, none);
        rootPriority = bridgePriority;
        rootTimes.copy(bridgeTimes);
    }

    /**
     * Take the bridge's ports, start the machines and the once-a-second tick.
     */
    public void start() {
        synchronized (this) {
            ports = new RSTPPort[bridge.getPortCount()];
            for (int i = 0; i < ports.length; i++) {
                ports[i] = bridge.getPort(i).getRSTPPort();
            }
            begin = true; // Stepped first by the tick, after the Bridge's listeners are added
        }

        timer = new Timer("RSTP tick " + bridge.getAddress(), true);
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                tick();
            }
        }, 1000, 1000);
    }

    /**
     * Start every machine over, as at power up.
     */
    public synchronized void reset() {
        begin = true;
        stateStep();
    }

    /**
     * Step all machines until none changes state.
     */
    public synchronized void stateStep() {
        do {
            stateChanged = false;
            roleSelection.stateStep();
            for (RSTPPort port : ports) {
                port.stateStep();
            }
            begin = false;
        } while (stateChanged);
    }

    private synchronized void tick() {
        if (!bridge.isRunning()) return;
        for (RSTPPort port : ports) {
            port.tick();
        }
        stateStep();
    }

    public BridgeID getBridgeID() {
        return bridgeID;
    }

    /**
     * allSynced: every port is selected, has its selected role, and is synced or the root port.
     */
    boolean getAllSynced() {
        for (RSTPPort port : ports) {
            if (!port.selected || (port.role != port.selectedRole) ||
                (!port.synced && (port.role != Role.Root))) {
                return false;
            }
        }
        return true;
    }

    short getMigrateTime() {
        return 3;
    }

    /**
     * @return Whether the bridge runs RSTP (force protocol version 2) rather than STP.
     */
    boolean getRSTPVersion() {
        return true;
    }

    short getTxHoldCount() {
        return 6;
    }

    void clearReselectTree() {
        for (RSTPPort port : ports) port.reselect = false;
    }

    void setReRootTree() {
        for (RSTPPort port : ports) port.reRoot = true;
    }

    /**
     * Select every port, unless one still asks for reselection.
     */
    void setSelectedTree() {
        for (RSTPPort port : ports) {
            if (port.reselect) return;
        }
        for (RSTPPort port : ports) port.selected = true;
    }

    void setSyncTree() {
        for (RSTPPort port : ports) port.sync = true;
    }

    void updtRoleDisabledTree() {
        for (RSTPPort port : ports) port.selectedRole = Role.Disabled;
    }

    /**
     * Work out the root priority vector, root port and root times from the ports' received
     * information, each port's designated priority and times, and each port's role.
     */
    void updtRolesTree() {
        PriorityVector best = bridgePriority;
        RSTPPort rootPort = null;
        for (RSTPPort port : ports) {
            if ((port.infoIs == RSTPPort.InfoIs.Received) &&
                !Arrays.equals(port.portPriorityVector.designatedBridgeID.getMAC(),
                               bridgeID.getMAC())) {
                PriorityVector rootPath = new PriorityVector(port.portPriorityVector);
                rootPath.rootPathCost += RSTPPort.PORT_PATH_COST;
                if (rootPath.compareTo(best) < 0) {
                    best = rootPath;
                    rootPort = port;
                }
            }
        }
        rootPriority = best;
        if (rootPort == null) {
            rootTimes.copy(bridgeTimes);
        } else {
            rootTimes.copy(rootPort.portTimes);
            rootTimes.messageAge++;
        }

        for (RSTPPort port : ports) {
            port.designatedPriorityVector =
                new PriorityVector(rootPriority.rootBridgeID, rootPriority.rootPathCost, bridgeID,
                                   port.getPortID(), port.getPortID());
            port.designatedTimes.copy(rootTimes);

            switch (port.infoIs) {
                case Disabled:
                    port.selectedRole = Role.Disabled;
                    break;
                case Aged:
                    port.selectedRole = Role.Designated;
                    port.updtInfo = true;
                    break;
                case Mine:
                    port.selectedRole = Role.Designated;
                    if (!port.portPriorityVector.equals(port.designatedPriorityVector) ||
                        !port.portTimes.equals(port.designatedTimes)) {
                        port.updtInfo = true;
                    }
                    break;
                case Received:
                    if (port == rootPort) {
                        port.selectedRole = Role.Root;
                        port.updtInfo = false;
                    } else if (port.designatedPriorityVector.compareTo(port.portPriorityVector) >= 0) {
                        port.selectedRole =
                            Arrays.equals(port.portPriorityVector.designatedBridgeID.getMAC(),
                                          bridgeID.getMAC()) ? Role.Backup : Role.Alternate;
                        port.updtInfo = false;
                    } else {
                        port.selectedRole = Role.Designated;
                        port.updtInfo = true;
                    }
                    break;
            }
        }

        boolean isRoot = (rootPort == null);
        if ((wasRoot == null) || (wasRoot != isRoot) ||
            !rootPriority.rootBridgeID.equals(lastRootID)) {
            wasRoot = isRoot;
            lastRootID = rootPriority.rootBridgeID;
            bridge.fireRootChanged(isRoot, lastRootID);
        }
    }
}
