/*
 * Handles a port whose role is disabled. The port starts in InitPort, which resets the role, flags
 * and timers, then passes through DisablePort until learning and forwarding stop. It then rests in
 * DisabledPort, where values that drift are restored.
 */
package com.evrerix.Simulation.Bridge.rstp;

public class DisabledPortStatesSubSM extends PortStateMachine {
    public static enum State {
        None,
        InitPort_Enter,
        InitPort_Steady,
        DisablePort_Enter,
        DisablePort_Steady,
        DisabledPort_Enter,
        DisabledPort_Steady
    }
    
    protected State state = State.None;
    
    
    public DisabledPortStatesSubSM(RSTPPort port) {
        super(port);
    }


    @Override
    public void stateStep() {
        State prevState = state;
        
        switch (state) {
        case InitPort_Enter:
            // Initial values: reRoot and sync are set, rrWhile is loaded with the forward delay
            // and fdWhile with the max age.
            port.role = Role.Disabled;
            port.synced = port.forward = port.learn = false;
            port.reRoot =  port.sync = true;
            port.rrWhile = port.getFwdDelay();
            port.fdWhile = port.getMaxAge();
            port.rbWhile = 0;
            
            state = State.InitPort_Steady;
            // Fall-through
            
        case InitPort_Steady:
            state = State.DisablePort_Enter;
            break;
            
        case DisablePort_Enter:
            // Takes on the selected role and stops learning and forwarding, then waits for both to
            // stop before moving to DisabledPort.
            port.role = port.selectedRole;
            port.forward = port.learn = false;
            
            state = State.DisablePort_Steady;
            // Fall-through
            
        case DisablePort_Steady:
            if (port.selected && !port.updtInfo) {
                if (!port.learning && !port.forwarding) {
                    state = State.DisabledPort_Enter;
                }
            }
            
            break;
            
        case DisabledPort_Enter:
            // Sets the values that DisabledPort_Steady checks against: fdWhile at max age, synced
            // true, and sync and reRoot false.
            port.fdWhile = port.getMaxAge();
            port.synced = true;
            port.rrWhile = 0;
            port.sync = port.reRoot = false;
            
            state = State.DisabledPort_Steady;
            // Fall-through
            
        case DisabledPort_Steady:
            // If any of these values has changed, for example a timer lowered fdWhile below max
            // age, DisabledPort_Enter runs again to restore it.
            if (port.selected && !port.updtInfo) {
                if (port.fdWhile != port.getMaxAge() ||
                    port.sync || 
                    port.reRoot ||
                    !port.synced) {
                    state = State.DisabledPort_Enter;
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
