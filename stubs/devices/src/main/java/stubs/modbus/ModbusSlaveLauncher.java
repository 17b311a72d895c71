/*
 * Stand-in for a Modbus/TCP slave device (the I/O station that com.evrerix.Station.ModbusLib
 * talks to as master). This is only a launcher: the slave itself is the served jlibmodbus package
 * (com.intelligt.modbus:jlibmodbus), which keeps coils, discrete inputs, holding and input
 * registers, exception status, slave ID, diagnostics and the comm event counter and log.
 * jlibmodbus 1.2.9.11 gives its Get Comm Event Log (0C) reply an MBAP length one byte short (it
 * leaves the byte count out) and sizes an exception reply like a normal one, so the launcher
 * serves the TCP connections itself with the package's requests, data holder and responses, and
 * sends those replies correctly sized. A request that throws in jlibmodbus (a coil written past the
 * coils) gets exception 02, illegal data address.
 */
package stubs.modbus;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import com.evrerix.Modbus.ModbusLink;
import com.intelligt.modbus.jlibmodbus.data.SimpleDataHolderBuilder;
import com.intelligt.modbus.jlibmodbus.data.comm.ModbusCommEvent;
import com.intelligt.modbus.jlibmodbus.exception.ModbusIOException;
import com.intelligt.modbus.jlibmodbus.exception.ModbusNumberException;
import com.intelligt.modbus.jlibmodbus.msg.base.ModbusRequest;
import com.intelligt.modbus.jlibmodbus.msg.base.ModbusResponse;
import com.intelligt.modbus.jlibmodbus.msg.response.GetCommEventLogResponse;
import com.intelligt.modbus.jlibmodbus.net.ModbusConnectionFactory;
import com.intelligt.modbus.jlibmodbus.net.stream.base.ModbusInputStream;
import com.intelligt.modbus.jlibmodbus.net.stream.base.ModbusOutputStream;
import com.intelligt.modbus.jlibmodbus.net.transport.ModbusTransport;
import com.intelligt.modbus.jlibmodbus.slave.ModbusSlave;
import com.intelligt.modbus.jlibmodbus.utils.ModbusExceptionCode;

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
		ModbusSlave slave = new TcpSlave(new ServerSocket(port, 50, InetAddress.getByName(address)));
		slave.setServerAddress(unit);
		// Slave ID size 0: set below, since a Report Slave ID reply holds at most 255 bytes
		slave.setDataHolder(new SimpleDataHolderBuilder(0, SIZE, SIZE, SIZE, SIZE));
		slave.getDataHolder().getSlaveId().set(ModbusSlaveLauncher.class.getName().getBytes());
		slave.listen();
		return slave;
	}
	
	/** jlibmodbus's TCP slave loop: reads requests, lets them work on the data holder, answers. */
	private static class TcpSlave extends ModbusSlave implements Runnable
	{
		private final ServerSocket server;
		
		TcpSlave(ServerSocket server)
		{
			this.server = server;
		}
		
		@Override
		protected void listenImpl()
		{
			new Thread(this).start();
		}
		
		@Override
		protected void shutdownImpl() throws ModbusIOException
		{
			try
			{
				server.close();
			}
			catch (IOException e)
			{
				throw new ModbusIOException(e);
			}
		}
		
		@Override
		public void run()
		{
			try
			{
				while (true)
				{
					Socket socket = server.accept();
					new Thread(() -> serve(socket)).start();
				}
			}
			catch (IOException e)
			{
				// closed by shutdown
			}
		}
		
		private void serve(Socket socket)
		{
			try (Socket s = socket)
			{
				ModbusTransport link = ModbusConnectionFactory.getTcpSlave(s).getTransport();
				while (isListening())
				{
					ModbusRequest request = (ModbusRequest)link.readRequest();
					if (request.getServerAddress() != getServerAddress())
						continue;
					ModbusResponse response;
					try
					{
						response = request.process(getDataHolder());
					}
					catch (RuntimeException | ModbusNumberException e)
					{
						response = request.getResponse();
						response.setModbusExceptionCode(
							ModbusExceptionCode.ILLEGAL_DATA_ADDRESS.getValue());
					}
					if (response.isException())
						response = new ExceptionResponse(response);
					else if (response instanceof GetCommEventLogResponse)
						response = new EventLogResponse((GetCommEventLogResponse)response);
					response.setTransactionId(request.getTransactionId());
					link.send(response);
				}
			}
			catch (IOException | ModbusIOException | ModbusNumberException e)
			{
				// the master closed the connection, or sent what isn't Modbus
			}
		}
	}
	
	/** jlibmodbus's Get Comm Event Log reply, sized with its byte count. */
	private static class EventLogResponse extends ModbusResponse
	{
		private final GetCommEventLogResponse log;
		
		EventLogResponse(GetCommEventLogResponse log) throws ModbusNumberException
		{
			this.log = log;
			setServerAddress(log.getServerAddress());
		}
		
		@Override
		public int getFunction()
		{
			return log.getFunction();
		}
		
		@Override
		protected int responseSize()
		{
			return 7 + log.getEventQueue().size();
		}
		
		@Override
		protected void writeResponse(ModbusOutputStream out) throws IOException
		{
			out.write(responseSize() - 1);
			out.writeShortBE(log.getStatus());
			out.writeShortBE(log.getEventCount());
			out.writeShortBE(log.getMessageCount());
			for (ModbusCommEvent event : log.getEventQueue())
				out.write(event.getEvent());
		}
		
		@Override
		protected void readResponse(ModbusInputStream in)
		{
			throw new UnsupportedOperationException("slave side only");
		}
	}
	
	/** A jlibmodbus exception reply, sized as one: the function and the exception code. */
	private static class ExceptionResponse extends ModbusResponse
	{
		private final int function;
		
		ExceptionResponse(ModbusResponse response) throws ModbusNumberException
		{
			function = response.getFunction();
			setServerAddress(response.getServerAddress());
			setModbusExceptionCode(response.getModbusExceptionCode().getValue());
		}
		
		@Override
		public int getFunction()
		{
			return function;
		}
		
		@Override
		protected int responseSize()
		{
			return 1;
		}
		
		@Override
		protected void writeResponse(ModbusOutputStream out)
		{
			// an exception reply has only its code, which ModbusResponse writes
		}
		
		@Override
		protected void readResponse(ModbusInputStream in)
		{
			throw new UnsupportedOperationException("slave side only");
		}
	}
	
	public static void main(String[] args)
		throws Exception
	{
		if (args.length < 1 || args.length > 3)
		{
			System.err.println("Usage: ModbusSlaveLauncher <address> [<port> [<unit>]]");
			System.exit(1);
		}
		int port = (args.length > 1) ? Integer.parseInt(args[1]) : ModbusLink.MODBUS_PORT;
		int unit = (args.length > 2) ? Integer.parseInt(args[2]) : 1;
		
		start(args[0], port, unit);
		System.out.printf("Modbus/TCP slave %d listening on %s:%d%n", unit, args[0], port);
	}
}
