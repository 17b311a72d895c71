package com.evrerix.bep;

import com.evrerix.gps.NMEAParser;
import com.evrerix.gps.TAIPParser;
import com.evrerix.io.LimitedInputStream;
import com.evrerix.util.Conversion;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * A GPS payload.
 */
public class GPSPayload_v1 extends PayloadNode {
    /**
     * The mask has only lower 32 bits, so GPS lives in the primary payload indicator and cannot be
     * carried by an ACK. Bits 0-1 hold the version, and 0x0001 fits inside 0x0003 as registration
     * requires.
     */
    private static final int MASK_GPS = 0x0003;
    private static final int MASKED_VERSION = 0x0001;

    static {
        // This uses the caller-detecting overload, so it has to run inside this class's own
        // initializer.
        BEPMessage.registerNodeType(MASK_GPS, MASKED_VERSION);
    }

    @Override
    protected void readData(DataInputStream dis) throws IOException {
        try {
            // Read up to 1024 of the bytes we are given
            int len = Conversion.reverse(dis.readShort()) & 0xffff;
            // A nested limit keeps reads inside this payload so the next node starts at the right
            // byte.
            LimitedInputStream lis = new LimitedInputStream(dis);
            lis.setLimit(len);
            try {
                DataInputStream dis2 = new DataInputStream(lis);

                // At most 1024 bytes are kept and the rest is skipped by discardToCompletion, so a
                // longer reading is truncated and re-encodes shorter. Example: len 1500 keeps 1024
                // bytes.
                byte[] bytes = new byte[Math.min(1024, len)];
                dis2.readFully(bytes);

                // The bytes are decoded with the platform default charset, the same one getBytes
                // and getLength use for encoding.
                gpsData = new String(bytes);
            }
            finally {
                lis.discardToCompletion();
            }
        }
        catch (IOException ioe) {
            throw new IOException("Badly formatted GPS (GP1) data", ioe);
        }
    }

    private String gpsData;

    /**
     * gpsData stays null until readData runs, and getLength and getBytes need it set.
     */
    public GPSPayload_v1() {}

    public GPSPayload_v1(String gpsData) {
        this.gpsData = gpsData;
    }

    /**
     * The layout mirrors readData: a 2-byte little-endian length, then the data. Example: "ABC"
     * gives 5 bytes with a length field of 3.
     */
    @Override
    public byte[] getBytes() {
        // 2 for the length field
        byte[] arr = new byte[getLength()];

        // Put in the GPS data length
        Conversion.shortToBytesLE(arr, 0, (short)((arr.length - 2) & 0xffff));

        // Copy in all the GPS data
        System.arraycopy(gpsData.getBytes(), 0, arr, 2, arr.length - 2);

        return arr;
    }

    /**
     * Get the raw GPS data.
     * 
     * @return A raw string representing a compound GPS message.
     */
    public String getGPSData() {
        return gpsData;
    }

    /**
     * Get the latitude provided by this reading.
     * 
     * @return The latitude in this GPS reading, or NaN if a latitude could not be determined.
     */
    public float getLatitude() {
        // Try the NMEA parser
        NMEAParser nmea = new NMEAParser(gpsData);
        // The first NMEA sentence carrying a position wins. TAIP is tried only when no NMEA
        // sentence matched.
        for (NMEAParser.NMEAMessage msg : nmea) {
            if (msg instanceof NMEAParser.GLLMessage) {
                return orNaN(((NMEAParser.GLLMessage)msg).getLatitude());
            }
            else if (msg instanceof NMEAParser.GGAMessage) {
                return orNaN(((NMEAParser.GGAMessage)msg).getLatitude());
            }
            else if (msg instanceof NMEAParser.RMCMessage) {
                return orNaN(((NMEAParser.RMCMessage)msg).getLatitude());
            }
        }

        // Try the TAIP parser
        TAIPParser taip = new TAIPParser(gpsData);
        for (TAIPParser.TAIPMessage msg : taip) {
            if (msg instanceof TAIPParser.RPVMessage) {
                return ((TAIPParser.RPVMessage)msg).getLatitude();
            }
        }

        return Float.NaN;
    }

