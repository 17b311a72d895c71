/*
 * Stand-in for a UDR device station: an I/O station that also has a RAM-disk file system (the
 * FILESYS requests, UDR/Filesys FS_*) and a gateway with an IPm and I/O modules (the GWY
 * requests, UDR/Gateway GWY_*), as UDRLib and SimpleUDRLib use them. The points, clock and
 * version are answered by the project's own Station; this class answers the file system and
 * gateway requests that Station NAKs, worked out from the request and acknowledge encodings of the
 * FS_* and GWY_* classes. Start it with main (see the README's stand-ins section).
 */
package stubs.station;

import com.evrerix.Station.BussedConnection;
import com.evrerix.Station.MessageDispatcher;
import com.evrerix.Station.MessageListener;
import com.evrerix.Station.Station;
import com.evrerix.Station.TransportMethod;
import com.evrerix.UDR.Filesys.FS_CloseAlias;
import com.evrerix.UDR.Filesys.FS_Create;
import com.evrerix.UDR.Filesys.FS_Delete;
import com.evrerix.UDR.Filesys.FS_Dir;
import com.evrerix.UDR.Filesys.FS_GetAlias;
import com.evrerix.UDR.Filesys.FS_Read;
import com.evrerix.UDR.Filesys.FS_Rename;
import com.evrerix.UDR.Filesys.FS_Stat;
import com.evrerix.UDR.Filesys.FS_Write;
import com.evrerix.UDR.Gateway.GWY_Execute;
import com.evrerix.UDR.Gateway.GWY_IPmReadSettings;
import com.evrerix.UDR.Gateway.GWY_ReadModuleEERom;
import com.evrerix.UDR.Gateway.GWY_ReadModuleList;
import com.evrerix.UDR.Gateway.GWY_ResetIPm;
import com.evrerix.UDR.UDRLink;
import com.evrerix.UDR.UDRMessage;
import com.evrerix.UDR.UDR_Filesys;
import com.evrerix.UDR.UDR_Gateway;
import com.evrerix.util.Conversion;
import com.evrerix.util.Utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * A Station with a file system and a gateway.
 */
public class DeviceStation extends Station
{
	private static final Logger logger = Logger.getLogger(Utils.thisClassName());
	
	/** Size of each module's EEROM bank. */
	public static final int EEROM_SIZE = 64;
	
	/** The largest data part of a UDR message (its length byte counts 7 more). */
	private static final int MAX_DATA = 248;
	
	/** One I/O module on the gateway; module 0 is the gateway (base) module itself. */
	public static class Module
	{
		public final int serial;
		public final short baseType, moduleType, placement;
		public final byte attributes;
		public final byte[] eerom = new byte[EEROM_SIZE];
		
		Module(int serial, int function, int ioCount, int placement)
		{
			this.serial = serial;
			this.baseType = (short)(0x0100 | function);
			this.moduleType = (short)((V_PROD_CODE << 8) | function);
			this.attributes = (byte)(GWY_ReadModuleList.M_ONLINE | GWY_ReadModuleList.M_CONFIGURED);
			this.placement = (short)placement;
			
			// EEROM: serial, base type, module type and point count, the rest erased
			Arrays.fill(eerom, (byte)0xFF);
			Conversion.intToBytes(eerom, 0, serial);
			Conversion.shortToBytes(eerom, 4, baseType);
			Conversion.shortToBytes(eerom, 6, moduleType);
			Conversion.shortToBytes(eerom, 8, (short)ioCount);
		}
	}
	
	private final MessageDispatcher dispatcher;
	private final MessageListener front;
	private final RamDisk disk = new RamDisk();
	private final List<Module> modules = new ArrayList<Module>();
	
	private int gatewayResets = 0;
	private byte lastIPmReset = -1;
	
	/** The IPm's settings (the IPm is the gateway module). */
	private final int ipAddr = 0x7F000001, netMask = 0xFF000000;
	
