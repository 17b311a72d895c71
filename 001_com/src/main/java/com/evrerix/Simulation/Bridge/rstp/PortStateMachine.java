package com.evrerix.Simulation.Bridge.rstp;

/**
 * Defines the base class for all port-related state machines. This base class
 * provides access to the port that the state machine belongs to and nothing
 * else.
 *
 */
public abstract class PortStateMachine extends StateMachine {
    /**
     * The port this machine reads and updates; it also gives access to the port's bridge.
     */
    protected RSTPPort port;

    /**
     * Creates a new PortStateMachine.
     *
     * @param port The port that the state machine is for.
     */
    public PortStateMachine(RSTPPort port) {
        this.port = port;
    }
}
