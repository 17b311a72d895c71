/*
 * Keeps port.operEdge in step with the port's edge status, moving between an Edge and a NotEdge
 * state. bridge.begin forces the start state from the admin edge setting.
 */
package com.evrerix.Simulation.Bridge.rstp;

public class BridgeDetectionSM extends PortStateMachine {
    public static enum State {
        None,
        Edge_Enter,
        Edge_Steady,
        NotEdge_Enter,
        NotEdge_Steady,
    }
    
    
    private State state = State.None;
    
    
    public BridgeDetectionSM(RSTPPort port) {
        super(port);
    }


    @Override
    public void stateStep() {
        State prevState = state;
        
        switch (state) {
        case Edge_Enter:
            port.operEdge = true;
            state = State.Edge_Steady;
            // Fall through
            
        case Edge_Steady:
            // Edge_Enter has just set operEdge, so the second test fires only when other code
            // clears it.
            if ((!port.portEnabled && !port.getAdminEdge()) || !port.operEdge) {
                state = State.NotEdge_Enter;
            }
            break;
            
        case NotEdge_Enter:
            port.operEdge = false;
            state = State.NotEdge_Steady;
            // Fall through
            
        case NotEdge_Steady:
            // A port becomes an edge when it is disabled with admin edge on. It also becomes one
            // when edgeDelayWhile has run out while auto edge is on, RSTP is being sent and the
            // port is proposing.
            if ((!port.portEnabled && port.getAdminEdge()) ||
                (port.edgeDelayWhile == 0 &&
                 port.getAutoEdge() && port.sendRSTP && port.proposing)) {
                state = State.Edge_Enter;
            }
            break;
        }
        
        // These tests come after the switch, so they override it; the Enter actions they select
        // run on the following call.
        if (port.bridge.begin && port.getAdminEdge()) {
            state = State.Edge_Enter;
        }
        
        if (port.bridge.begin && !port.getAdminEdge()) {
            state = State.NotEdge_Enter;
        }
        
        if (prevState != state) {
            port.bridge.stateChanged = true;
        }
    }


    public State getCurrentState() {
        return state;
    }
}
