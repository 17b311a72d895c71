package com.evrerix.Simulation.Bridge.rstp;

/**
 * Implements the Port Role Transitions state machine.
 *
 */
public class PortRoleTransitionSM extends PortStateMachine {
    /** The machine's states. */
    public enum State {
        None,
        AlternateBackup_Enter, AlternateBackup_Steady,
        Designated_Enter, Designated_Steady,
        Disabled_Enter, Disabled_Steady,
        Root_Enter, Root_Steady,
        ;
    }

    private State state;

    /**
     * There is one sub-machine per role, and only the one matching the current state is stepped.
     */
    private AlternateBackupPortStatesSubSM alternateBackupSM;
    private DesignatedPortStatesSubSM designatedSM;
    private DisabledPortStatesSubSM disabledSM;
    private RootPortStatesSubSM rootSM;

    public PortRoleTransitionSM(RSTPPort port) {
        super(port);

        state = State.None;

        alternateBackupSM = new AlternateBackupPortStatesSubSM(port);
        designatedSM = new DesignatedPortStatesSubSM(port);
        disabledSM = new DisabledPortStatesSubSM(port);
        rootSM = new RootPortStatesSubSM(port);
    }

    @Override
    public void stateStep() {
        State prevState = state;

        // The Enter states only switch over; the role's work happens in its sub-machine, which is
        // stepped in the same call.
        switch (state) {
            case AlternateBackup_Enter:
                state = State.AlternateBackup_Steady;
                // No break, fall through

            case AlternateBackup_Steady:
                alternateBackupSM.stateStep();
                break;

            case Designated_Enter:
                state = State.Designated_Steady;
                // No break, fall through

            case Designated_Steady:
                designatedSM.stateStep();
                break;

            case Disabled_Enter:
                state = State.Disabled_Steady;
                // No break, fall through

            case Disabled_Steady:
                disabledSM.stateStep();
                break;

            case Root_Enter:
                state = State.Root_Steady;
                // No break, fall through

            case Root_Steady:
                rootSM.stateStep();
                break;

            default:
                // Do nothing
                break;
        }

        // Switch to the sub-machine for a newly selected role
        if (port.bridge.begin) {
            // On begin the port always starts in the Disabled sub-machine's init state.
            state = State.Disabled_Enter;
            disabledSM.state = DisabledPortStatesSubSM.State.InitPort_Enter;
            port.bridge.stateChanged = true;
        }

        else if (port.selected && !port.updtInfo) {
            // Runs after the sub-machine step, and only while selected is set and updtInfo is
            // clear. The branches are tried in order and at most one applies.
            if (((port.selectedRole == Role.Alternate) ||
                 (port.selectedRole == Role.Backup)) &&
                (port.role != port.selectedRole)) {

                state = State.AlternateBackup_Enter;
                // The sub-machine's state is set directly so its entry actions run on its next
                // step.
                alternateBackupSM.state = AlternateBackupPortStatesSubSM.State.BlockPort_Enter;
                port.bridge.stateChanged = true;
            }

            else if ((port.selectedRole == Role.Designated) &&
                     (port.role != port.selectedRole)) {

                state = State.Designated_Enter;
                designatedSM.state = DesignatedPortStatesSubSM.State.DesignatedPort_Enter;
                port.bridge.stateChanged = true;
            }

            else if ((port.selectedRole == Role.Disabled) &&
                     (port.role != port.selectedRole)) {

                state = State.Disabled_Enter;
                disabledSM.state = DisabledPortStatesSubSM.State.DisablePort_Enter;
                port.bridge.stateChanged = true;
            }

            else if ((port.selectedRole == Role.Root) &&
                     (port.role != port.selectedRole)) {

                // RootPort_Enter sets role to Root, so the role != selectedRole test stops this
                // branch from repeating.
                state = State.Root_Enter;
                rootSM.state = RootPortStatesSubSM.State.RootPort_Enter;
                port.bridge.stateChanged = true;
            }
        }

        if (prevState != state) {
            port.bridge.stateChanged = true;
        }
    }
}