	public DeviceStation(MessageDispatcher dispatcher, short id, short dIn, short dOut,
			short aIn, short aOut)
	{
		super(dispatcher, id, dIn, dOut, aIn, aOut);
		this.dispatcher = dispatcher;
		
		int serial = 0x00A50000 | id;
		modules.add(new Module(serial, 0, 0, 0));
		int[] counts = { dIn, dOut, aIn, aOut };
		int[] functions = { BussedConnection.T_DI, BussedConnection.T_DO,
							BussedConnection.T_AI, BussedConnection.T_AO };
		for (int i = 0; i < counts.length; i++)
		{
			if (counts[i] > 0)
				modules.add(new Module(serial + ((modules.size()) << 8), functions[i], counts[i],
						modules.size()));
		}
		
		// Station answers what it knows and NAKs the rest, so a front listener takes its place
		// with the dispatcher: file system and gateway requests are answered here, the rest is
		// handed on to the Station.
		dispatcher.unregisterListener(this);
		front = new MessageListener()
		{
			@Override
			public short getID()
			{
				return DeviceStation.this.getID();
			}
			
			@Override
			public void handleMessage(MessageDispatcher.Message msg)
			{
				UDRMessage in = msg.msg;
				boolean forMe = (in.getDestination() == UDRMessage.STA_ANY) || (in.getDestination() == getID());
				
				if (forMe && ((in instanceof UDR_Filesys) || (in instanceof UDR_Gateway)))
					answer(msg);
				else
					DeviceStation.this.handleMessage(msg);
			}
		};
		dispatcher.registerListener(front);
	}
	
	/** Stop answering (the dispatcher and its links stay). */
	public void close()
	{
		dispatcher.unregisterListener(front);
		setStatus(S_HALT);
	}
	
	public int getGatewayResets()
	{
		return gatewayResets;
	}
	
	/** @return The options of the last IPm reset, or -1. */
	public byte getLastIPmReset()
	{
		return lastIPmReset;
	}
	
	private void answer(MessageDispatcher.Message msg)
	{
		UDRMessage reply;
		
		try
		{
			reply = (msg.msg instanceof UDR_Filesys) ? fileRequest((UDR_Filesys)msg.msg)
					: gatewayRequest((UDR_Gateway)msg.msg);
		}
		catch (RuntimeException e)
		{
			logger.warn("Bad request", e);
			reply = msg.msg.nAcknowledge();
		}
		
		// A gateway reset is not answered
		if (reply != null)
			send(new MessageDispatcher.Message(reply, msg.handler, msg.addr, msg.port));
	}
	
	private static boolean validOpenMode(byte mode)
	{
		return (mode == FS_Create.O_RDWR) ||
			   ((mode >= FS_Create.O_RDONLY) && (mode <= FS_Create.O_TRUNCATE));
	}
	
	/* ################ FILE SYSTEM ################ */
	
