/*
 * Steps a per-port receive machine that switches between discarding and receiving BPDUs, with each
 * call running at most one entry action and then checking for a transition. All the receive flags
 * and the edge delay timer live on the shared port object. After the switch, either the bridge's
 * begin flag or a disabled port with pending input can force the discard path. Any change of state
 * sets bridge.stateChanged.
 */
package com.evrerix.Simulation.Bridge.rstp;

/**
 * Implements the Port Receive state machine.
 *
 */
public class PortReceiveSM extends PortStateMachine {
    public enum State {
        None,
        Discard_Enter, Discard_Steady,
        Receive_Enter, Receive_Steady
    }

    /**
     * The machine starts at None, where the switch does nothing, so it stays idle until
     * bridge.begin forces Discard_Enter.
     */
    private State state;

    public PortReceiveSM(RSTPPort port) {
        super(port);

        state = State.None;
    }

    @Override
    public void stateStep() {
        State prevState = state;

        switch (state) {
            case Discard_Enter:
                port.rcvdMsg = false;
                port.rcvdSTP = false;
                port.rcvdRSTP = false;
                port.rcvdBPDU = false;
                port.edgeDelayWhile = port.bridge.getMigrateTime();

                state = State.Discard_Steady;
                // No break, fall through

            case Discard_Steady:
                if (port.rcvdBPDU && port.portEnabled) {
                    state = State.Receive_Enter;
                }
                break;

            case Receive_Enter:
                port.updtBPDUVersion();

                port.rcvdBPDU = false;
                port.operEdge = false;
                port.rcvdMsg = true;
                port.edgeDelayWhile = port.bridge.getMigrateTime();

                state = State.Receive_Steady;
                // No break, fall through

            case Receive_Steady:
                // This only re-enters Receive_Enter once rcvdMsg is false again, so a new BPDU is
                // taken only after the previous message has been handled.
                if (port.rcvdBPDU && port.portEnabled && !port.rcvdMsg) {
                    state = State.Receive_Enter;
                }
                break;

            default:
                // Do nothing
                break;
        }

        // Discard_Enter clears rcvdBPDU and resets edgeDelayWhile to the migrate time, so on the
        // next step this test is false. A disabled port therefore does not re-enter Discard_Enter
        // every step, unless a new BPDU arrives or the timer moves away from the migrate time.
        if (port.bridge.begin ||
            ((port.rcvdBPDU || (port.edgeDelayWhile != port.bridge.getMigrateTime())) &&
             !port.portEnabled)) {
            state = State.Discard_Enter;
        }

        if (prevState != state) {
            port.bridge.stateChanged = true;
        }
    }

    public State getCurrentState() {
        return state;
    }
}
