package com.evrerix.Simulation.Bridge;

import com.evrerix.Simulation.Bridge.rstp.BPDU;
import com.evrerix.Simulation.Bridge.rstp.BridgeID;
import com.evrerix.Simulation.Bridge.rstp.PortID;
import com.evrerix.Simulation.Bridge.rstp.RSTPBridge;
import com.evrerix.net.EthernetAddress;
import com.evrerix.net.EthernetPacket;
import com.evrerix.net.EthernetSocket;
import com.evrerix.util.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Simulation of a bridge.
 */
public class Bridge
{
	/**
	 * Address for bridge BPDUs (Bridge Protocol Data Units).
	 */
	public static final EthernetAddress STP_ADDRESS =
		new EthernetAddress("01:80:C2:00:00:00");

	/**
	 * Number of filtering databases.
	 */
	public static final int FILTERING_DATABASES = 256;

	private final EthernetAddress address;
	private boolean running;
	private Port[] ports;

	private RSTPBridge rstpBridge;

	/**
	 * All 256 databases are created, but route() only ever consults index 0.
	 */
	private List<FilteringDatabase> filteringDBs =
		new ArrayList<FilteringDatabase>(FILTERING_DATABASES);
	/**
	 * In seconds. FilteringDatabase multiplies this by 1000 to age dynamic entries, so by default
	 * an entry that is not refreshed expires after 300000 ms.
	 */
	private int AgeingTime = 300;

	/**
	 * Create a Bridge object with the given MAC address and with
	 * portCount ports.
	 */
	public Bridge(EthernetAddress address, int portCount)
	{
		this.address = address;
		this.ports = new Port[portCount];

		for(int i = 0; i < FILTERING_DATABASES; i++)
			filteringDBs.add(new FilteringDatabase(this));

		// Assigned before the ports are built and started only after every port exists, so
		// getRSTPBridge() is already non-null while ports are constructed.
		rstpBridge = new RSTPBridge(this);

		for(int i = 0; i < ports.length; i++)
			ports[i] = new Port(this, i, null);

		rstpBridge.start();

		running = true;
	}

	private List<BridgeListener> bridgeListeners =
		new LinkedList<BridgeListener>();

	/**
	 * Add a BridgeListener to this bridge.
	 *
	 * @param listener The BridgeListener to add.
	 */
	public void addBridgeListener(BridgeListener listener)
	{
		synchronized(bridgeListeners)
		{
			// Each listener is registered at most once, as judged by equals().
			if(!bridgeListeners.contains(listener))
				bridgeListeners.add(listener);
		}
	}

	/**
	 * Remove a BridgeListener from this bridge.
	 *
	 * @param listener The BridgeListener to remove.
	 */
	public void removeBridgeListener(BridgeListener listener)
	{
		synchronized(bridgeListeners)
		{
			bridgeListeners.remove(listener);
		}
	}

	/**
	 * Notify bridge listeners that the learning status of a port has been
	 * changed.
	 *
	 * @param portNumber The number of the port in question.
	 * @param learning The new learning status of the port.
	 */
	protected void firePortLearning(int portNumber, boolean learning)
	{
		List<BridgeListener> listenerCopy;

		// Take a snapshot under the lock and call listeners outside it. A listener may then add or
		// remove listeners during its callback without a ConcurrentModificationException, and no
		// listener code runs while the lock is held.
		synchronized(bridgeListeners)
		{
			listenerCopy =
				new ArrayList<BridgeListener>(bridgeListeners);
		}

		for(BridgeListener listener : listenerCopy)
			listener.learningChanged(portNumber, learning);
	}

	/**
	 * Notify bridge listeners that the forwarding status of a port has been
	 * changed.
	 *
	 * @param portNumber The number of the port in question.
	 * @param forwarding The new forwarding status of the port.
	 */
	protected void firePortForwarding(int portNumber, boolean forwarding)
	{
		List<BridgeListener> listenerCopy;

		synchronized(bridgeListeners)
		{
			listenerCopy =
				new ArrayList<BridgeListener>(bridgeListeners);
		}

		for(BridgeListener listener : listenerCopy)
			listener.forwardingChanged(portNumber, forwarding);
	}

	/**
	 * Notify bridge listeners that the topology of the network has changed.
	 */
	public void fireTopologyChange()
	{
		List<BridgeListener> listenerCopy;

		synchronized(bridgeListeners)
		{
			listenerCopy =
				new ArrayList<BridgeListener>(bridgeListeners);
		}

		for(BridgeListener listener : listenerCopy)
			listener.topologyChange();
	}