	private UDRMessage fileRequest(UDR_Filesys req)
	{
		switch (req.getSubCommand())
		{
		case UDR_Filesys.C_CREATE:
		{
			FS_Create r = (FS_Create)req;
			if (!validOpenMode(r.getMode()))
				return r.acknowledge(FS_Create.E_INVALID_OPTION, -1);
			
			int alias = disk.create(r.getFileName(), r.getSize(), getTime(), r.getMode());
			if (alias == -1)
				return r.acknowledge(FS_Create.E_FAILED_TO_CREATE, -1);
			if (alias == -2)
				return r.acknowledge(FS_Create.E_UNABLE_TO_ALLOCATE, -1);
			return r.acknowledge(FS_Create.E_NO_ERROR, alias);
		}
		
		case UDR_Filesys.C_GETALIAS:
		{
			FS_GetAlias r = (FS_GetAlias)req;
			if (!validOpenMode(r.getMode()))
				return r.acknowledge(FS_GetAlias.E_INVALID_OPTION, -1);
			
			int alias = disk.open(r.getFileName());
			if (alias == -1)
				return r.acknowledge(FS_GetAlias.E_FAILED_TO_OPEN, -1);
			if ((r.getMode() == FS_GetAlias.O_TRUNCATE) && (disk.file(alias) != null))
				disk.file(alias).data = new byte[0];
			return r.acknowledge(FS_GetAlias.E_NO_ERROR, alias);
		}
		
		case UDR_Filesys.C_CLOSEALIAS:
		{
			FS_CloseAlias r = (FS_CloseAlias)req;
			return disk.close(r.getAlias()) ? r.acknowledge() : r.nAcknowledge();
		}
		
		case UDR_Filesys.C_READ:
		{
			FS_Read r = (FS_Read)req;
			RamDisk.Entry file = disk.file(r.getAlias());
			
			// One answer block per requested block
			Object[] more = new Object[(r.getBlockCount() - 1) * 4];
			byte[][] data = new byte[r.getBlockCount()][];
			byte[] errors = new byte[data.length];
			for (int b = 0; b < data.length; b++)
			{
				data[b] = (file == null) ? null : disk.read(file, r.getPosition(b), r.getNumber(b));
				errors[b] = (file == null) ? FS_Read.E_INVALID_ALIAS
						: ((data[b] == null) ? FS_Read.E_SEEK_ERROR : FS_Read.E_NO_ERROR);
				if (data[b] == null)
					data[b] = new byte[0];
				
				if (b > 0)
				{
					more[(b - 1) * 4] = errors[b];
					more[(b - 1) * 4 + 1] = r.getPosition(b);
					more[(b - 1) * 4 + 2] = data[b].length;
					more[(b - 1) * 4 + 3] = data[b];
				}
			}
			
			return r.acknowledge(r.getAlias(), errors[0], r.getPosition(0),
					(short)data[0].length, data[0], more);
		}
		
		case UDR_Filesys.C_WRITE:
		{
			FS_Write r = (FS_Write)req;
			RamDisk.Entry file = disk.file(r.getAlias());
			
			Object[] more = new Object[(r.getBlockCount() - 1) * 4];
			byte[] errors = new byte[r.getBlockCount()];
			short[] counts = new short[errors.length];
			for (int b = 0; b < errors.length; b++)
			{
				int n = (file == null) ? -1 : disk.write(file, r.getPosition(b), r.getData(b), getTime());
				errors[b] = (file == null) ? FS_Write.E_INVALID_ALIAS
						: ((n < 0) ? FS_Write.E_SEEK_ERROR : FS_Write.E_NO_ERROR);
				counts[b] = (short)Math.max(n, 0);
				
				if (b > 0)
				{
					more[(b - 1) * 4] = errors[b];
					more[(b - 1) * 4 + 1] = r.getPosition(b);
					more[(b - 1) * 4 + 2] = counts[b];
					more[(b - 1) * 4 + 3] = null;
				}
			}
			
			return r.acknowledge(r.getAlias(), errors[0], r.getPosition(0), counts[0], more);
		}
		
		case UDR_Filesys.C_STAT:
		{
			FS_Stat r = (FS_Stat)req;
			String name = disk.name(r.getAlias());
			if (r.getOptions() != FS_Stat.O_NONE)
				return r.acknowledge(FS_Stat.E_INVALID_OPTION, "", 0, 0, (byte)0);
			if (name == null)
				return r.acknowledge(FS_Stat.E_INVALID_ALIAS, "", 0, 0, (byte)0);
			
			RamDisk.Entry file = disk.file(name);
			if (file == null)
				return r.acknowledge(FS_Stat.E_NO_ERROR, name, 0, getTime(), (byte)0);
			return r.acknowledge(FS_Stat.E_NO_ERROR, name, file.data.length, file.time, file.access);
		}
		
		case UDR_Filesys.C_DELETE:
		{
			FS_Delete r = (FS_Delete)req;
			if (r.getOptions() != FS_Delete.O_NONE)
				return r.acknowledge(FS_Delete.E_INVALID_OPTION);
			return r.acknowledge(disk.delete(r.getFileName()) ? FS_Delete.E_NO_ERROR
					: FS_Delete.E_FAILED_TO_DELETE);
		}
		
		case UDR_Filesys.C_RENAME:
		{
			FS_Rename r = (FS_Rename)req;
			if (r.getOptions() != FS_Rename.O_NONE)
				return r.acknowledge(FS_Rename.E_INVALID_OPTION);
			return r.acknowledge(disk.rename(r.getSourcePath(), r.getDestinationPath())
					? FS_Rename.E_NO_ERROR : FS_Rename.E_FAILED);
		}
		
		case UDR_Filesys.C_DIR:
			return dir((FS_Dir)req);
			
		default:
			// Compress, check disk, free space and memory: not asked for by the libraries
			return req.nAcknowledge();
		}
	}
	
