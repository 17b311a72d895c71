package com.evrerix.Simulation.Bridge;

import com.evrerix.Simulation.Bridge.rstp.RSTPPort;
import com.evrerix.net.EthernetPacket;
import com.evrerix.net.EthernetSocket;
import com.evrerix.util.Utils;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Iterator;

/**
 * A port of a simulated bridge. A thread receives the frames arriving on the port's socket and
 * hands them to the bridge for routing; the port's RSTP side decides whether it learns and
 * forwards. A port with no socket, or whose socket has closed, is disabled.
 */
public class Port
{
	private final Bridge bridge;
	private final int portNumber;
	private final RSTPPort rstpPort;

	private EthernetSocket sock;
	private Thread thread;
	private volatile boolean learning;
	private volatile boolean forwarding;

	/**
	 * Create port number portNumber of a bridge, connected to sock (may be null).
	 */
	public Port(Bridge bridge, int portNumber, EthernetSocket sock)
	{
		this.bridge = bridge;
		this.portNumber = portNumber;
		this.rstpPort = new RSTPPort(bridge.getRSTPBridge(), this, portNumber);

		if(sock != null) setSock(sock);
	}

	/**
	 * Connect the port to a socket and start receiving from it.
	 */
	public void setSock(EthernetSocket sock)
	{
		clearSock();
		synchronized(this)
		{
			this.sock = sock;
			notifyAll();
		}
		rstpPort.setPortEnabled(sock != null);
		start();
	}

	/**
	 * Disconnect the port from its socket; the port is then disabled.
	 */
	public void clearSock()
	{
		synchronized(this)
		{
			if(sock == null) return;
			sock = null;
			if(thread != null) thread.interrupt();
		}
		rstpPort.setPortEnabled(false);
	}

	/**
	 * Start the receiving thread if it is not running. It runs while the bridge does.
	 */
	public synchronized void start()
	{
		if((thread != null) && thread.isAlive()) return;

		thread = new Thread(this::receiveLoop,
			"Bridge " + bridge.getAddress() + " port " + portNumber);
		thread.setDaemon(true);
		thread.start();
	}

	private void receiveLoop()
	{
		while(bridge.isRunning())
		{
			Thread.interrupted();
			EthernetSocket s;
			synchronized(this)
			{
				s = sock;
				if(s == null)
				{
					try { wait(1000); }
					catch(InterruptedException e) { /* look again */ }
					continue;
				}
			}

			try
			{
				EthernetPacket packet = s.receive();
				if(packet != null)
				{
					bridge.route(packet, portNumber);
					continue;
				}
			}
			catch(InterruptedIOException e)
			{
				continue; // The socket was changed
			}
			catch(IOException e)
			{
				Utils.debug(e);
			}

			// The socket closed or failed: the link is down
			linkDown(s);
		}
	}

	private void linkDown(EthernetSocket s)
	{
		synchronized(this)
		{
			if(sock != s) return;
		}
		clearSock();
		try { s.close(); }
		catch(IOException e) { Utils.debug(e); }
		bridge.getRSTPBridge().stateStep();
	}

	/**
	 * Whether frames arriving on this port are learned.
	 */
	public boolean isLearning()
	{
		return learning;
	}

	/**
	 * Whether frames are forwarded to and from this port.
	 */
	public boolean isForwarding()
	{
		return forwarding;
	}

	/**
	 * Set by the RSTP port; the bridge's listeners hear of a change.
	 */
	public void setLearning(boolean learning)
	{
		if(this.learning == learning) return;
		this.learning = learning;
		bridge.firePortLearning(portNumber, learning);
	}

	/**
	 * Set by the RSTP port; the bridge's listeners hear of a change.
	 */
	public void setForwarding(boolean forwarding)
	{
		if(this.forwarding == forwarding) return;
		this.forwarding = forwarding;
		bridge.firePortForwarding(portNumber, forwarding);
	}

	/**
	 * Forget the addresses learned on this port, as the RSTP port asks after a topology change.
	 */
	public void flush()
	{
		for(Iterator<FilteringDatabase> it = bridge.getFilteringDatabases(); it.hasNext(); )
			it.next().flush(portNumber);
	}

	/**
	 * Send a frame out of this port; it is dropped if the port has no socket.
	 */
	public void send(EthernetPacket packet) throws IOException
	{
		EthernetSocket s;
		synchronized(this) { s = sock; }
		if(s != null) s.send(packet);
	}

	/**
	 * Get the RSTP side of this port.
	 */
	public RSTPPort getRSTPPort()
	{
		return rstpPort;
	}
}
