package com.evrerix.Simulation.Bridge.rstp;

import com.evrerix.util.Conversion;

/**
 * A Bridge Protocol Data Unit as carried in an Ethernet frame's payload: the LLC header
 * (0x42 0x42 0x03) followed by a configuration (type 0), RST (type 2) or topology change
 * notification (type 0x80) BPDU. Times are carried in 1/256 s units.
 */
public class BPDU {
    public static final int TYPE_CONFIG = 0x00;
    public static final int TYPE_RST = 0x02;
    public static final int TYPE_TCN = 0x80;

    static final int FLAG_TC = 0x01;
    static final int FLAG_PROPOSAL = 0x02;
    static final int FLAG_LEARNING = 0x10;
    static final int FLAG_FORWARDING = 0x20;
    static final int FLAG_AGREEMENT = 0x40;
    static final int FLAG_TCACK = 0x80;

    private static final byte[] LLC = { 0x42, 0x42, 0x03 };

    private int type;
    private int flags;
    private BridgeID rootID;
    private int rootPathCost;
    private BridgeID bridgeID;
    private PortID portID;
    private Times times;

    private BPDU(int type) {
        this.type = type;
    }

    /**
     * Decode a BPDU from a frame payload.
     *
     * @return The BPDU, or null if the bytes are not one.
     */
    public static BPDU parseBPDU(byte[] data) {
        if ((data.length < LLC.length + 4) || (data[0] != LLC[0]) || (data[1] != LLC[1]) ||
            (data[2] != LLC[2]) || (Conversion.bytesToShort(data, 3) != 0)) {
            return null;
        }

        BPDU bpdu = new BPDU(data[6] & 0xff);
        if (bpdu.type == TYPE_TCN) return bpdu;
        if ((bpdu.type != TYPE_CONFIG) && (bpdu.type != TYPE_RST)) return null;
        if (data.length < LLC.length + 35) return null;

        int o = LLC.length + 4;
        bpdu.flags = data[o] & 0xff;
        bpdu.rootID = new BridgeID(data, o + 1);
        bpdu.rootPathCost = Conversion.bytesToInt(data, o + 9);
        bpdu.bridgeID = new BridgeID(data, o + 13);
        bpdu.portID = new PortID(data, o + 21);
        bpdu.times = new Times(Conversion.bytesToShort(data, o + 23) / 256,
                               Conversion.bytesToShort(data, o + 25) / 256,
                               Conversion.bytesToShort(data, o + 29) / 256,
                               Conversion.bytesToShort(data, o + 27) / 256);
        return bpdu;
    }

    /**
     * A configuration BPDU carrying a priority vector and times, with the TC and TC
     * acknowledgement flags.
     */
    static BPDU config(PriorityVector v, Times t, boolean tc, boolean tcAck) {
        BPDU bpdu = new BPDU(TYPE_CONFIG);
        bpdu.rootID = v.rootBridgeID;
        bpdu.rootPathCost = v.rootPathCost;
        bpdu.bridgeID = v.designatedBridgeID;
        bpdu.portID = v.designatedPortID;
        bpdu.times = t;
        bpdu.flags = (tc ? FLAG_TC : 0) | (tcAck ? FLAG_TCACK : 0);
        return bpdu;
    }

    /**
     * An RST BPDU carrying a priority vector, times, the sending port's role and its flags.
     */
    static BPDU rst(PriorityVector v, Times t, Role role, boolean tc, boolean proposal,
                    boolean learning, boolean forwarding, boolean agreement) {
        BPDU bpdu = config(v, t, tc, false);
        bpdu.type = TYPE_RST;
        int roleBits;
        switch (role) {
            case Alternate: case Backup: roleBits = 1; break;
            case Root: roleBits = 2; break;
            case Designated: roleBits = 3; break;
            default: roleBits = 0; break;
        }
        bpdu.flags |= (roleBits << 2) | (proposal ? FLAG_PROPOSAL : 0) |
                      (learning ? FLAG_LEARNING : 0) | (forwarding ? FLAG_FORWARDING : 0) |
                      (agreement ? FLAG_AGREEMENT : 0);
        return bpdu;
    }

    /**
     * A topology change notification BPDU.
     */
    static BPDU tcn() {
        return new BPDU(TYPE_TCN);
    }

    /**
     * @return The BPDU in frame payload form, LLC header included.
     */
    public byte[] getBytes() {
        int o = LLC.length;
        byte[] data = new byte[o + ((type == TYPE_TCN) ? 4 : (type == TYPE_RST) ? 36 : 35)];
        System.arraycopy(LLC, 0, data, 0, o);
        data[o + 2] = (byte)((type == TYPE_RST) ? 2 : 0);
        data[o + 3] = (byte)type;
        if (type == TYPE_TCN) return data;

        o += 4;
        data[o] = (byte)flags;
        System.arraycopy(rootID.getBytes(), 0, data, o + 1, 8);
        Conversion.intToBytes(data, o + 9, rootPathCost);
        System.arraycopy(bridgeID.getBytes(), 0, data, o + 13, 8);
        System.arraycopy(portID.getBytes(), 0, data, o + 21, 2);
        Conversion.shortToBytes(data, o + 23, (short)(times.messageAge * 256));
        Conversion.shortToBytes(data, o + 25, (short)(times.maxAge * 256));
        Conversion.shortToBytes(data, o + 27, (short)(times.helloTime * 256));
        Conversion.shortToBytes(data, o + 29, (short)(times.forwardDelay * 256));
        return data;
    }

    public int getBpduType() {
        return type;
    }

    boolean isSet(int flag) {
        return (flags & flag) != 0;
    }

    /**
     * @return The role of the sending port; a configuration BPDU comes from a designated port.
     */
    Role getRole() {
        if (type == TYPE_CONFIG) return Role.Designated;
        if (type == TYPE_TCN) return Role.Unknown;
        switch ((flags >> 2) & 3) {
            case 1: return Role.Alternate;
            case 2: return Role.Root;
            case 3: return Role.Designated;
            default: return Role.Unknown;
        }
    }

    BridgeID getRootID() {
        return rootID;
    }

    int getRootPathCost() {
        return rootPathCost;
    }

    /**
     * @return The ID of the bridge that sent this BPDU.
     */
    public BridgeID getBridgeID() {
        return bridgeID;
    }

    /**
     * @return The ID of the port that sent this BPDU.
     */
    public PortID getPortID() {
        return portID;
    }

    Times getTimes() {
        return times;
    }
}
