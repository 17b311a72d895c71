/*
 * Steps a per-port topology change machine. It stays inactive until the port learns, then detects,
 * receives, propagates and acknowledges topology changes while the port is Root or Designated. It
 * works through port flags such as rcvdTc, rcvdTcn, rcvdTcAck, tcProp, fdbFlush, tcAck and
 * newInfo, the tcWhile timer, and the tree-wide setTcPropTree call. Each event state runs its
 * action once and returns through Active_Enter. begin forces Inactive_Enter, and any change of
 * state sets bridge.stateChanged.
 */
package com.evrerix.Simulation.Bridge.rstp;

/**
 * Implements the Topology Change state machine.
 *
 */
public class TopologyChangeSM extends PortStateMachine {
    public enum State {
        None,
        Inactive_Enter, Inactive_Steady,
        Learning_Enter, Learning_Steady,
        Detected_Enter, Detected_Steady,
        NotifiedTCN_Enter, NotifiedTCN_Steady,
        NotifiedTC_Enter, NotifiedTC_Steady,
        Propagating_Enter, Propagating_Steady,
        Acknowledged_Enter, Acknowledged_Steady,
        Active_Enter, Active_Steady,
    }

    private State state;

    public TopologyChangeSM(RSTPPort port) {
        super(port);

        state = State.None;
    }

    @Override
    public void stateStep() {
        State prevState = state;

        switch (state) {
            case Inactive_Enter:
                // Setting fdbFlush holds the machine in Inactive until fdbFlush is cleared again,
                // because Inactive_Steady needs !fdbFlush.
                port.fdbFlush = true;
                port.tcWhile = 0;
                port.tcAck = false;

                state = State.Inactive_Steady;
                // No break, fall through

            case Inactive_Steady:
                if (port.learn && !port.fdbFlush) {
                    state = State.Learning_Enter;
                }
                break;

            case Learning_Enter:
                port.tcProp = false;
                port.rcvdTcAck = false;
                port.rcvdTcn = false;
                port.rcvdTc = false;

                state = State.Learning_Steady;
                // No break, fall through

            case Learning_Steady:
                // Later checks win. Any pending rcvdTc, rcvdTcn, rcvdTcAck or tcProp sends the
                // machine back to Learning_Enter to clear them, even when the port would otherwise
                // go to Detected or Inactive.
                if (((port.role == Role.Root) || (port.role == Role.Designated)) &&
                    port.forward && !port.operEdge) {

                    state = State.Detected_Enter;
                }

                if (((port.role != Role.Root) && (port.role != Role.Designated)) &&
                    !port.learn && !port.learning && !port.rcvdTc && !port.rcvdTcn &&
                    !port.rcvdTcAck && !port.tcProp) {

                    state = State.Inactive_Enter;
                }

                if (port.rcvdTc || port.rcvdTcn || port.rcvdTcAck || port.tcProp) {
                    state = State.Learning_Enter;
                }
                break;

            case Detected_Enter:
                port.newTcWhile();
                port.setTcPropTree();

                // newInfo lets the transmit machine send on its next Idle pass. Detected is left
                // straight for Active, so Learning_Steady does not detect the same change again.
                port.newInfo = true;

                state = State.Detected_Steady;
                // No break, fall through

            case Detected_Steady:
                state = State.Active_Enter;
                break;

            case NotifiedTCN_Enter:
                // A TCN restarts tcWhile and then also passes through NotifiedTC_Enter, so it gets
                // the same flag clearing and propagation as a received TC.
                port.newTcWhile();

                state = State.NotifiedTCN_Steady;
                // No break, fall through

            case NotifiedTCN_Steady:
                state = State.NotifiedTC_Enter;
                break;

            case NotifiedTC_Enter:
                port.rcvdTc = false;
                port.rcvdTcn = false;

                // tcAck is set only for a Designated port. The transmit machine clears it after
                // sending a config or RSTP BPDU.
                if (port.role == Role.Designated) {
                    port.tcAck = true;
                }

                port.setTcPropTree();

                state = State.NotifiedTC_Steady;
                // No break, fall through

            case NotifiedTC_Steady:
                state = State.Active_Enter;
                break;

            case Propagating_Enter:
                port.newTcWhile();
                port.fdbFlush = true;
                port.tcProp = false;

                state = State.Propagating_Steady;
                // No break, fall through

            case Propagating_Steady:
                state = State.Active_Enter;
                break;

            case Acknowledged_Enter:
                port.tcWhile = 0;
                port.rcvdTcAck = false;

                state = State.Acknowledged_Steady;
                // No break, fall through

            case Acknowledged_Steady:
                state = State.Active_Enter;
                break;

            case Active_Enter:
                state = State.Active_Steady;
                // No break, fall through

            case Active_Steady:
                // Order sets the priority: rcvdTcAck beats tcProp, which beats rcvdTc, then
                // rcvdTcn, then a role change or operEdge. For example, a port with both rcvdTc
                // and rcvdTcAck goes to Acknowledged_Enter first. It handles rcvdTc on a later
                // pass, because Acknowledged clears only rcvdTcAck.
                if (((port.role != Role.Root) && (port.role != Role.Designated)) ||
                     port.operEdge) {

                    state = State.Learning_Enter;
                }

                if (port.rcvdTcn) {
                    state = State.NotifiedTCN_Enter;
                }

                if (port.rcvdTc) {
                    state = State.NotifiedTC_Enter;
                }

                // On an edge port, tcProp is ignored here. The operEdge check above has already
                // chosen Learning_Enter, which clears tcProp, unless rcvdTcAck overrides it.
                if (port.tcProp && !port.operEdge) {
                    state = State.Propagating_Enter;
                }

                if (port.rcvdTcAck) {
                    state = State.Acknowledged_Enter;
                }
                break;

            default:
                // Do nothing
                break;
        }

        // begin replaces any transition chosen above, and Inactive_Enter's flush and reset run on
        // the next step.
        if (port.bridge.begin) {
            state = State.Inactive_Enter;
        }

        if (prevState != state) {
            port.bridge.stateChanged = true;
        }
    }

    public State getCurrentState() {
        return state;
    }
}
