package com.evrerix.Modem;

import static org.junit.Assert.*;

import org.junit.Test;

/** Both kinds of device ID (ESN, IMEI) parse and format. */
public class DeviceIDTest {
    @Test
    public void esnAndImeiParseAndFormat() {
        DeviceID esn = DeviceID.parseDeviceID("00312345678");
        assertEquals((3L << 24) | 12345678L, esn.longValue());
        assertEquals("03BC614E", esn.toString());
        assertEquals("00312345678", esn.toAlternateString());
        assertEquals(esn, DeviceID.parseDeviceID("03BC614E"));

        DeviceID imei = DeviceID.parseDeviceID("353169006540284");
        assertEquals(353169006540284L, imei.longValue());
        assertEquals("353169006540284", imei.toString());
        assertEquals("353169006540284", imei.toAlternateString());
        for (String bad : new String[] { "25612345678", "00316777216", "1234" }) {
            try {
                DeviceID.parseDeviceID(bad);
                fail(bad);
            }
            catch (NumberFormatException expected) {
            }
        }
    }

    @Test
    public void imeiWithBits40To47ClearFormatsAsDecimalAndConvertsWhole() {
        DeviceID imei = DeviceID.parseDeviceID("282000000000000");
        assertEquals("282000000000000", imei.toString());
        assertEquals("282000000000000", imei.toAlternateString());
        assertEquals(2.82e14f, imei.floatValue(), 0f);
    }
}
