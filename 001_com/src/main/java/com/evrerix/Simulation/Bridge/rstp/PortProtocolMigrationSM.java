/*
 * Chooses whether the port sends RSTP or STP by watching which kind of message it receives.
 * CheckingRstp sends according to the bridge version and waits for the migrate timer. Sensing
 * watches received traffic. SelectingStp falls back to STP for one migrate period. bridge.begin
 * and mcheck restart the check.
 */
package com.evrerix.Simulation.Bridge.rstp;

public class PortProtocolMigrationSM extends PortStateMachine {
    public static enum State {
        None,
        CheckingRstp_Enter,
        CheckingRstp_Steady,
        SelectingStp_Enter,
        SelectingStp_Steady,
        Sensing_Enter,
        Sensing_Steady
    }
    
    
    private State state = State.None;
    
    
    public PortProtocolMigrationSM(RSTPPort port) {
        super(port);
    }


    @Override
    public void stateStep() {
        State prevState = state;
        
        switch (state) {
        case CheckingRstp_Enter:
            port.mcheck = false;
            // The bridge version sets sendRSTP, and the migrate timer is loaded;
            // CheckingRstp_Steady compares the timer against this value.
            port.sendRSTP = port.bridge.getRSTPVersion();
            port.mdelayWhile = port.bridge.getMigrateTime();
            state = State.CheckingRstp_Steady;
            // Fall-through
            
        case CheckingRstp_Steady:
            // Sensing starts when the timer has begun counting and the port is disabled, or when
            // the timer has run out.
            if (port.mdelayWhile != port.bridge.getMigrateTime() &&
                !port.portEnabled) {
                state = State.Sensing_Enter;
            }
            
            if (port.mdelayWhile == 0) {
                state = State.Sensing_Enter;
            }
            break;
            
        case SelectingStp_Enter:
            port.sendRSTP = false;
            port.mdelayWhile = port.bridge.getMigrateTime();
            state = State.SelectingStp_Steady;
            // Fall-through
            
        case SelectingStp_Steady:
            // STP stays selected until the timer runs out, the port is disabled, or an mcheck is
            // requested.
            if (port.mdelayWhile == 0 ||
                !port.portEnabled ||
                port.mcheck) {
                // Go on to Sensing below
                
            } else {
                break;
            }
            
            state = State.Sensing_Enter;
            break;
            
        case Sensing_Enter:
            port.rcvdRSTP = port.rcvdSTP = false;
            state = State.Sensing_Steady;
            // Fall-through
            
        case Sensing_Steady:
            // Both tests can hold at once. The second one assigns state last, so a disabled port
            // or an mcheck overrides the switch to STP.
            if (port.sendRSTP && port.rcvdSTP) {
                state = State.SelectingStp_Enter;
            }
            
            if (!port.portEnabled ||
                port.mcheck ||
                (port.bridge.getRSTPVersion() &&
                 !port.sendRSTP &&
                 port.rcvdRSTP)) {
                state = State.CheckingRstp_Enter;
            } else {
                break;
            }
            
            break;
        }
        
        // begin overrides every other transition and restarts at CheckingRstp_Enter, whose actions
        // run on the next call.
        if (port.bridge.begin) {
            state = State.CheckingRstp_Enter;
        }
        
        if (prevState != state) {
            port.bridge.stateChanged = true;
        }
    }


    public State getCurrentState() {
        return state;
    }
}
