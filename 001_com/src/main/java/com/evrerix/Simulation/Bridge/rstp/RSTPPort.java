package com.evrerix.Simulation.Bridge.rstp;

import com.evrerix.Simulation.Bridge.Bridge;
import com.evrerix.Simulation.Bridge.Port;
import com.evrerix.net.EthernetPacket;
import com.evrerix.util.Utils;

import java.io.IOException;

/**
 * The RSTP side of a bridge port: the port's variables and timers (IEEE 802.1D-2004 17.17, 17.19),
 * the procedures its state machines call (17.21) and the machines themselves.
 */
public class RSTPPort {
    /**
     * What the port's priority information is: received from a neighbour, its own, aged out, or
     * none while the port is disabled.
     */
    public static enum InfoIs {
        Received, Mine, Aged, Disabled
    }

    /**
     * How a received message compares with the information the port holds.
     */
    public static enum Info {
        SuperiorDesignatedInfo, RepeatedDesignatedInfo, InferiorDesignatedInfo,
        InferiorRootAlternateInfo, OtherInfo
    }

    /**
     * Path cost of a port, the recommended value for a 100 Mb/s link.
     */
    static final int PORT_PATH_COST = 200000;

    protected final RSTPBridge bridge;
    private final Port bridgePort;
    private final PortID portID;

    boolean agree, agreed, disputed, fdbFlush, forward, forwarding, learn, learning, mcheck;
    boolean newInfo, operEdge, portEnabled, proposed, proposing, rcvdBPDU, rcvdMsg, rcvdRSTP;
    boolean rcvdSTP, rcvdTc, rcvdTcAck, rcvdTcn, reRoot, reselect, sendRSTP, sync, synced;
    boolean tcAck, tcProp, updtInfo;
    boolean selected = true;
    Role role = Role.Unknown;
    Role selectedRole = Role.Unknown;
    InfoIs infoIs = InfoIs.Disabled;
    Info rcvdInfo;
    short txCount;
    PriorityVector portPriorityVector;
    PriorityVector designatedPriorityVector;
    PriorityVector msgPriorityVector;
    Times portTimes = new Times(0, 0, 0, 0);
    Times designatedTimes = new Times(0, 0, 0, 0);
    Times msgTimes;

    /** Timers in seconds, counted down by {@link #tick()}. */
    short edgeDelayWhile, fdWhile, helloWhen, mdelayWhile, rbWhile, rcvdInfoWhile, rrWhile, tcWhile;

    /** The last BPDU handed to this port. */
    private BPDU rcvdBpdu;

    private final StateMachine[] machines;

    /**
     * @param bridge The RSTP bridge the port belongs to.
     * @param bridgePort The bridge port that carries the port's frames.
     * @param portNumber The bridge's port index, 0 up; port IDs number ports from 1.
     */
    public RSTPPort(RSTPBridge bridge, Port bridgePort, int portNumber) {
        this.bridge = bridge;
        this.bridgePort = bridgePort;
        this.portID = new PortID((byte)0x80, (short)(portNumber + 1));

        portPriorityVector = new PriorityVector(bridge.getBridgeID(), 0, bridge.getBridgeID(),
                                                portID, portID);
        designatedPriorityVector = new PriorityVector(portPriorityVector);
        portTimes.copy(bridge.rootTimes);
        designatedTimes.copy(bridge.rootTimes);

        machines = new StateMachine[] {
            new PortReceiveSM(this), new PortProtocolMigrationSM(this),
            new BridgeDetectionSM(this), new PortInformationSM(this),
            new PortRoleTransitionSM(this), new PortStateTransitionSM(this),
            new TopologyChangeSM(this), new PortTransmitSM(this)
        };
    }

    public PortID getPortID() {
        return portID;
    }

    /**
     * Take a received BPDU; the bridge's next state step processes it.
     */
    public void handleBPDU(BPDU bpdu) {
        synchronized (bridge) {
            rcvdBpdu = bpdu;
            rcvdBPDU = true;
        }
    }

    /**
     * Enable or disable the port, as its link comes up or goes down.
     */
    public void setPortEnabled(boolean enabled) {
        synchronized (bridge) {
            portEnabled = enabled;
        }
    }

    /**
     * Step each of the port's state machines once, and flush the port's learned addresses when
     * the topology change machine asks for it.
     */
    void stateStep() {
        for (StateMachine machine : machines) {
            machine.stateStep();
        }
        if (fdbFlush) {
            bridgePort.flush();
            fdbFlush = false;
            bridge.stateChanged = true;
        }
    }

    /**
     * One second has passed: count the timers and the transmit count down.
     */
    void tick() {
        if (edgeDelayWhile > 0) edgeDelayWhile--;
        if (fdWhile > 0) fdWhile--;
        if (helloWhen > 0) helloWhen--;
        if (mdelayWhile > 0) mdelayWhile--;
        if (rbWhile > 0) rbWhile--;
        if (rcvdInfoWhile > 0) rcvdInfoWhile--;
        if (rrWhile > 0) rrWhile--;
        if (tcWhile > 0) tcWhile--;
        if (txCount > 0) txCount--;
    }

    // ---------------------------------------------------------------------
    //  Parameters
    // ---------------------------------------------------------------------

    boolean getAdminEdge() {
        return false;
    }

    boolean getAutoEdge() {
        return true;
    }

    /**
     * Every link here is point to point, so the edge delay is the migrate time.
     */
    short getEdgeDelay() {
        return bridge.getMigrateTime();
    }

    /**
     * The forwardDelay procedure: the hello time when sending RSTP, else FwdDelay.
     */
    short getForwardDelay() {
        return sendRSTP ? getHelloTime() : getFwdDelay();
    }