	/**
	 * List a directory from the requested position, as many entries as fit; the position in the
	 * answer is where the next request goes on, -1 once the listing is complete.
	 */
	private UDRMessage dir(FS_Dir r)
	{
		byte opts = r.getOptions();
		if ((opts != FS_Dir.O_STANDARD) && (opts != FS_Dir.O_EXTENDED))
			return r.acknowledge(FS_Dir.E_INVALID_OPTION, -1, (byte)0, new byte[0]);
		
		String dir = disk.name(r.getAlias());
		if ((dir == null) || !RamDisk.isDirectory(dir))
			return r.acknowledge(FS_Dir.E_INVALID_ALIAS, -1, (byte)0, new byte[0]);
		
		String prefix = dir.endsWith("/") ? dir : dir + "/";
		List<String> names = disk.list(dir);
		ByteArrayOutputStream entries = new ByteArrayOutputStream();
		int pos = Math.max(r.getPosition(), 0);
		int count = 0;
		
		for (; pos < names.size(); pos++, count++)
		{
			RamDisk.Entry file = disk.file(prefix + names.get(pos));
			byte[] name = names.get(pos).getBytes();
			byte[] entry = new byte[name.length + 1 + ((opts == FS_Dir.O_EXTENDED) ? 28 : 8)];
			
			System.arraycopy(name, 0, entry, 0, name.length);
			int off = name.length + 1;
			Conversion.intToBytes(entry, off, file.data.length);
			Conversion.intToBytes(entry, off + 4, file.time);
			if (opts == FS_Dir.O_EXTENDED)
			{
				Conversion.intToBytes(entry, off + 8, file.time);     // access time
				Conversion.intToBytes(entry, off + 12, file.time);    // modify time
				Conversion.intToBytes(entry, off + 16, 0100644);      // regular file, rw-r--r--
				// uid and gid stay 0
			}
			
			if (6 + entries.size() + entry.length > MAX_DATA)
				break;
			entries.write(entry, 0, entry.length);
		}
		
		return r.acknowledge(FS_Dir.E_NO_ERROR, (pos < names.size()) ? pos : -1, (byte)count,
				entries.toByteArray());
	}
	
	/* ################ GATEWAY ################ */
	
	private UDRMessage gatewayRequest(UDR_Gateway req)
	{
		Module base = modules.get(0);
		
		switch (req.getSubCommand())
		{
		case UDR_Gateway.C_RESET_GATEWAY:
			// The gateway restarts: open aliases are forgotten, and a reset is not answered
			gatewayResets++;
			disk.closeAll();
			logger.info("Gateway reset");
			return null;
			
		case UDR_Gateway.C_RESET_IPM:
		{
			GWY_ResetIPm r = (GWY_ResetIPm)req;
			if (!ipmMatches(r.getSerial()))
				return r.nAcknowledge();
			lastIPmReset = r.getOptions();
			logger.info("IPm reset: " + GWY_ResetIPm.translateOptions(lastIPmReset));
			return r.acknowledge();
		}
		
		case UDR_Gateway.C_IPM_READ_SETTINGS:
		{
			GWY_IPmReadSettings r = (GWY_IPmReadSettings)req;
			if (!ipmMatches(r.getSerial()) ||
				(r.getParameterSelect() != GWY_IPmReadSettings.PS_SERIAL_AND_IP))
				return r.nAcknowledge();
			return r.acknowledge(base.serial, r.getParameterSelect(), getID(), ipAddr, netMask);
		}
		
		case UDR_Gateway.C_EXECUTE:
		{
			GWY_Execute r = (GWY_Execute)req;
			if ((r.getVersion() != GWY_Execute.V_1) || (r.getOptions() != GWY_Execute.O_NONE))
				return r.acknowledge(GWY_Execute.E_UNABLE_TO_EXECUTE, "");
			
			String out = execute(r.getShellCommand());
			if (out == null)
				return r.acknowledge(GWY_Execute.E_UNABLE_TO_EXECUTE,
						r.getShellCommand() + ": not found");
			return r.acknowledge(GWY_Execute.E_NO_ERROR,
					out.substring(0, Math.min(out.length(), 243)));
		}
		
		case UDR_Gateway.C_READ_MODULE_LIST:
		{
			// The list starts at the module with the given serial, or at the gateway module
			GWY_ReadModuleList r = (GWY_ReadModuleList)req;
			int first = 0;
			for (int i = 0; i < modules.size(); i++)
			{
				if (modules.get(i).serial == r.getSerial())
					first = i;
			}
			
			List<Object> more = new ArrayList<Object>();
			for (Module m : modules.subList(first + 1, modules.size()))
				more.addAll(Arrays.asList(m.serial, m.baseType, m.moduleType, m.attributes, m.placement));
			
			Module m = modules.get(first);
			return r.acknowledge(m.serial, m.baseType, m.moduleType, m.attributes, m.placement,
					more.toArray());
		}
		
		case UDR_Gateway.C_READ_MODULE_EEROM:
		{
			// Bank select: bit 0 picks an attached module (1) or the base (0), the rest its number
			GWY_ReadModuleEERom r = (GWY_ReadModuleEERom)req;
			if (r.getSerial() != base.serial)
				return r.nAcknowledge();
			
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			for (int b = 0; b < r.getBlockCount(); b++)
			{
				int bank = r.getBankSelect(b) & 0xFF;
				int index = ((bank & 1) == 1) ? (bank >> 1) + 1 : bank >> 1;
				int offset = r.getOffset(b) & 0xFF, count = r.getCount(b) & 0xFF;
				
				if ((((bank & 1) == 0) && (index != 0)) || (index >= modules.size()) ||
					(offset + count > EEROM_SIZE))
					return r.nAcknowledge();
				out.write(modules.get(index).eerom, offset, count);
			}
			
			return r.acknowledge(out.toByteArray());
		}
		
		default:
			return req.nAcknowledge();
		}
	}
	