	/**
	 * Notify bridge listeners that a packet has passed through the bridge.
	 *
	 * @param fromPort The port that the packet came in on. The packet was sent
	 *   from an external computer to this port.
	 * @param toPort The port that the packet went out on. Set to -1 for
	 *   "broadcast to everyone".
	 */
	protected void fireTrafficFlow(int fromPort, int toPort)
	{
		List<BridgeListener> listenerCopy;

		synchronized(bridgeListeners)
		{
			listenerCopy =
				new ArrayList<BridgeListener>(bridgeListeners);
		}

		for(BridgeListener listener : listenerCopy)
			listener.trafficFlow(fromPort, toPort);
	}

	/**
	 * Notify bridge listeners that the rootStatus and/or rootID have changed.
	 *
	 * @param isRoot Whether this bridge is the root of its spanning tree.
	 * @param rootID If isRoot is false, the bridge ID of the root of the
	 *   spanning tree; otherwise the bridge ID of this bridge.
	 */
	public void fireRootChanged(boolean isRoot, BridgeID rootID)
	{
		List<BridgeListener> listenerCopy;

		synchronized(bridgeListeners)
		{
			listenerCopy =
				new ArrayList<BridgeListener>(bridgeListeners);
		}

		for(BridgeListener listener : listenerCopy)
			listener.rootChanged(isRoot, rootID);
	}

	/**
	 * Get the MAC address for this bridge.
	 */
	public EthernetAddress getAddress()
	{
		return address;
	}

	/**
	 * Get the number of ports that this bridge has.
	 */
	public int getPortCount()
	{
		return ports.length;
	}

	/**
	 * Get a Port object for the specified port number. Port numbers are in the
	 * range 0-(getPortCount() - 1).
	 */
	public Port getPort(int portNumber)
	{
		return ports[portNumber];
	}

	/**
	 * Get the RSTPBridge instance contained within this bridge.
	 */
	public RSTPBridge getRSTPBridge()
	{
		return rstpBridge;
	}

	/**
	 * Set the EthernetSocket for a port.
	 *
	 * @param portNumber Port number, in the range 0-(getPortCount() - 1).
	 * @param portSock Socket to associate with the port.
	 */
	public void setPortSock(int portNumber, EthernetSocket portSock)
	{
		ports[portNumber].setSock(portSock);
	}

	/**
	 * Get whether this bridge is up to route packets.
	 */
	public boolean isRunning()
	{
		return running;
	}

	/**
	 * Set whether this bridge is currently running.
	 */
	public void setRunning(boolean running)
	{
		// Only a false-to-true transition resets RSTP and restarts the ports. Stopping, or setting
		// true while already running, only stores the flag.
		if(!this.running && running)
		{
			// Restarting, reset the RSTPBridge instance
			rstpBridge.reset();
			// Set before the ports restart, so isRunning() already reports true while each port
			// starts.
			this.running = running;

			for(int portNumber = 0; portNumber < ports.length; portNumber++)
			{
				ports[portNumber].clearSock();
				ports[portNumber].start();
			}
		}
		else
		{
			this.running = running;
		}
	}

	/**
	 * Get the current bridge ageing time, in seconds.
	 */
	public int getAgeingTime()
	{
		return AgeingTime;
	}

	/**
	 * Set the current bridge ageing time, in seconds. There is no error
	 * checking.
	 */
	public void setAgeingTime(int AgeingTime)
	{
		this.AgeingTime = AgeingTime;
	}

	/**
	 * Get an Iterator of all the filtering databases.
	 */
	public Iterator<FilteringDatabase> getFilteringDatabases()
	{
		return Utils.readOnlyIterator(filteringDBs.iterator());
	}



	// -------------------------------------------------------------------------
	//  Packet Routing
	// -------------------------------------------------------------------------

