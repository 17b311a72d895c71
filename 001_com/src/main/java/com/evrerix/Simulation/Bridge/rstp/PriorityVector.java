package com.evrerix.Simulation.Bridge.rstp;

import com.evrerix.util.Conversion;

/**
 * A spanning tree priority vector: root bridge ID, root path cost, designated bridge ID,
 * designated port ID and the ID of the port it is held for. Lower bytes are better.
 */
public class PriorityVector extends RSTPVector {
    protected BridgeID rootBridgeID;
    protected int rootPathCost;
    protected BridgeID designatedBridgeID;
    protected PortID designatedPortID;
    protected PortID bridgePortID;

    public PriorityVector(BridgeID rootBridgeID, int rootPathCost, BridgeID designatedBridgeID,
                          PortID designatedPortID, PortID bridgePortID) {
        this.rootBridgeID = rootBridgeID;
        this.rootPathCost = rootPathCost;
        this.designatedBridgeID = designatedBridgeID;
        this.designatedPortID = designatedPortID;
        this.bridgePortID = bridgePortID;
    }

    /**
     * Copy a vector.
     */
    public PriorityVector(PriorityVector v) {
        this(v.rootBridgeID, v.rootPathCost, v.designatedBridgeID, v.designatedPortID,
             v.bridgePortID);
    }

    /**
     * @return Whether both vectors name the same designated bridge address and designated port
     *     number, that is, come from the same designated port whatever its priorities.
     */
    boolean sameDesignatedPort(PriorityVector v) {
        return java.util.Arrays.equals(designatedBridgeID.getMAC(), v.designatedBridgeID.getMAC()) &&
               (designatedPortID.getPortNumber() == v.designatedPortID.getPortNumber());
    }

    @Override
    public byte[] getBytes() {
        byte[] data = new byte[24];
        System.arraycopy(rootBridgeID.getBytes(), 0, data, 0, 8);
        Conversion.intToBytes(data, 8, rootPathCost);
        System.arraycopy(designatedBridgeID.getBytes(), 0, data, 12, 8);
        System.arraycopy(designatedPortID.getBytes(), 0, data, 20, 2);
        System.arraycopy(bridgePortID.getBytes(), 0, data, 22, 2);
        return data;
    }
}