	/** The IPm is the gateway module; -1 matches any serial. */
	private boolean ipmMatches(int serial)
	{
		return (serial == GWY_IPmReadSettings.ANY_SERIAL) || (serial == modules.get(0).serial);
	}
	
	/**
	 * Run a command on the IPm's small shell: echo, ls [dir] and cat file.
	 * 
	 * @return The output, or null for an unknown command or missing file.
	 */
	private String execute(String command)
	{
		String[] words = command.trim().split("\\s+", 2);
		String arg = (words.length > 1) ? words[1] : "";
		
		if (words[0].equals("echo"))
			return arg;
		
		if (words[0].equals("ls"))
			return String.join("\n", disk.list(arg.isEmpty() ? FS_Dir.F_BASE : arg));
		
		if (words[0].equals("cat") && (disk.file(arg) != null))
			return new String(disk.file(arg).data);
		
		return null;
	}
	
	/* ################ LAUNCHER ################ */
	
	public static void usage()
	{
		System.err.println("Usage: DeviceStation {com <port>|eth} <myID> <discretesIn> "
				+ "<discretesOut> <analogsIn> <analogsOut>");
		System.err.println("com:  <port> is the path to the com port");
		System.err.println("eth:  listens on UDP port " + UDRLink.UDR_PORT);
	}
	
	public static void main(String[] args) throws IOException
	{
		UDRLink link;
		int a = 0;
		
		if ((args.length == 7) && args[0].equalsIgnoreCase("com"))
			link = new UDRLink(TransportMethod.Serial, args[1]);
		else if ((args.length == 6) && args[0].equalsIgnoreCase("eth"))
			link = new UDRLink(TransportMethod.UDPLoop, "localhost");
		else
		{
			usage();
			System.exit(1);
			return;
		}
		a = args.length - 5;
		
		MessageDispatcher dispatcher = MessageDispatcher.getDispatcher();
		dispatcher.registerHandler(link);
		
		DeviceStation station = new DeviceStation(dispatcher, Short.parseShort(args[a]),
				Short.parseShort(args[a + 1]), Short.parseShort(args[a + 2]),
				Short.parseShort(args[a + 3]), Short.parseShort(args[a + 4]));
		System.out.println("Device station " + station.getID() + " up on " + link.getDescription());
		
		// The dispatcher's threads are daemons: stay up until killed
		while (true)
			Utils.sleep(60000);
	}
}
