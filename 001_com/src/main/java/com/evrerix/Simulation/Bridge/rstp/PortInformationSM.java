/*
 * Tracks where the port's priority information comes from (infoIs) and handles received messages.
 * The port moves between Disabled, Aged, Update and Current. From Current, a pending message goes
 * through Receive, which classifies it with rcvInfo. The result leads to one handling state, which
 * records the information and returns to Current. Setting reselect and clearing selected asks for
 * role reselection whenever the stored information changes.
 */
package com.evrerix.Simulation.Bridge.rstp;

public class PortInformationSM extends PortStateMachine {
    public static enum State {
        None,
        Disabled_Enter,
        Disabled_Steady,
        Aged_Enter,
        Aged_Steady,
        Update_Enter,
        Update_Steady,
        Current_Enter,
        Current_Steady,
        Receive_Enter,
        Receive_Steady,
        SuperiorDesignated_Enter,
        SuperiorDesignated_Steady,
        RepeatedDesignated_Enter,
        RepeatedDesignated_Steady,
        InferiorDesignated_Enter,
        InferiorDesignated_Steady,
        NotDesignated_Enter,
        NotDesignated_Steady,
        Other_Enter,
        Other_Steady
    }
    
    
    private State state = State.None;
    
    
    public PortInformationSM(RSTPPort port) {
        super(port);
    }


