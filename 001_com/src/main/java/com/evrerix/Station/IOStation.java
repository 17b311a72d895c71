package com.evrerix.Station;

import com.evrerix.UDR.UDRMessage;
import com.evrerix.UDR.UDR_Acknowledge;
import com.evrerix.UDR.UDR_Version;

/**
 * An IO-Station as UDR defines it. Although nothing within an IO-Station, there
 * is additional information that a reference implementation will want to keep
 * for itself, which is wrapped up in this class.
 */
public class IOStation extends Station {
	/**
	 * Product code and version reported in the reply to a version request.
	 */
	public short V_ProdCode = 0xFE; // 254
	public byte V_Major = 1, V_Minor = 0;
	
	private IOStationUI ui;
	
	public IOStation(MessageDispatcher dispatcher, short id,
			short dis, short dos, IOStationUI ui) {
		this(dispatcher, id, dis, dos, dis, dos, ui);
	}
	
	public IOStation(MessageDispatcher dispatcher, short id,
			short dis, short dos, short ais, short aos,
			IOStationUI ui) {
		super(dispatcher, id, dis, dos, ais, aos);
		this.ui = ui;
	}
	
	@Override
	public UDRMessage receivedVers(UDR_Version vers, UDR_Acknowledge ack) {
		return vers.acknowledge(V_ProdCode, V_Major, V_Minor);
	}
	
	// We will inform the UI that something changed, just in case it needs to know
	
	@Override
	public void changedDI(int index, boolean newValue) {
		// ui must be non-null, because every change callback passes straight to it.
		ui.putDI(this, index, newValue);
	}
	
	@Override
	public void changedDO(int index, boolean newValue) {
		ui.putDO(this, index, newValue);
	}
	
	@Override
	public void changedBI(int byte_, byte newValue) {
		// Each bit of the byte maps to one discrete index, lowest bit first. For example, byte 2
		// with bit 3 set gives DI 19 (2 * 8 + 3).
		for (int i = 0; i < 8; i++) {
			ui.putDI(this, (byte_ * 8) + i, (newValue & (1 << i)) != 0);
		}
	}
	
	@Override
	public void changedBO(int byte_, byte newValue) {
		for (int i = 0; i < 8; i++) {
			ui.putDO(this, (byte_ * 8) + i, (newValue & (1 << i)) != 0);
		}
	}
	
	@Override
	public void changedAI(int index, short newValue) {
		ui.putAI(this, index, newValue);
	}
	
	@Override
	public void changedAO(int index, short newValue) {
		ui.putAO(this, index, newValue);
	}
}
