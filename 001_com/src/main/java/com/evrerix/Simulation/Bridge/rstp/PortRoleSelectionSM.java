/*
 * Steps the bridge-wide role selection machine. On begin it sets the disabled role across the
 * tree, and after that it recomputes roles for all ports whenever any port asks for it. It reads
 * each port's reselect flag and calls the bridge-level tree methods in a fixed order. Any change
 * of state sets bridge.stateChanged.
 */
package com.evrerix.Simulation.Bridge.rstp;

/**
 * Implements the Port Role Selection state machine.
 *
 */
public class PortRoleSelectionSM extends BridgeStateMachine {
    public enum State {
        None,
        InitBridge_Enter, InitBridge_Steady,
        RoleSelection_Enter, RoleSelection_Steady
    }

    private State state;

    public PortRoleSelectionSM(RSTPBridge bridge) {
        super(bridge);

        state = State.None;
    }

    @Override
    public void stateStep() {
        State prevState = state;

        switch (state) {
            case InitBridge_Enter:
                bridge.updtRoleDisabledTree();
                state = State.InitBridge_Steady;
                // No break, fall through

            case InitBridge_Steady:
                state = State.RoleSelection_Enter;
                break;

            case RoleSelection_Enter:
                // The three tree calls run in this order on every entry. The steady check below
                // loops back here while any port still has reselect set.
                bridge.clearReselectTree();
                bridge.updtRolesTree();
                bridge.setSelectedTree();
                state = State.RoleSelection_Steady;
                // No break, fall through

            case RoleSelection_Steady:
                boolean reselect = false;
                // The scan stops at the first port with reselect set. An empty ports array leaves
                // reselect false, so the machine stays in RoleSelection_Steady.
                for (int i = 0; i < bridge.ports.length; i++) {
                    if (bridge.ports[i].reselect) {
                        reselect = true;
                        break;
                    }
                }
                if (reselect) {
                    state = State.RoleSelection_Enter;
                }
                break;

            default:
                // Do nothing
                break;
        }

        // begin overrides whatever the switch chose, so the actions of InitBridge_Enter run on the
        // next step rather than in this one.
        if (bridge.begin) {
            state = State.InitBridge_Enter;
        }

        if (prevState != state) {
            bridge.stateChanged = true;
        }
    }

    public State getCurrentState() {
        return state;
    }
}
