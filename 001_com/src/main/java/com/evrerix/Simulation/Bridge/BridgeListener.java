package com.evrerix.Simulation.Bridge;

import com.evrerix.Simulation.Bridge.rstp.BridgeID;

/**
 * An object that implements this interface can be notified when certain
 * actions take place within a bridge.
 */
public interface BridgeListener
{
	/**
	 * Notify this listener that the learning status of a port has been changed.
	 *
	 * @param portNumber The number of the port in question.
	 * @param status The new learning status of the port.
	 */
	public void learningChanged(int portNumber, boolean status);

	/**
	 * Notify this listener that the forwarding status of a port has been
	 * changed.
	 *
	 * @param portNumber The number of the port in question.
	 * @param status The new forwarding status of the port.
	 */
	public void forwardingChanged(int portNumber, boolean status);

	/**
	 * Notify this listener that the network topology has changed.
	 */
	public void topologyChange();

	/**
	 * Notify this listener that a packet has passed through the bridge.
	 *
	 * @param fromPort The port that the packet came in on. The packet was sent
	 *   from an external computer to this port.
	 * @param toPort The port that the packet went out on. -1 means "broadcast
	 *   to everyone".
	 */
	public void trafficFlow(int fromPort, int toPort);

	/**
	 * Notify this listener that the rootStatus and/or rootID have changed.
	 *
	 * @param isRoot Whether the bridge is the root of its spanning tree.
	 * @param rootID If isRoot is false, the bridge ID of the root of the
	 *   spanning tree; otherwise the bridge ID of the bridge.
	 */
	public void rootChanged(boolean isRoot, BridgeID rootID);
}
