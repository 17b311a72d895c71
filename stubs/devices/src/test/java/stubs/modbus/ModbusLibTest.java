package stubs.modbus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.evrerix.Modbus.MB_DORead;
import com.evrerix.Modbus.MB_Diagnostics;
import com.evrerix.Modbus.MB_GetCommEventCounter;
import com.evrerix.Modbus.MB_GetCommEventLog;
import com.evrerix.Modbus.ModbusLink;
import com.evrerix.Modbus.ModbusMessage;
import com.evrerix.Station.ModbusLib;
import com.evrerix.Station.TransportMethod;
import com.intelligt.modbus.jlibmodbus.data.DataHolder;
import com.intelligt.modbus.jlibmodbus.data.comm.ModbusCommEvent;
import com.intelligt.modbus.jlibmodbus.slave.ModbusSlave;

/** ModbusLib as a Modbus/TCP master against the jlibmodbus slave on a loopback port. */
public class ModbusLibTest
{
	private ModbusSlave slave;
	private DataHolder held;
	private ModbusLib lib;
	private int port;
	
	@Before
	public void start() throws Exception
	{
		try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
		slave = ModbusSlaveLauncher.start("127.0.0.1", port, 1);
		held = slave.getDataHolder();
		lib = new ModbusLib(new ModbusLink(TransportMethod.TCP, "127.0.0.1 " + port), (byte)1);
		lib.setTimeout(2000);
		lib.setTries(1);
	}
	
	@After
	public void stop() throws Exception
	{
		lib.getLink().close();
		slave.shutdown();
	}
	
	@Test(timeout = 30000)
	public void readsBackCoilsAndRegisters() throws Exception
	{
		lib.putAO((short)3, (short)1234);
		lib.putAO((short)4, new short[] {7, -9});
		assertArrayEquals(new short[] {1234, 7, -9}, lib.getAO((short)3, (short)3));
		
		lib.putDO((short)2, true);
		lib.putDO((short)8, new boolean[] {true, false, true, true});
		assertArrayEquals(new byte[] {0x04, 0x0D}, lib.getBO((short)0, (short)2));
		lib.setDO((short)0, new boolean[] {true, true, false});
		lib.clearDO((short)1, new boolean[] {true, true});
		assertArrayEquals(new boolean[] {true, false, false, false}, lib.getDO((short)0, (short)4));
		
		held.getInputRegisters().setRange(10, new int[] {0xBEEF, 42});
		held.getDiscreteInputs().setRange(3, new boolean[] {true, false, true});
		assertArrayEquals(new short[] {(short)0xBEEF, 42}, lib.getAI((short)10, (short)2));
		assertArrayEquals(new boolean[] {false, true, false, true}, lib.getDI((short)2, (short)4));
		assertArrayEquals(new byte[] {0x28}, lib.getBI((short)0, (short)1));
	}
	
	@Test(timeout = 30000)
	public void readsStationFunctionsAndTheSlavesException() throws Exception
	{
		held.getExceptionStatus().set(0x5A);
		assertEquals(0x5A, lib.readException());
		held.getSlaveId().set("unit-7".getBytes());
		assertEquals("unit-7", new String(lib.getSlaveID()));
		
		MB_Diagnostics echo = (MB_Diagnostics)lib.send(
			new MB_Diagnostics(false, MB_Diagnostics.DIAG_ECHO, new short[] {0x1234}));
		assertArrayEquals(new short[] {0x1234}, echo.getDataValues());
		held.getCommStatus().setEventCount(17);
		assertEquals(17, ((MB_GetCommEventCounter)lib.send(new MB_GetCommEventCounter())).getEventCount());
		held.getCommStatus().setBusMessageCount(5);
		// Event bytes as the standard has them (jlibmodbus's named events swap the send/receive bits)
		held.getCommStatus().addEvent(ModbusCommEvent.getEvent(0x41));
		held.getCommStatus().addEvent(ModbusCommEvent.getEvent(0xC0));
		MB_GetCommEventLog log = (MB_GetCommEventLog)lib.send(new MB_GetCommEventLog());
		assertEquals(17, log.getEventCount());
		assertEquals(5, log.getMessageCount());
		assertArrayEquals(new byte[] {0x41, (byte)0xC0}, log.getEvents());
		// The same reply as a server builds it from the request
		MB_GetCommEventLog req = new MB_GetCommEventLog();
		req.setup((short)1, (byte)1);
		byte[] ack = req.acknowledge((short)0, (short)17, (short)5, log.getEvents()).getBytes();
		assertArrayEquals(log.getEvents(), ((MB_GetCommEventLog)ModbusMessage.parse(true, ack)).getEvents());
		
		try
		{
			lib.getAO((short)(ModbusSlaveLauncher.SIZE - 1), (short)5);
			fail("read past the slave's registers");
		}
		catch (IOException e)
		{
			// The slave's exception 02, illegal data address
			assertTrue(e.getMessage(), e.getMessage().endsWith("Illegal range"));
		}
		assertArrayEquals(new short[] {0}, lib.getAO((short)0, (short)1));
	}
	
	@Test(timeout = 30000)
	public void refusedWritesThrowTheSlavesException() throws Exception
	{
		try
		{
			lib.putAO((short)1500, (short)1);
			fail("wrote past the slave's registers");
		}
		catch (IOException e)
		{
			assertTrue(e.getMessage(), e.getMessage().endsWith("Illegal range"));
		}
		try
		{
			lib.putDO((short)1500, true);
			fail("wrote past the slave's coils");
		}
		catch (IOException e)
		{
			assertTrue(e.getMessage(), e.getMessage().endsWith("Illegal range"));
		}
		assertArrayEquals(new short[] {0}, lib.getAO((short)0, (short)1));
	}
	
	@Test(timeout = 30000)
	public void receivesAndDescribesAnErrorReplyWithTheSenderArraysOverTcp() throws Exception
	{
		ModbusLink link = new ModbusLink(TransportMethod.TCP, "127.0.0.1 " + port);
		try
		{
			MB_DORead read = new MB_DORead((short)(ModbusSlaveLauncher.SIZE - 1), (short)5);
			read.setup((short)1, (byte)1);
			link.send(read);
			ModbusMessage reply = link.receive(new InetAddress[1], new int[1]);
			assertTrue(reply.isError());
			assertTrue(read.describePayload(reply).contains("Error Code"));
			String text = reply.toString(read);
			assertEquals(text, text.indexOf("Data("), text.lastIndexOf("Data("));
		}
		finally
		{
			link.close();
		}
	}
}
