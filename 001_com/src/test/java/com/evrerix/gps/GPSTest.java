package com.evrerix.gps;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/** NMEA and TAIP sentences parse into positions, and GPSLib fills its map. */
public class GPSTest {
    private static final String NMEA =
        "$GPGGA,123519,4807.038,N,01131.000,E,1,08,0.9,545.4,M,46.9,M,,*47\r\n"
            + "$GPGLL,4916.45,N,12311.12,W,225444,A*31\r\n"
            + "$GPGSA,A,3,04,05,,09,12,,,24,,,,,2,3,4*24\r\n"
            + "$GPGSV,2,1,08,01,40,083,46,02,17,308,41,12,07,344,39,14,22,228,45*75\r\n"
            + "$GPRMC,225446,A,4916.45,N,12311.12,W,000.5,054.7,191194,020.3,E*68\r\n"
            + "$GPVTG,054.7,T,034.4,M,005.5,N,010.2,K*48\r\n"
            + "$GPZDA,201530.00,04,07,2002,00,00*60\r\n"
            + "$GPGGA,123519,4807.038,N,01131.000,E,1,08,0.9,545.4,M,46.9,M,,*00\r\n";

    @Test
    public void nmeaAndTaipParseIntoPositionsAndTheMap() {
        List<String> types = new ArrayList<String>();
        for (NMEAParser.NMEAMessage m : new NMEAParser(NMEA)) types.add(m.type);
        // The last line's checksum is wrong, so it is dropped
        assertEquals("[GGA, GLL, GSA, GSV, RMC, VTG, ZDA]", types.toString());

        NMEAParser.GGAMessage gga =
            (NMEAParser.GGAMessage)new NMEAParser(NMEA).iterator().next();
        assertEquals(48.1173f, gga.getLatitude(), 1e-4f);
        assertEquals(NMEAParser.GGAMessage.QualityIndicator.GPSFix, gga.getQuality());

        Map<String, String> props = new HashMap<String, String>();
        GPSLib.parseGPSData(NMEA, props);
        // GLL and RMC come after GGA and put the western position
        assertEquals(49.274166f, Float.parseFloat(props.get("Latitude")), 1e-4f);
        assertEquals(-123.18533f, Float.parseFloat(props.get("Longitude")), 1e-4f);
        assertEquals("545.4", props.get("Altitude"));
        assertEquals("8", props.get("GPS Satellite Count"));
        assertEquals("3D Fix", props.get("GPS Fix Mode"));
        assertEquals("9", props.get("GPS Sat 4 ID"));
        assertEquals("228", props.get("GPS Sat 1.4 Azimuth"));
        assertEquals("10.2", props.get("GPS Speed km/h"));
        assertEquals("54.7", props.get("GPS True Heading"));
        assertEquals(String.valueOf(20 * 3600000L + 15 * 60000L + 30000L), props.get("GPS Time"));

        TAIPParser.RPVMessage rpv = (TAIPParser.RPVMessage)new TAIPParser(
            ">RPV15714+3739438-1220384601512612;ID=1234*44<>RPV1").iterator().next();
        assertEquals(37.39438f, rpv.getLatitude(), 1e-5f);
        assertEquals(-122.03846f, rpv.getLongitude(), 1e-5f);
        assertEquals(15f, rpv.getMphSpeed(), 0f);
        assertEquals(126f, rpv.getHeading(), 0f);
        assertEquals(15714000L, rpv.getTimestamp());
    }

    @Test
    public void gsaDilutionsKeepTheirDecimals() {
        Map<String, String> props = new HashMap<String, String>();
        GPSLib.parseGPSData("$GPGSA,A,3,04,05,,09,12,,,24,,,,,2.5,1.3,2.1*39\r\n", props);
        assertEquals("2.5", props.get("GPS PDOP"));
        assertEquals("1.3", props.get("GPS HDOP"));
        assertEquals("2.1", props.get("GPS VDOP"));
    }

    @Test
    public void taipChecksumTakesInTheStar() throws Exception {
        // The protocol manual's example
        TAIPParser.TAIPMessage.makeTAIPMessage(">SRM;ID_FLAG=T;*6F<");
        assertEquals("Bad CRC", assertThrows(java.io.IOException.class,
            () -> TAIPParser.TAIPMessage.makeTAIPMessage(">SRM;ID_FLAG=T;*EF<")).getMessage());
    }
}
