package com.evrerix.Example;

import com.evrerix.Station.MessageDispatcher;
import com.evrerix.Station.MessageListener;
import com.evrerix.Station.TransportMethod;
import com.evrerix.UDR.UDRLink;
import com.evrerix.UDR.UDRMessage;
import com.evrerix.UDR.UDR_Acknowledge;
import com.evrerix.UDR.UDR_NAcknowledge;
import com.evrerix.UDR.UDR_PutB;

import java.io.IOException;
import java.net.InetAddress;

/**
 * Sends one single-byte write to a station, then waits until the first message delivered to
 * handleMessage() ends the program.
 */
public class MessageTest implements MessageListener {
	public static final short MY_ID = 18;
	
	public static void main(String[] args)
		throws IOException
	{
		new MessageTest(args);
	}
	
	public MessageTest(String[] args)
		throws IOException
	{
		UDRLink link;
		
		// args[0] picks the transport and args[1] is its address; args[2] and args[3] are only
		// read after the link is built. Fewer than four arguments print the usage below.
		String transport = (args.length < 4) ? "" : args[0];
		if(transport.equalsIgnoreCase("com")) {
			link = new UDRLink(TransportMethod.Serial, args[1]);
		}
		else if(transport.equalsIgnoreCase("eth")) {
			if(args[1].equalsIgnoreCase("localhost")) {
				// The loopback adapter is registered below
				link = null;
			}
			else {
				link = new UDRLink(TransportMethod.UDP, args[1]);
			}
		}
		else if(transport.equalsIgnoreCase("bc")) {
			// The broadcast address of the interface that has the local address given in args[1]
			InetAddress broadcast = IORelay.broadcastAddress(InetAddress.getByName(args[1]));
			
			link = new UDRLink(TransportMethod.UDPBroadcast, broadcast.getHostAddress());
		}
		else {
			System.err.println("Usage: MessageTest {com|eth|bc} <address> <station> " +
				"<value>");
			System.err.println("com:  <address> is the path to the com port");
			System.err.println("eth:  <address> is the address of the receiving station");
			System.err.println("<station> is the ID of the receiving station");
			System.err.println("<value> is the 2-byte (short) value to write to address 0");
			System.exit(1);
			return;
		}
		
		MessageDispatcher disp = MessageDispatcher.getDispatcher();
		if(link != null) {
			disp.registerHandler(link);
		}
		else {
			// Add a loopback adapter; this will be most useful for testing purposes
			disp.registerHandler(new UDRLink(TransportMethod.UDPLoop, "localhost"));
		}
		// The link and this listener are registered before send(), so a reply has a route back to
		// handleMessage().
		disp.registerListener(this);
		
		short station = Short.parseShort(args[2]);
		
		int value = Integer.parseInt(args[3]);
		
		// Only the low byte of the value is written, to address 0
		byte[] data = new byte[1];
		// For example, value 300 (0x12C) writes 0x2C = 44, and -1 writes 0xFF.
		data[0] = (byte)(value & 0xFF);
		
		// Put it in a UDR message
		UDRMessage msg = new UDR_PutB(UDRMessage.T_D_DOUT, (short)0, (short)1, data);
		msg.setup(UDRMessage.F_FIXEDCRC, MY_ID, station, (byte)0x00, (byte)5);
		
		System.out.println("Sending:\n" + msg);
		
		disp.send(msg);
		
		// Keep a running thread alive so the program does not exit before the
		// response arrives; handleMessage() exits the program
		new Thread() {
			@Override
			public void run() {
				while(true) {
					Thread.yield();
				}
			}
		}.start();
	}
	
	@Override
	public short getID() {
		// This is the same MY_ID passed to msg.setup() for the outgoing message.
		return MY_ID;
	}
	
	@Override
	public void handleMessage(MessageDispatcher.Message msg) {
		// Any reply, whether positive, negative or unexpected, ends the program below.
		if(msg.msg instanceof UDR_Acknowledge) {
			System.out.println("Message acknowledged:\n" + msg.msg);
		}
		else if(msg.msg instanceof UDR_NAcknowledge) {
			System.out.println("Message acknowledge negatively:\n" + msg.msg);
		}
		else {
			System.out.println("Unexpected reply:\n" + msg.msg);
		}
		
		// All we were waiting for, exit now
		System.exit(0);
	}
}
