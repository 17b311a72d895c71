/*
 * Moves a port through the alternate, backup and blocking states, taking one transition each time
 * stateStep is called. Each _Enter case sets the shared port and bridge fields, then falls through
 * into its _Steady case. That case either goes straight to AlternatePort_Enter or tests exit
 * conditions, and the new state's actions run on the next call. Any change of state is recorded in
 * bridge.stateChanged.
 */
package com.evrerix.Simulation.Bridge.rstp;

public class AlternateBackupPortStatesSubSM extends PortStateMachine {
    public static enum State {
        None,
        AlternateProposed_Enter,
        AlternateProposed_Steady,
        AlternateAgreed_Enter,
        AlternateAgreed_Steady,
        BlockPort_Enter,
        BlockPort_Steady,
        BackupPort_Enter,
        BackupPort_Steady,
        AlternatePort_Enter,
        AlternatePort_Steady
    }
    
    /**
     * Starts at None, which no case handles, so stateStep leaves it unchanged until other code
     * assigns an entry state.
     */
    protected State state = State.None;
    
    
    public AlternateBackupPortStatesSubSM(RSTPPort port) {
        super(port);
    }


    @Override
    public void stateStep() {
        State prevState = state;
        
        switch (state) {
        case AlternateProposed_Enter:
            port.bridge.setSyncTree();
            // Clearing proposed uses up the proposal, so the proposed && !agree test in
            // AlternatePort_Steady does not fire again for it.
            port.proposed = false;
            
            state = State.AlternateProposed_Steady;
            // Fall-through
            
        case AlternateProposed_Steady:
            state = State.AlternatePort_Enter;
            break;
            
        case AlternateAgreed_Enter:
            port.proposed = false;
            // With agree now true, the proposed && !agree test stops matching; newInfo marks that
            // there is information to send.
            port.agree = port.newInfo = true;
            state = State.AlternatePort_Enter;
            // Fall-through
            
        case AlternateAgreed_Steady:
            state = State.AlternatePort_Enter;
            break;
            
        case BlockPort_Enter:
            port.role = port.selectedRole;
            port.forward = port.learn = false;
            
            state = State.BlockPort_Steady;
            // Fall-through
            
        case BlockPort_Steady:
            // Blocking ends only when the port is selected, no update is pending, and both
            // learning and forwarding have turned off.
            if (port.selected && !port.updtInfo) {
                if (!port.learning && !port.forwarding) {
                    state = State.AlternatePort_Enter;
                }
            }
            
            break;
            
        case BackupPort_Enter:
            // Loads the backup timer with twice the hello time; for example, a hello time of 2
            // gives 4. The int product is narrowed to short.
            port.rbWhile = (short)(2 * port.getHelloTime());
            state = State.BackupPort_Steady;
            // Fall-through
            
        case BackupPort_Steady:
            state = State.AlternatePort_Enter;
            break;
            
        case AlternatePort_Enter:
            port.fdWhile = port.getFwdDelay();
            port.synced = true;
            port.rrWhile = 0;
            port.sync = port.reRoot = false;
            
            state = State.AlternatePort_Steady;
            // Fall-through
            
        case AlternatePort_Steady:
            // Each test may overwrite state, so the last one that holds wins: proposed without
            // agreement beats agreement, which beats backup, which beats re-entering
            // AlternatePort.
            if (port.selected && !port.updtInfo) {
                if (port.fdWhile != port.getFwdDelay() || port.sync ||
                    port.reRoot || !port.synced) {
                    state = State.AlternatePort_Enter;
                }
                
                // With a hello time of 2, a Backup-role port whose rbWhile is 3 re-enters
                // BackupPort_Enter, which reloads the timer to 4.
                if (port.rbWhile != 2 * port.getHelloTime() &&
                    port.role == Role.Backup) {
                    state = State.BackupPort_Enter;
                }
                
                // && binds before ||, so this reads as (all synced and not agreed) or (proposed
                // and agreed).
                if (port.bridge.getAllSynced() && !port.agree ||
                    port.proposed && port.agree) {
                    state = State.AlternateAgreed_Enter;
                }
                
                if (port.proposed && !port.agree) {
                    state = State.AlternateProposed_Enter;
                }
            }
            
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
