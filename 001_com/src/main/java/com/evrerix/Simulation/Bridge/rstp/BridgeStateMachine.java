package com.evrerix.Simulation.Bridge.rstp;

/**
 * A state machine that operates at a bridge level.
 * 
 * @see PortStateMachine
 */
public abstract class BridgeStateMachine extends StateMachine {
    /**
     * The bridge whose shared variables this machine reads and writes.
     */
    protected RSTPBridge bridge;

    public BridgeStateMachine(RSTPBridge bridge) {
        this.bridge = bridge;
    }
}
