/*
 * Steps a per-port machine that moves the port between discarding, learning and forwarding, driven
 * by the port's learn and forward flags. Entry states call the port's enable and disable methods
 * and copy the result into its learning and forwarding fields. Steady states only watch the two
 * flags. begin forces Discarding_Enter, and any change of state sets bridge.stateChanged.
 */
package com.evrerix.Simulation.Bridge.rstp;

/**
 * Implements the Port State Transition state machine.
 *
 */
public class PortStateTransitionSM extends PortStateMachine {
    /** The machine's states. */
    public enum State {
        None,
        Discarding_Enter, Discarding_Steady,
        Learning_Enter, Learning_Steady,
        Forwarding_Enter, Forwarding_Steady,
    }

    private State state;

    public PortStateTransitionSM(RSTPPort port) {
        super(port);

        state = State.None;
    }

    @Override
    public void stateStep() {
        State prevState = state;

        switch (state) {
            case Discarding_Enter:
                // Learning is disabled before forwarding, and both copied fields are cleared, so
                // after this entry the learning and forwarding fields are both false.
                port.disableLearning();
                port.learning = false;
                port.disableForwarding();
                port.forwarding = false;

                state = State.Discarding_Steady;
                // No break, fall through

            case Discarding_Steady:
                if (port.learn) {
                    state = State.Learning_Enter;
                }
                break;

            case Learning_Enter:
                port.enableLearning();
                port.learning = true;

                state = State.Learning_Steady;
                // No break, fall through

            case Learning_Steady:
                // The later check wins. If forward is true and learn is false in the same step,
                // the port goes to Discarding_Enter, not Forwarding_Enter.
                if (port.forward) {
                    state = State.Forwarding_Enter;
                }

                if (!port.learn) {
                    state = State.Discarding_Enter;
                }
                break;

            case Forwarding_Enter:
                port.enableForwarding();
                port.forwarding = true;

                state = State.Forwarding_Steady;
                // No break, fall through

            case Forwarding_Steady:
                // Only forward is watched here, so clearing learn on its own does not move the
                // port out of Forwarding_Steady.
                if (!port.forward) {
                    state = State.Discarding_Enter;
                }
                break;

            default:
                // Do nothing
                break;
        }

        // begin replaces any transition chosen above, and the disable actions run on the next
        // step.
        if (port.bridge.begin) {
            state = State.Discarding_Enter;
        }

        if (prevState != state) {
            port.bridge.stateChanged = true;
        }
    }

    public State getCurrentState() {
        return state;
    }
}
