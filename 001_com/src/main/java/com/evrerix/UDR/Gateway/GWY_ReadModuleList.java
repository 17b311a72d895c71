package com.evrerix.UDR.Gateway;

import com.evrerix.UDR.UDR_Acknowledge;
import com.evrerix.UDR.UDR_Gateway;
import com.evrerix.util.Conversion;

import java.util.Vector;

/**
 * Read the module list, starting at the specified module.
 */
public class GWY_ReadModuleList extends UDR_Gateway {
	/*
	 * Module attribute flags returned in the acknowledgement.
	 */
	public static final byte M_ONLINE = (byte) (1 << 0);
	/**
	 * Each attribute is a single bit, so a module's attributes byte may hold several at once.
	 */
	public static final byte M_CONFIGURED = (byte) (1 << 1);
	public static final byte M_LED_SET = (byte) (1 << 2);
	public static final byte M_WATCHDOG = (byte) (1 << 3);
	public static final byte M_HOLD_IO = (byte) (1 << 4);
	public static final byte M_CONFIGURATION_READ = (byte) (1 << 5);

	/**
	 * Get the number of blocks from an acknowledgement to this message.
	 * 
	 * @param ack
	 *            The acknowledgement.
	 * @return The number of blocks.
	 */
	public static byte getBlockCount(UDR_Acknowledge ack) {
		// Read as a signed byte, so a count above 127 comes back negative unless masked with 0xFF.
		return ack.getData()[0];
	}

	/**
	 * Get the serial number of the specified module from an acknowledgement to
	 * this message.
	 * 
	 * @param ack
	 *            The acknowledgement.
	 * @param module
	 *            Which module to examine (0-indexed).
	 * @return The module's serial number.
	 */
	public static int getSerial(UDR_Acknowledge ack, int module) {
		// Records are 11 bytes after the count byte: serial +0, base type +4, module type +6,
		// attributes +8, placement +9. Module 2's serial is at 1 + 22 = 23.
		return Conversion.bytesToInt(ack.getData(), 1 + (module * 11));
	}

	/**
	 * Get the base type (hardware revision and module function code) of the
	 * specified module from an acknowledgement to this message.
	 * 
	 * @param ack
	 *            The acknowledgement.
	 * @param module
	 *            Which module to examine (0-indexed).
	 * @return The module's base type word.
	 */
	public static short getBaseType(UDR_Acknowledge ack, int module) {
		return Conversion.bytesToShort(ack.getData(), 1 + (module * 11) + 4);
	}

	/**
	 * Get the module type (vendor and module type) of the specified module from
	 * an acknowledgement to this message.
	 * 
	 * @param ack
	 *            The acknowledgement.
	 * @param module
	 *            Which module to examine (0-indexed).
	 * @return The module's type word.
	 */
	public static short getModuleType(UDR_Acknowledge ack, int module) {
		return Conversion.bytesToShort(ack.getData(), 1 + (module * 11) + 6);
	}

	/**
	 * Get the module attributes (online, configured, etc.) of the specified
	 * module from an acknowledgement to this message.
	 * 
	 * @param ack
	 *            The acknowledgement.
	 * @param module
	 *            Which module to examine (0-indexed).
	 * @return The module's attributes byte.
	 */
	public static byte getModuleAttributes(UDR_Acknowledge ack, int module) {
		return ack.getData()[1 + (module * 11) + 8];
	}

	/**
	 * Get the module's placement (coordinates and orientation) from an
	 * acknowledgement to this message.
	 * 
	 * @param ack
	 *            The acknowledgement.
	 * @param module
	 *            Which module to examine (0-indexed).
	 * @return The module's placement word.
	 */
	public static short getPlacement(UDR_Acknowledge ack, int module) {
		return Conversion.bytesToShort(ack.getData(), 1 + (module * 11) + 9);
	}

	/**
	 * Translate a module attributes byte into a human-readable string.
	 * 
	 * @param ack
	 *            The acknowledgement with the attributes byte in it.
	 * @param module
	 *            Which module to examine (0-indexed).
	 * @return A human-readable string describing those attributes.
	 */
	public static String translateModuleAttributes(UDR_Acknowledge ack,
			int module) {
		byte attrs = getModuleAttributes(ack, module);

		return GWY_ReadModuleList.translateModuleAttributes(attrs);
	}

	/**
	 * Translate a module attributes byte into a human-readable string.
	 * 
	 * @param attrs
	 *            The module attributes byte.
	 * @return A human-readable string describing those attributes.
	 */
	public static String translateModuleAttributes(byte attrs) {
		// Only a byte with exactly one flag set gets a name. Online plus Configured (0x03) falls
		// to the default text.
		switch (attrs) {
		case M_ONLINE:
			return "Online";

		case M_CONFIGURED:
			return "Configured";

		case M_LED_SET:
			return "LED Set";

		case M_WATCHDOG:
			return "Watchdog";

		case M_HOLD_IO:
			return "Hold I/O";

		case M_CONFIGURATION_READ:
			return "Configuration Read";

		default:
			return "(Unknown Module Attributes)";
		}
	}

	public GWY_ReadModuleList(byte[] data) {
		super(C_READ_MODULE_LIST);
		this.setData(data);
	}

	/**
	 * The request carries only the 4-byte serial of the module to start listing from.
	 */
	public GWY_ReadModuleList(int serial) {
		super(C_READ_MODULE_LIST);

		byte[] data = new byte[4];

		Conversion.intToBytes(data, 0, serial);

		this.setData(data);
	}

	public int getSerial() {
		return Conversion.bytesToInt(this.getData(), 0);
	}