    short getFwdDelay() {
        return portTimes.forwardDelay;
    }

    short getHelloTime() {
        return portTimes.helloTime;
    }

    short getMaxAge() {
        return portTimes.maxAge;
    }

    short getTxHoldCount() {
        return bridge.getTxHoldCount();
    }

    /**
     * @return Whether the recent root timer has run out on every other port.
     */
    boolean getReRooted() {
        for (RSTPPort port : bridge.ports) {
            if ((port != this) && (port.rrWhile != 0)) return false;
        }
        return true;
    }

    // ---------------------------------------------------------------------
    //  Procedures
    // ---------------------------------------------------------------------

    boolean betterOrSameInfo(InfoIs newInfoIs) {
        return ((newInfoIs == InfoIs.Received) && (infoIs == InfoIs.Received) &&
                (msgPriorityVector.compareTo(portPriorityVector) <= 0)) ||
               ((newInfoIs == InfoIs.Mine) && (infoIs == InfoIs.Mine) &&
                (designatedPriorityVector.compareTo(portPriorityVector) <= 0));
    }

    void disableForwarding() {
        bridgePort.setForwarding(false);
    }

    void disableLearning() {
        bridgePort.setLearning(false);
    }

    void enableForwarding() {
        bridgePort.setForwarding(true);
    }

    void enableLearning() {
        bridgePort.setLearning(true);
    }

    /**
     * Tell the bridge's listeners of the topology change, and start the topology change timer if
     * it is not running (a change that comes while it runs is still told).
     */
    void newTcWhile() {
        bridge.bridge.fireTopologyChange();
        if (tcWhile != 0) return;
        if (sendRSTP) {
            tcWhile = (short)(getHelloTime() + 1);
            newInfo = true;
        } else {
            tcWhile = (short)(bridge.rootTimes.maxAge + bridge.rootTimes.forwardDelay);
        }
    }

    /**
     * Decode the received BPDU's priority vector and times, and classify them against the port's.
     */
    Info rcvInfo() {
        Role msgRole = rcvdBpdu.getRole();
        if (msgRole == Role.Unknown) return Info.OtherInfo;

        msgPriorityVector = new PriorityVector(rcvdBpdu.getRootID(), rcvdBpdu.getRootPathCost(),
                                               rcvdBpdu.getBridgeID(), rcvdBpdu.getPortID(),
                                               portID);
        msgTimes = rcvdBpdu.getTimes();
        int cmp = msgPriorityVector.compareTo(portPriorityVector);

        if (msgRole == Role.Designated) {
            if ((cmp < 0) ||
                ((cmp > 0) && msgPriorityVector.sameDesignatedPort(portPriorityVector))) {
                return Info.SuperiorDesignatedInfo;
            }
            if (cmp == 0) {
                return msgTimes.equals(portTimes) ? Info.RepeatedDesignatedInfo
                                                  : Info.SuperiorDesignatedInfo;
            }
            return Info.InferiorDesignatedInfo;
        }
        return (cmp >= 0) ? Info.InferiorRootAlternateInfo : Info.OtherInfo;
    }

    void recordAgreement() {
        if (bridge.getRSTPVersion() && (rcvdBpdu.getBpduType() == BPDU.TYPE_RST) &&
            rcvdBpdu.isSet(BPDU.FLAG_AGREEMENT)) {
            agreed = true;
            proposing = false;
        } else {
            agreed = false;
        }
    }

    void recordDispute() {
        if ((rcvdBpdu.getBpduType() == BPDU.TYPE_RST) && rcvdBpdu.isSet(BPDU.FLAG_LEARNING)) {
            disputed = true;
            agreed = false;
        }
    }

    void recordPriority() {
        portPriorityVector = new PriorityVector(msgPriorityVector);
    }

    void recordProposal() {
        if ((rcvdBpdu.getRole() == Role.Designated) && rcvdBpdu.isSet(BPDU.FLAG_PROPOSAL)) {
            proposed = true;
        }
    }

    void recordTimes() {
        portTimes.copy(msgTimes);
        if (portTimes.helloTime < 1) portTimes.helloTime = 1;
    }

    void setTcFlags() {
        if (rcvdBpdu.getBpduType() == BPDU.TYPE_TCN) {
            rcvdTcn = true;
        } else {
            if (rcvdBpdu.isSet(BPDU.FLAG_TC)) rcvdTc = true;
            if (rcvdBpdu.isSet(BPDU.FLAG_TCACK)) rcvdTcAck = true;
        }
    }

    void setTcPropTree() {
        for (RSTPPort port : bridge.ports) {
            if (port != this) port.tcProp = true;
        }
    }

    void txConfig() {
        transmit(BPDU.config(designatedPriorityVector, designatedTimes, tcWhile != 0, tcAck));
    }

    void txRstp() {
        transmit(BPDU.rst(designatedPriorityVector, designatedTimes, role, tcWhile != 0,
                          proposing, learning, forwarding, agree));
    }

    void txTcn() {
        transmit(BPDU.tcn());
    }

    void updtBPDUVersion() {
        if (rcvdBpdu.getBpduType() == BPDU.TYPE_RST) {
            rcvdRSTP = true;
        } else {
            rcvdSTP = true;
        }
    }

    void updtRcvdInfoWhile() {
        rcvdInfoWhile = (portTimes.messageAge + 1 <= portTimes.maxAge) ?
                        (short)(3 * portTimes.helloTime) : 0;
    }

    private void transmit(BPDU bpdu) {
        try {
            bridgePort.send(new EthernetPacket(bridge.bridge.getAddress(), Bridge.STP_ADDRESS,
                                               bpdu.getBytes()));
        } catch (IOException e) {
            Utils.debug(e);
        }
    }
}
