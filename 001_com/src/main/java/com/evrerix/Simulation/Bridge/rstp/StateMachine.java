package com.evrerix.Simulation.Bridge.rstp;

/**
 * Defines the base class for all bridge-related state machines. This base
 * class provides no access to the bridge; subclasses such as
 * PortStateMachine add the data they need.
 *
 */
abstract class StateMachine {
    /**
     * Do a single state step. Entry states run their actions and fall through
     * to their steady states, which check for the next transition.
     *
     * This method should be overridden by the machine's child class to
     * implement the actual state logic.
     */
    public abstract void stateStep();
}