	/**
	 * Generate an acknowledgement to this message.
	 * 
	 * @param baseSerial
	 *            The serial of the gateway module.
	 * @param baseBaseType
	 *            The base type (hardware revision and module function code) of
	 *            the gateway module.
	 * @param baseModuleType
	 *            The module type (vendor and module type flags) of the gateway
	 *            module.
	 * @param baseModuleAttributes
	 *            The module attributes of the gateway module.
	 * @param basePlacement
	 *            The coordinates and orientation of the gateway module.
	 * @param modules
	 *            Each following module repeats all the parameters to this
	 *            method call other than the base parameters. This follows the
	 *            pattern: int module_serial, short module_baseType, short
	 *            module_moduleType, byte module_attributes, short
	 *            module_placement, repeat...
	 * @return The acknowledgement message.
	 */
	public UDR_Acknowledge acknowledge(int baseSerial, short baseBaseType,
			short baseModuleType, byte baseModuleAttributes,
			short basePlacement, Object... modules) {
		// The base record goes in first so that it becomes module 0 in the acknowledgement.
		Vector<byte[]> vecResp = new Vector<byte[]>();

		// Add the gateway module data
		{
			// 4 + 2 + 2 + 1 + 2 = 11 must stay equal to the stride used by the static getters and
			// describeData.
			byte[] moduleData = new byte[4 + 2 + 2 + 1 + 2];
			int offset = 0;

			Conversion.intToBytes(moduleData, offset, baseSerial);
			offset += 4;

			Conversion.shortToBytes(moduleData, offset, baseBaseType);
			offset += 2;

			Conversion.shortToBytes(moduleData, offset, baseModuleType);
			offset += 2;

			moduleData[offset] = baseModuleAttributes;
			++offset; // Byte

			Conversion.shortToBytes(moduleData, offset, basePlacement);

			vecResp.add(moduleData);
		}

		// Add all the other module data
		for (int i = 0; i < modules.length; /* No incrementor */) {
			byte[] moduleData = new byte[4 + 2 + 2 + 1 + 2];
			int offset = 0;

			// Fetch the parameters from the method call
			int    moduleSerial           = (Integer) modules[i++];
			short  moduleBaseType         = (Short)   modules[i++];
			short  moduleModuleType       = (Short)   modules[i++];
			byte   moduleModuleAttributes = (Byte)    modules[i++];
			short  modulePlacement        = (Short)   modules[i++];

			// Add them to the byte array
			Conversion.intToBytes(moduleData, offset, moduleSerial);
			offset += 4;

			Conversion.shortToBytes(moduleData, offset, moduleBaseType);
			offset += 2;

			Conversion.shortToBytes(moduleData, offset, moduleModuleType);
			offset += 2;

			moduleData[offset] = moduleModuleAttributes;
			++offset; // Byte

			Conversion.shortToBytes(moduleData, offset, modulePlacement);

			vecResp.add(moduleData);
		}

		// Build the final byte array
		byte[] finalData = new byte[1 + (vecResp.size() * 11)];
		// The cast keeps only the low 8 bits, so 256 records would be counted as 0.
		finalData[0] = (byte) vecResp.size();

		int destOffset = 1;
		for (byte[] d : vecResp) {
			System.arraycopy(d, 0, finalData, destOffset, d.length);
			destOffset += d.length;
		}

		// Make the acknowledgement
		UDR_Acknowledge ack = new UDR_Acknowledge(finalData);
		ack.setup(this.getFormat(), this.getDestination(), this.getSource(),
				this.getSession(), this.getSequence());
		return ack;
	}

	@Override
	public void setSubCommand(byte subCommand) {
		if (subCommand != this.getSubCommand()) {
			throw new IllegalArgumentException(
					"Cannot change the subcommand of a specific GWY message");
		}
	}

	@Override
	public String getSubCommandString() {
		return "Read Module List";
	}

	@Override
	public String describeData(String prefix) {
		StringBuilder b = new StringBuilder();
		byte[] data = this.getData();

		for (int i = 0; i < data.length; ++i) {
			b.append(prefix);
			b.append(String.format("Data(%3d):   ", i)
					+ describeByte(data[i]));

			if (i == 0) {
				b.append(String.format(" Starting Module Base Serial = %d",
						this.getSerial()));
			}

			if (i < data.length - 1) {
				b.append("\n");
			}
		}

		return b.toString();
	}

	@Override
	public String describeData(UDR_Acknowledge ack, String prefix) {
		StringBuilder b = new StringBuilder();
		byte[] data = ack.getData();
		int moduleNum = 0;

		// n marks the first byte of the current record. After the placement at n + 9, the next
		// record starts at n + 11, which is i + 2.
		for (int i = 0, n = 1; i < data.length; ++i) {
			b.append(prefix);
			b.append(String.format("Data(%3d):   ", i)
					+ describeByte(data[i]));

			if (i == 0) {
				b.append(String.format(" Number of blocks"));
			} else if (i == n) {
				b.append(String.format(" Module serial = %d",
						getSerial(ack, moduleNum)));
			} else if (i == n + 4) {
				b.append(String.format(" Base type word = %d",
						getBaseType(ack, moduleNum)));
			} else if (i == n + 6) {
				b.append(String.format(" Module type word = %d",
						getModuleType(ack, moduleNum)));
			} else if (i == n + 8) {
				b.append(String.format(" Module attributes '%s'",
						getModuleAttributes(ack, moduleNum)));
			} else if (i == n + 9) {
				b.append(String.format(" Coordinates & orientation = %d",
						getPlacement(ack, moduleNum)));

				// Advance the reference point past the placement word
				n = i + 2;
				moduleNum += 1;
			}

			if (i < data.length - 1) {
				b.append("\n");
			}
		}

		return b.toString();
	}
}