    @Override
    public void stateStep() {
        State prevState = state;
        
        switch (state) {
        case Disabled_Enter:
            // Disabling clears all proposal and agreement flags, drops any pending message and
            // marks the information as Disabled.
            port.proposing = port.proposed = port.agree = port.agreed = false;
            port.rcvdMsg = false;
            port.rcvdInfoWhile = 0;
            port.infoIs = RSTPPort.InfoIs.Disabled;
            port.reselect = true;
            port.selected = false;
            
            state = State.Disabled_Steady;
            // Fall-through
            
        case Disabled_Steady:
            // A message that arrives while disabled sends the port back through Disabled_Enter,
            // which discards it. The portEnabled test comes second, so an enabled port goes to
            // Aged instead.
            if (port.rcvdMsg) {
                state = State.Disabled_Enter;
            }
            if (port.portEnabled) {
                state = State.Aged_Enter;
            }
            break;
            
        case Aged_Enter:
            port.infoIs = RSTPPort.InfoIs.Aged;
            port.reselect = true;
            port.selected = false;
            state = State.Aged_Steady;
            // Fall-through
            
        case Aged_Steady:
            // Aged information waits until the port is selected and an update is pending, then
            // adopts the designated values in Update.
            if (port.selected && port.updtInfo) {
                state = State.Update_Enter;
            }
            break;
            
        case Update_Enter:
            port.proposed = port.proposing = false;
            // agreed survives only if the information is better than or the same as the port's
            // own. synced then survives only if agreed still holds after that line.
            port.agreed = port.agreed && port.betterOrSameInfo(RSTPPort.InfoIs.Mine);
            port.synced = port.synced && port.agreed;
            // The four priority fields are assigned one by one from the designated vector, and the
            // times are copied with copy().
            port.portPriorityVector.rootBridgeID =
                    port.designatedPriorityVector.rootBridgeID;
            port.portPriorityVector.rootPathCost =
                    port.designatedPriorityVector.rootPathCost;
            port.portPriorityVector.designatedBridgeID =
                    port.designatedPriorityVector.designatedBridgeID;
            port.portPriorityVector.designatedPortID =
                    port.designatedPriorityVector.designatedPortID;
            port.portTimes.copy(port.designatedTimes);
            port.updtInfo = false;
            port.infoIs = RSTPPort.InfoIs.Mine;
            port.newInfo = true;
            
            state = State.Update_Steady;
            // Fall-through
            
        case Update_Steady:
            state = State.Current_Enter;
            break;
            
        case Current_Enter:
            state = State.Current_Steady;
            // Fall-through
            
        case Current_Steady:
            // The three tests are mutually exclusive. Update needs updtInfo, while Aged and
            // Receive need it false, and they differ on rcvdMsg. So the order of the tests does
            // not matter.
            if (port.selected && port.updtInfo) {
                state = State.Update_Enter;
            }
            // Received information ages out when its timer has reached zero and nothing newer is
            // pending.
            if ((port.infoIs == RSTPPort.InfoIs.Received) && (port.rcvdInfoWhile == 0) &&
                !port.updtInfo && !port.rcvdMsg) {
                state = State.Aged_Enter;
            }
            if (port.rcvdMsg && !port.updtInfo) {
                state = State.Receive_Enter;
            }
            
            break;
            
        case Receive_Enter:
            // The classification is stored so that Receive_Steady can choose the handling state.
            port.rcvdInfo = port.rcvInfo();
            state = State.Receive_Steady;
            // Fall-through
            
        case Receive_Steady:
            // Each kind of received information leads to one handling state.
            if (port.rcvdInfo == RSTPPort.Info.SuperiorDesignatedInfo) {
                state = State.SuperiorDesignated_Enter;
            }
            
            if (port.rcvdInfo == RSTPPort.Info.RepeatedDesignatedInfo) {
                state = State.RepeatedDesignated_Enter;
            }
            
            if (port.rcvdInfo == RSTPPort.Info.InferiorDesignatedInfo) {
                state = State.InferiorDesignated_Enter;
            }
            
            if (port.rcvdInfo == RSTPPort.Info.InferiorRootAlternateInfo) {
                state = State.NotDesignated_Enter;
            }
            
            if (port.rcvdInfo == RSTPPort.Info.OtherInfo) {
                state = State.Other_Enter;
            }
            
            break;
            
        case SuperiorDesignated_Enter:
            // The agree test runs before recordPriority and recordTimes, so it uses the port's
            // state from before they run.
            port.proposing = port.agreed = false;
            port.recordProposal();
            port.setTcFlags();
            port.agree = port.agree && port.betterOrSameInfo(RSTPPort.InfoIs.Received);
            port.recordPriority();
            port.recordTimes();
            port.updtRcvdInfoWhile();
            port.infoIs = RSTPPort.InfoIs.Received;
            port.reselect = true;
            // Clearing rcvdMsg uses up the message. Clearing selected together with reselect set
            // makes the Aged and Update tests wait for a new selection.
            port.rcvdMsg = port.selected = false;
            
            state = State.SuperiorDesignated_Steady;
            // Fall-through
            
        case SuperiorDesignated_Steady:
            state = State.Current_Enter;
            break;
            
        case RepeatedDesignated_Enter:
            // Repeated information refreshes the proposal, topology-change flags and receive timer
            // without asking for reselection.
            port.recordProposal();
            port.setTcFlags();
            port.updtRcvdInfoWhile();
            port.rcvdMsg = false;
            
            state = State.RepeatedDesignated_Steady;
            // Fall-through
            
        case RepeatedDesignated_Steady:
            state = State.Current_Enter;
            break;
            
        case InferiorDesignated_Enter:
            // Inferior designated information is recorded as a dispute and the message is dropped.
            port.recordDispute();
            port.rcvdMsg = false;
            
            state = State.InferiorDesignated_Steady;
            // Fall-through
            
        case InferiorDesignated_Steady:
            state = State.Current_Enter;
            break;
            
        case NotDesignated_Enter:
            port.recordAgreement();
            port.setTcFlags();
            port.rcvdMsg = false;
            
            state = State.NotDesignated_Steady;
            // Fall-through
            
        case NotDesignated_Steady:
            // This goes to Current_Steady rather than Current_Enter. Current_Enter has no actions,
            // so the next step behaves the same either way.
            state = State.Current_Steady;
            break;
            
        case Other_Enter:
            port.rcvdMsg = false;
            
            state = State.Other_Steady;
            // Fall-through
            
        case Other_Steady:
            state = State.Current_Enter;
            break;
        }
        
        // This runs after the switch and overrides it. The infoIs test stops a disabled port from
        // re-entering Disabled_Enter on every step once its information is marked Disabled.
        if ((!port.portEnabled && port.infoIs != RSTPPort.InfoIs.Disabled) ||
            port.bridge.begin) {
            state = State.Disabled_Enter;
        }
        
        if (prevState != state) {
            port.bridge.stateChanged = true;
        }
    }


    public State getCurrentState() {
        return state;
    }
}
