/*
 * Stand-in for a Modbus/TCP slave device (the I/O station that com.evrerix.Station.ModbusLib
 * talks to as master). This is only a launcher: the slave itself is the served jlibmodbus package
 * (com.intelligt.modbus:jlibmodbus), which keeps coils, discrete inputs, holding and input
 * registers, exception status, slave ID, diagnostics and the comm event counter and log.
 */
package stubs.modbus;

import java.net.InetAddress;

import com.intelligt.modbus.jlibmodbus.data.SimpleDataHolderBuilder;
import com.intelligt.modbus.jlibmodbus.slave.ModbusSlave;
import com.intelligt.modbus.jlibmodbus.slave.ModbusSlaveFactory;
import com.intelligt.modbus.jlibmodbus.tcp.TcpParameters;

/**
 * Starts a jlibmodbus Modbus/TCP slave on a (loopback) address and port.
 * <pre>
 *     ModbusSlaveLauncher &lt;address&gt; [&lt;port&gt; [&lt;unit&gt;]]
 * </pre>
 * The port defaults to 502 and the unit (station) ID to 1.
 */
public class ModbusSlaveLauncher
{
	/** Number of coils, discrete inputs, holding and input registers the slave keeps. */
	public static final int SIZE = 1000;
	
	/**
	 * Start a slave that listens on the given address and port and answers the given unit ID.
	 *
	 * @return The running slave; its data holder shows and sets what the slave holds.
	 */
	public static ModbusSlave start(String address, int port, int unit)
		throws Exception
	{
		ModbusSlave slave = ModbusSlaveFactory.createModbusSlaveTCP(
			new TcpParameters(InetAddress.getByName(address), port, true));
		slave.setServerAddress(unit);
		// Slave ID size 0: set below, since a Report Slave ID reply holds at most 255 bytes
		slave.setDataHolder(new SimpleDataHolderBuilder(0, SIZE, SIZE, SIZE, SIZE));
		slave.getDataHolder().getSlaveId().set(ModbusSlaveLauncher.class.getName().getBytes());
		slave.listen();
		return slave;
	}
	
	public static void main(String[] args)
		throws Exception
	{
		if (args.length < 1 || args.length > 3)
		{
			System.err.println("Usage: ModbusSlaveLauncher <address> [<port> [<unit>]]");
			System.exit(1);
		}
		int port = (args.length > 1) ? Integer.parseInt(args[1]) : 502;
		int unit = (args.length > 2) ? Integer.parseInt(args[2]) : 1;
		
		start(args[0], port, unit);
		System.out.printf("Modbus/TCP slave %d listening on %s:%d%n", unit, args[0], port);
	}
}
