package com.evrerix.Station;

/**
 * The IO Library will use this interface to inform the UI when values changes.
 */
public interface IOStationUI {
	/**
	 * Called when the value of a discrete input changes.
	 * @param station The station whose discrete input changed.
	 * @param index The index of the input that changed.
	 * @param newValue The new value of the input.
	 */
	public void putDI(IOStation station, int index, boolean newValue);
	
	/**
	 * Called when the value of a discrete output changes.
	 * @param station The station whose discrete output changed.
	 * @param index The index of the output that changed.
	 * @param newValue The new value of the output.
	 */
	public void putDO(IOStation station, int index, boolean newValue);
	
	/**
	 * Called when the value of an analog input changes.
	 * @param station The station whose analog input changed.
	 * @param index The index of the input that changed.
	 * @param newValue The new value of the input.
	 */
	public void putAI(IOStation station, int index, short newValue);
	
	/**
	 * Called when the value of an analog output changes.
	 * @param station The station whose analog output changed.
	 * @param index The index of the output that changed.
	 * @param newValue The new value of the output.
	 */
	public void putAO(IOStation station, int index, short newValue);
}