    /**
     * Get the longitude provided by this reading.
     * 
     * @return The longitude in this GPS reading, or NaN if a longitude could not be determined.
     */
    public float getLongitude() {
        // Try the NMEA parser
        NMEAParser nmea = new NMEAParser(gpsData);
        for (NMEAParser.NMEAMessage msg : nmea) {
            if (msg instanceof NMEAParser.GLLMessage) {
                return orNaN(((NMEAParser.GLLMessage)msg).getLongitude());
            }
            else if (msg instanceof NMEAParser.GGAMessage) {
                return orNaN(((NMEAParser.GGAMessage)msg).getLongitude());
            }
            else if (msg instanceof NMEAParser.RMCMessage) {
                return orNaN(((NMEAParser.RMCMessage)msg).getLongitude());
            }
        }

        // Try the TAIP parser
        TAIPParser taip = new TAIPParser(gpsData);
        for (TAIPParser.TAIPMessage msg : taip) {
            if (msg instanceof TAIPParser.RPVMessage) {
                return ((TAIPParser.RPVMessage)msg).getLongitude();
            }
        }

        return Float.NaN;
    }

    /**
     * Get the altitude reported by this reading.
     * 
     * @return The altitude (above the MSL) in meters, or NaN if an altitude could not be
     *         determined.
     */
    public float getAltitude() {
        // Only GGA carries altitude, and TAIP is not consulted.
        NMEAParser nmea = new NMEAParser(gpsData);
        for (NMEAParser.NMEAMessage msg : nmea) {
            if (msg instanceof NMEAParser.GGAMessage) {
                return orNaN(((NMEAParser.GGAMessage)msg).getAntennaAltitude());
            }
        }

        return Float.NaN;
    }

    /**
     * Get the heading reported by this reading.
     * 
     * @return The heading in degrees (roughly north-relative), or NaN if the reading did not
     *         contain a valid heading.
     */
    public float getHeading() {
        // Try the NMEA parser
        NMEAParser nmea = new NMEAParser(gpsData);
        for (NMEAParser.NMEAMessage msg : nmea) {
            if (msg instanceof NMEAParser.RMCMessage) {
                return orNaN(((NMEAParser.RMCMessage)msg).getHeading());
            }
            else if (msg instanceof NMEAParser.VTGMessage) {
                return orNaN(((NMEAParser.VTGMessage)msg).getTrueHeading());
            }
        }

        // Try the TAIP parser
        TAIPParser taip = new TAIPParser(gpsData);
        for (TAIPParser.TAIPMessage msg : taip) {
            if (msg instanceof TAIPParser.RPVMessage) {
                return ((TAIPParser.RPVMessage)msg).getHeading();
            }
        }

        return Float.NaN;
    }

    /**
     * Get the vehicle's speed.
     * 
     * @return The speed in kilometers per hour, or NaN if the reading did not contain a valid
     *         speed.
     */
    public float getKphSpeed() {
        // Try the NMEA parser
        NMEAParser nmea = new NMEAParser(gpsData);
        for (NMEAParser.NMEAMessage msg : nmea) {
            if (msg instanceof NMEAParser.RMCMessage) {
                // RMC reports knots, and 1 knot is 1.852 km/h, so 10 knots returns 18.52.
                return orNaN(((NMEAParser.RMCMessage)msg).getKnotSpeed()) * 1.852f;
            }
            else if (msg instanceof NMEAParser.VTGMessage) {
                return orNaN(((NMEAParser.VTGMessage)msg).getKphSpeed());
            }
        }

        // Try the TAIP parser
        TAIPParser taip = new TAIPParser(gpsData);
        for (TAIPParser.TAIPMessage msg : taip) {
            if (msg instanceof TAIPParser.RPVMessage) {
                // TAIP reports mph, and 1 mile is 1.609344 km, so 60 mph returns about 96.56.
                return ((TAIPParser.RPVMessage)msg).getMphSpeed() * 1.609344f;
            }
        }

        return Float.NaN;
    }

    /** The parser gives null for a field it could not read; the getters report that as NaN. */
    private static float orNaN(Float value) {
        return value == null ? Float.NaN : value;
    }

    @Override
    public int getLength() {
        // Length of the GPS data, plus 2 for the length field (which itself doesn't count)
        return 2 + gpsData.getBytes().length;
    }

    @Override
    public int getPosition() {
        // This is the sort key against other payloads and fixes where this payload's bytes sit in
        // the message.
        return 4;
    }

    @Override
    public int getPayloadIndicator() {
        // The indicator is the version within the MASK_GPS bits, which BEPMessage ORs into the
        // primary field.
        return MASKED_VERSION;
    }

    @Override
    public long getMask() {
        return MASK_GPS;
    }

    @Override
    public String toString(int indent) {
        return "";
    }
}
