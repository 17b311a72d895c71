package com.evrerix.Simulation.Bridge.rstp;

/**
 * Defines the roles that a port can have in a spanning tree.
 *
 */
enum Role {
    /**
     * Ports compare role with selectedRole to detect a pending role change.
     */
    Unknown, Root, Designated, Alternate, Backup, Disabled
}
