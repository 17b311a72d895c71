package com.evrerix.Example;

/**
 * Called with the station GUI whose busType and busIndex were just set.
 */
public interface BusListener {
    /** Called when the bus connection changes. */
    void busChanged(IOStationGUI changedStation);
}
