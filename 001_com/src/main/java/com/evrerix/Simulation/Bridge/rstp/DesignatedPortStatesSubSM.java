/*
 * Runs the designated-port role, stepping the port from discarding through learning to forwarding.
 * Along the way it handles proposals, sync and re-rooting. Every helper state does its actions
 * once and then returns to DesignatedPort_Enter. DesignatedPort_Steady then picks the next helper
 * from the port's flags and timers.
 */
package com.evrerix.Simulation.Bridge.rstp;

public class DesignatedPortStatesSubSM extends PortStateMachine {
    public static enum State {
        None,
        DesignatedPropose_Enter,
        DesignatedPropose_Steady,
        DesignatedSynced_Enter,
        DesignatedSynced_Steady,
        DesignatedRetired_Enter,
        DesignatedRetired_Steady,
        DesignatedForward_Enter,
        DesignatedForward_Steady,
        DesignatedLearn_Enter,
        DesignatedLearn_Steady,
        DesignatedDiscard_Enter,
        DesignatedDiscard_Steady,
        DesignatedPort_Enter,
        DesignatedPort_Steady
    }
    
    
    protected State state = State.None;
    
    
    public DesignatedPortStatesSubSM(RSTPPort port) {
        super(port);
    }


    @Override
    public void stateStep() {
        State prevState = state;
        
        switch (state) {
        case DesignatedPropose_Enter:
            port.proposing = true;
            // Starts the edge delay timer. BridgeDetectionSM promotes a proposing port to an edge
            // once this timer reaches zero.
            port.edgeDelayWhile = port.getEdgeDelay();
            port.newInfo = true;
            
            state = State.DesignatedPropose_Steady;
            // Fall-through
            
        case DesignatedPropose_Steady:
            state = State.DesignatedPort_Enter;
            break;
            
        case DesignatedSynced_Enter:
            port.rrWhile = 0;
            port.synced = true;
            port.sync = false;
            
            state = State.DesignatedSynced_Steady;
            // Fall-through
            
        case DesignatedSynced_Steady:
            state = State.DesignatedPort_Enter;
            break;
            
        case DesignatedRetired_Enter:
            port.reRoot = false;
            
            state = State.DesignatedRetired_Steady;
            // Fall-through
            
        case DesignatedRetired_Steady:
            state = State.DesignatedPort_Enter;
            break;
            
        case DesignatedForward_Enter:
            port.forward = true;
            port.fdWhile = 0;
            // Agreement is assumed only when the port is sending RSTP.
            port.agreed = port.sendRSTP;
            
            state = State.DesignatedForward_Steady;
            // Fall-through
            
        case DesignatedForward_Steady:
            state = State.DesignatedPort_Enter;
            break;
            
        case DesignatedLearn_Enter:
            port.learn = true;
            // Loading fdWhile starts the wait before forwarding. The learn test in
            // DesignatedPort_Steady waits for it to reach zero unless the port is agreed or an
            // edge.
            port.fdWhile = port.getForwardDelay();
            
            state = State.DesignatedLearn_Steady;
            // Fall-through
            
        case DesignatedLearn_Steady:
            state = State.DesignatedPort_Enter;
            break;
            
        case DesignatedDiscard_Enter:
            // Discarding clears disputed and restarts fdWhile, so learning has to wait out the
            // delay again.
            port.learn = port.forward = port.disputed = false;
            port.fdWhile = port.getForwardDelay();
            
            state = State.DesignatedDiscard_Steady;
            // Fall-through
            
        case DesignatedDiscard_Steady:
            state = State.DesignatedPort_Enter;
            break;
            
        case DesignatedPort_Enter:
            port.role = Role.Designated;
            
            state = State.DesignatedPort_Steady;
            // Fall-through
            
        case DesignatedPort_Steady:
            // The tests below run in order and each may overwrite state, so the last true one
            // wins. From highest to lowest, the order is Propose, Synced, Retired, Forward, Learn,
            // Discard.
            if (port.selected && !port.updtInfo) {
                // Discard applies to a port that is learning or forwarding and is not an edge,
                // when a sync is unfinished, a re-root timer is running, or a dispute is recorded.
                if (((port.sync && !port.synced) ||
                     (port.reRoot && port.rrWhile != 0) ||
                     port.disputed) &&
                    !port.operEdge &&
                    (port.learn || port.forward)) {
                    state = State.DesignatedDiscard_Enter;
                }
                
                // Learn and Forward share their first three conditions. They differ on learn, so a
                // port reaches forwarding in two passes: learn is set first, then forward.
                if ((port.fdWhile == 0 || port.agreed || port.operEdge) &&
                    (port.rrWhile == 0 || !port.reRoot) &&
                    !port.sync &&
                    !port.learn) {
                    state = State.DesignatedLearn_Enter;
                }
                
                if ((port.fdWhile == 0 || port.agreed || port.operEdge) &&
                    (port.rrWhile == 0 || !port.reRoot) &&
                    !port.sync &&
                    port.learn &&
                    !port.forward) {
                    state = State.DesignatedForward_Enter;
                }
    
                // Re-rooting is retired once rrWhile has expired; the Retired state only clears
                // reRoot.
                if (port.rrWhile == 0 && port.reRoot) {
                    state = State.DesignatedRetired_Enter;
                }
                
                // Synced applies when a port that is not synced is discarding, agreed or an edge.
                // It also applies when a sync request arrives on a port that is already synced.
                if ((!port.learning && !port.forwarding && !port.synced) ||
                    (port.agreed && !port.synced) ||
                    (port.operEdge && !port.synced) ||
                    (port.sync && port.synced)) {
                    state = State.DesignatedSynced_Enter;
                }
                
                // Propose_Enter sets proposing, which makes this test false, so a port does not
                // re-propose on every step.
                if (!port.forward && !port.agreed &&
                    !port.proposing && !port.operEdge) {
                    state = State.DesignatedPropose_Enter;
                }
            }
            
            break;
        }

        // Only a real change of state is recorded; returning to the same state does not set the
        // flag.
        if (prevState != state) {
            port.bridge.stateChanged = true;
        }
    }


    public State getCurrentState() {
        return state;
    }
}
