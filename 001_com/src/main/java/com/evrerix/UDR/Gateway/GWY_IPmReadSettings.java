package com.evrerix.UDR.Gateway;

import com.evrerix.UDR.UDR_Acknowledge;
import com.evrerix.UDR.UDR_Gateway;
import com.evrerix.util.Conversion;
import com.evrerix.util.Utils;

/*
 * this class only reads the data from the serial number ip address info
 */


public class GWY_IPmReadSettings extends UDR_Gateway {
	/**
	 * Request payload is the serial (4) and parameter select (1). Acknowledgement is serial (0-3),
	 * parameter select (4), station (5-6), IP (7-10) and netmask (11-14). The longer form adds a
	 * second IP (15-18) and a second netmask (19-22).
	 */
	public static final byte PS_SERIAL_AND_IP = (byte)0x00;
	
	public static final int ANY_SERIAL = -1;                  // Matches any serial number
	
	public static int getSerial(UDR_Acknowledge ack) {
		return Conversion.bytesToInt(ack.getData(), 0);
	}
	
	public static byte getParameterSelect(UDR_Acknowledge ack) {
		return ack.getData()[4];
	}
	
	public static short getStationNumber(UDR_Acknowledge ack) {
		return Conversion.bytesToShort(ack.getData(), 5);
	}
	
	public static int getIPAddr(UDR_Acknowledge ack) {
		return Conversion.bytesToInt(ack.getData(), 7);
	}
	
	public static int getNetMask(UDR_Acknowledge ack) {
		return Conversion.bytesToInt(ack.getData(), 11);
	}
	/**
	 * Only the 23-byte acknowledgement carries this field; a 15-byte one is too short for it.
	 */
	public static int getSecondIPAddr(UDR_Acknowledge ack) {
		return Conversion.bytesToInt(ack.getData(), 15);
	}
	
	public static int getSecondNetMask(UDR_Acknowledge ack) {
		return Conversion.bytesToInt(ack.getData(), 19);
	}
	
	public static String translateParameterSelect(byte parameterSelect) {
		switch(parameterSelect) {
			case PS_SERIAL_AND_IP: return "Serial Number and IP data";
			default: return "(Unknown Parameter Select)";
		}
	}
	public GWY_IPmReadSettings(byte[] data) {
		super(C_IPM_READ_SETTINGS);
		
		setData(data);
	}
	
	public GWY_IPmReadSettings(int serialNumber, byte parameterSelect) {
		super(C_IPM_READ_SETTINGS);
		
		// The request is always 5 bytes: serial then parameter select.
		byte[] data = new byte[4 + 1];
		
		Conversion.intToBytes(data, 0, serialNumber);
		data[4] = parameterSelect;
		
		setData(data);
	}
	
	public int getSerial() {
		return Conversion.bytesToInt(getData(), 0);
	}
	
	public byte getParameterSelect() {
		return getData()[4];
	}
	
	/**
	 * Acknowledge the read settings command with a specific set of
	 * settings.
	 * @param serialNumber The serial number.
	 * @param parameterSelect The parameter select.
	 * @param stationNumber The station number.
	 * @param ipAddress The IP address.
	 * @param netMask The netmask.
	 * @return The acknowledgement.
	 */
	public UDR_Acknowledge acknowledge(int serialNumber, byte parameterSelect,
			short stationNumber, int ipAddress, int netMask) {
		
		// 4 + 1 + 2 + 4 + 4 = 15 bytes, carrying one address and netmask.
		byte[] data = new byte[4 + 1 + 2 + 4 + 4];
		
		Conversion.intToBytes(data, 0, serialNumber);
		data[4] = parameterSelect;
		Conversion.shortToBytes(data, 5, stationNumber);
		Conversion.intToBytes(data, 7, ipAddress);
		Conversion.intToBytes(data, 11, netMask);
		
		UDR_Acknowledge ack = new UDR_Acknowledge(data);
		
		// The acknowledgement takes its format, addressing, session and sequence from this
		// request.
		ack.setup(
				getFormat(),
				getDestination(),
				getSource(),
				getSession(),
				getSequence());
		
		return ack;
	}
	// Acknowledge including a second IP address and netmask
	public UDR_Acknowledge acknowledge(int serialNumber, byte parameterSelect,
			short stationNumber, int ipAddress, int netMask, int ipAddress2, int netMask2) {
		
		// 23 bytes: the 15-byte layout followed by the second address and netmask.
		byte[] data = new byte[4 + 1 + 2 + 4 + 4 + 4 + 4];
		
		Conversion.intToBytes(data, 0, serialNumber);
		data[4] = parameterSelect;
		Conversion.shortToBytes(data, 5, stationNumber);
		Conversion.intToBytes(data, 7, ipAddress);
		Conversion.intToBytes(data, 11, netMask);
		Conversion.intToBytes(data, 15, ipAddress2);
		Conversion.intToBytes(data, 19, netMask2);
		
		UDR_Acknowledge ack = new UDR_Acknowledge(data);
		
		ack.setup(
				getFormat(),
				getDestination(),
				getSource(),
				getSession(),
				getSequence());
		
		return ack;
	}
	
	@Override
	public void setSubCommand(byte subcommand) {
		if(subcommand != getSubCommand())
			throw new IllegalArgumentException("Cannot change the subcommand"
					+ " of a specific GWY message");
	}
	
	@Override
	public String getSubCommandString() {
		return "IPm Read Settings";
	}

	@Override
	public String describeData(String indentation) {
		StringBuilder result = new StringBuilder();
		
		byte[] data = getData();
		
		for(int i = 0; i < data.length; i++) {
			result.append(String.format("%sData(%3d):   %s", indentation, i,
					describeByte(data[i])));
			
			if(i == 0)
				result.append(String.format(" Base serial #%d", getSerial()));
			else if(i == 4)
				result.append(String.format(" Parameter Select '%s'",
						translateParameterSelect(getParameterSelect())));
			
			if(i < data.length - 1)
				result.append("\n");
		}
		
		return result.toString();
	}
	
	@Override
	public String describeData(UDR_Acknowledge ack, String indentation) {
		StringBuilder result = new StringBuilder();

		byte[] data = ack.getData();
		
		for(int i = 0; i < data.length; i++) {
			result.append(indentation);
			result.append(String.format("Data(%3d):   ", i) + describeByte(data[i]));
			
			// Each field is annotated at its first byte, and the other bytes are listed plainly.
			// The offset 15 and 19 labels appear only for a 23-byte acknowledgement, because the
			// loop stops at the data length.
			if(i == 0)
				result.append(String.format(" Base Serial Number = %d",
						getSerial(ack)));
			else if(i == 4)
				result.append(String.format(" Parameter Select '%s'",
						translateParameterSelect(getParameterSelect(ack))));
			
			else if(i == 5)
				result.append(String.format(" Station Number = %d",
						getStationNumber(ack)));
			
			else if(i == 7)
				result.append(String.format(" IP Address '%s'",
						Utils.makeIP(getIPAddr(ack))));
			
			else if(i == 11)
				result.append(String.format(" Netmask '%s'",
						Utils.makeIP(getNetMask(ack))));
			else if(i == 15)
				result.append(String.format(" IP Address 2 '%s'", 
					Utils.makeIP(getSecondIPAddr(ack))));
			else if(i == 19)
				result.append(String.format(" Netmask 2 '%s'",
						Utils.makeIP(getSecondNetMask(ack))));
			
			if(i < data.length - 1)
				result.append("\n");
		}

		return result.toString();
	}
}