	/**
	 * Check whether an Ethernet packet needs to be routed and send it on its
	 * way if so.
	 *
	 * @param packet Packet to route.
	 * @param portNumber Port that the packet came in on.
	 */
	protected void route(EthernetPacket packet, int portNumber)
	{
		// Only the first filtering DB is used
		FilteringDatabase fdb = filteringDBs.get(0);

		EthernetAddress dstAddr = packet.getDstAddr();
		byte[] dstBytes = dstAddr.getBytes();

		// Check if this is an STP
		if((dstBytes[0] == 0x01) &&
			(dstBytes[1] == (byte)0x80) &&
			(dstBytes[2] == (byte)0xC2) &&
			(dstBytes[3] == 0x00) &&
			(dstBytes[4] == 0x00) &&
			((dstBytes[5] & 0xF0) == 0x00))
		{
			// Any address 01:80:C2:00:00:0X is a reserved group address, so
			//   it is never forwarded

			// Check if it is an STP that we have to handle
			if(dstAddr.equals(STP_ADDRESS))
				handleBPDU(packet, portNumber);
			// else it is some other protocol we don't handle
			return;
		}

		// If the recieving port is not in the learning state, do not process
		//   the frame further
		if(!ports[portNumber].isLearning()) return;

		// Learn recieved frames in the filtering database
		fdb.learn(packet.getSrcAddr(), portNumber);

		// If the recieving port is not in the forwarding state, do not forward
		//   the frame
		if(!ports[portNumber].isForwarding()) return;

		// Check if this address is in the database
		int outPort = -1; // -1 means flood to all ports
		boolean doForward = true; // Default to forwarding
		// Static entries take precedence over dynamic ones. hasDynamicEntry() evicts an expired
		// entry, and the getDynamic* calls accept stale entries, so an entry that ages out just
		// after the check is still used.
		if(fdb.hasStaticEntry(dstAddr))
		{
			// Simulate static filtering behavior
			if(fdb.getStaticForwarding(dstAddr))
				outPort = fdb.getStaticPort(dstAddr);
			else
				doForward = false;
		}
		else if(fdb.hasDynamicEntry(dstAddr))
		{
			// Simulate dynamic filtering behavior
			if(fdb.getDynamicForwarding(dstAddr))
				outPort = fdb.getDynamicPort(dstAddr);
			else
				doForward = false;
		}

		// A matching entry with forward set to false drops the frame silently, with no traffic
		// event.
		if(doForward)
		{
			// If the address of the destination is not in the database, flood
			//   the frame to all ports
			if(outPort == -1)
			{
				// Floods to every forwarding port except the ingress one. A failed send is logged,
				// and the flood continues with the next port.
				for(int port = 0; port < ports.length; port++)
				{
					if((port != portNumber) && (ports[port].isForwarding()))
					{
						try { ports[port].send(packet); }
						catch(IOException e) { Utils.debug(e); }
					}
				}
				// Reported once as -1 for the whole flood, even if no port was forwarding or every
				// send failed.
				fireTrafficFlow(portNumber, -1);
			}
			else
			{
				// If the target is known and we aren't sending it back to the
				//   same port it came from, forward it
				if(outPort != portNumber)
				{
					try { ports[outPort].send(packet); }
					catch(IOException e) { Utils.debug(e); }
					// Reported even if send() threw.
					fireTrafficFlow(portNumber, outPort);
				}
			}
		}
	}

	/**
	 * Handle a BPDU (Bridge Protocol Data Unit) packet that was received by
	 * this bridge.
	 */
	private void handleBPDU(EthernetPacket packet, int portNumber)
	{
		// A null result means the payload could not be parsed. The frame is dropped without
		// stepping the state machine.
		BPDU bpdu = BPDU.parseBPDU(packet.getPayload());
		if(bpdu == null) return; // Could not be parsed

		// Handle only BPDU types 0 and 2
		if((bpdu.getBpduType() == BPDU.TYPE_CONFIG) ||
			(bpdu.getBpduType() == BPDU.TYPE_RST))
		{
			// Don't look at it if it came from ourselves
			BridgeID senderBridge = null;
			PortID senderPort = null;

			// Only type 0 BPDUs are checked for a loopback by bridge and port ID. Type 2 BPDUs
			// always reach the RSTP port.
			if(bpdu.getBpduType() == BPDU.TYPE_CONFIG)
			{
				senderBridge = bpdu.getBridgeID();
				senderPort = bpdu.getPortID();

				// Ignored only when both the bridge ID and the receiving port's ID match ours. A
				// BPDU from another port of this bridge is still processed.
				if(senderBridge.equals(rstpBridge.getBridgeID()) &&
					senderPort.equals(ports[portNumber].getRSTPPort().getPortID()))
				{
					return; // From ourselves
				}
			}

			// Hand off to the RSTP port
			ports[portNumber].getRSTPPort().handleBPDU(bpdu);

			// Step the state machine after every BPDU
			rstpBridge.stateStep();
		}
	}
}
