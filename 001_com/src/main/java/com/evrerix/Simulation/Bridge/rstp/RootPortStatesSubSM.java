/*
 * Steps the root-port sub-machine, which PortRoleTransitionSM drives while the port holds the Root
 * role. Each action state does its work and returns to RootPort_Enter. RootPort_Enter re-asserts
 * the Root role and reloads rrWhile. RootPort_Steady then picks the next action from the port's
 * proposal, agreement, reroot and forward-delay fields and from bridge-wide helpers. This machine
 * has no begin check of its own; its owner resets the state field instead.
 */
package com.evrerix.Simulation.Bridge.rstp;

/**
 * Implements the Root Port state machine.
 *
 */
public class RootPortStatesSubSM extends PortStateMachine {
    public enum State {
        None,
        RootProposed_Enter, RootProposed_Steady,
        RootAgreed_Enter, RootAgreed_Steady,
        Reroot_Enter, Reroot_Steady,
        RootForward_Enter, RootForward_Steady,
        RootLearn_Enter, RootLearn_Steady,
        Rerooted_Enter, Rerooted_Steady,
        RootPort_Enter, RootPort_Steady
    }

    /**
     * The field is protected so the role-transition machine in the same package can set it to
     * RootPort_Enter when the port becomes Root.
     */
    protected State state;

    public RootPortStatesSubSM(RSTPPort port) {
        super(port);

        state = State.None;
    }

    @Override
    public void stateStep() {
        State prevState = state;

        switch (state) {
            case RootProposed_Enter:
                port.bridge.setSyncTree();
                // Clearing proposed stops RootPort_Steady from choosing RootProposed_Enter again
                // on the next pass.
                port.proposed = false;

                state = State.RootProposed_Steady;
                // No break, fall through

            case RootProposed_Steady:
                state = State.RootPort_Enter;
                break;

            case RootAgreed_Enter:
                port.sync = false;
                port.proposed = false;
                // Setting agree keeps the allSynced branch from firing again, and newInfo lets the
                // transmit machine send on its next Idle pass.
                port.newInfo = true;
                port.agree = true;

                state = State.RootAgreed_Steady;
                // No break, fall through

            case RootAgreed_Steady:
                state = State.RootPort_Enter;
                break;

            case Reroot_Enter:
                port.bridge.setReRootTree();

                state = State.Reroot_Steady;
                // No break, fall through

            case Reroot_Steady:
                state = State.RootPort_Enter;
                break;

            case RootForward_Enter:
                // fdWhile stays 0, but the RootForward branch below also needs forward to be
                // false, so it does not repeat.
                port.fdWhile = 0;
                port.forward = true;

                state = State.RootForward_Steady;
                // No break, fall through

            case RootForward_Steady:
                state = State.RootPort_Enter;
                break;

            case RootLearn_Enter:
                // With fdWhile loaded, RootForward_Enter waits for fdWhile to reach 0, unless the
                // rerooted shortcut below applies.
                port.fdWhile = port.getForwardDelay();
                port.learn = true;

                state = State.RootLearn_Steady;
                // No break, fall through

            case RootLearn_Steady:
                state = State.RootPort_Enter;
                break;

            case Rerooted_Enter:
                port.reRoot = false;

                state = State.Rerooted_Steady;
                // No break, fall through

            case Rerooted_Steady:
                state = State.RootPort_Enter;
                break;

            case RootPort_Enter:
                port.role = Role.Root;
                port.rrWhile = port.getFwdDelay();

                state = State.RootPort_Steady;
                // No break, fall through

            case RootPort_Steady:
                // Later checks override earlier ones. For example, with proposed true and agree
                // false, RootProposed_Enter wins even when rrWhile also differs from the forward
                // delay. The chosen entry state runs on the next step and then returns to
                // RootPort_Enter.
                if (port.selected && !port.updtInfo) {
                    if (port.rrWhile != port.getFwdDelay()) {
                        state = State.RootPort_Enter;
                    }

                    if (port.reRoot && port.forward) {
                        state = State.Rerooted_Enter;
                    }

                    // Learning and forwarding can advance once fdWhile is 0. They can also advance
                    // earlier when getReRooted() is true, rbWhile is 0 and getRSTPVersion() is
                    // true.
                    if ((port.fdWhile == 0 ||
                         (port.getReRooted() && port.rbWhile == 0 && port.bridge.getRSTPVersion())) &&
                        !port.learn) {

                        state = State.RootLearn_Enter;
                    }

                    if ((port.fdWhile == 0 ||
                         (port.getReRooted() && port.rbWhile == 0 && port.bridge.getRSTPVersion())) &&
                        port.learn && !port.forward) {

                        state = State.RootForward_Enter;
                    }

                    if (!port.forward && !port.reRoot) {
                        state = State.Reroot_Enter;
                    }

                    if ((port.bridge.getAllSynced() && !port.agree) ||
                        (port.proposed && port.agree)) {

                        state = State.RootAgreed_Enter;
                    }

                    if (port.proposed && !port.agree) {
                        state = State.RootProposed_Enter;
                    }
                }

            default:
                // Do nothing
                break;
        }

        if (prevState != state) {
            port.bridge.stateChanged = true;
        }
    }

    public State getCurrentState() {
        return state;
    }
}
