package com.evrerix.gps;

import com.evrerix.util.Conversion;
import com.evrerix.util.Utils;

import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Library of methods for parsing GPS information in a format-neutral way.
 *
 */
public class GPSLib {
	private static final Logger logger =
		Logger.getLogger(Utils.thisClassName());

	/**
	 * Parse raw GPS data, and put the properties in the map.
	 *
	 * <p>Supports NMEA. Expects <code>data</code> to be just the NMEA
	 * message.</p>
	 *
	 * @param data The GPS data.
	 * @param props The map to store properties in.
	 */
	public static void parseGPSData (String data, Map<String, String> props)
	{
		// A null string throws NullPointerException. Data starting with neither "$" nor ">" is
		// dropped without logging, and TAIP data is only logged.
		if (data.startsWith("$")) {
			// NMEA
			parseGPSData(new NMEAParser(data), props);
		} else if (data.startsWith(">")) {
			// TAIP
			logger.info("Ignoring TAIP data");
		}
	}

	/**
	 * Parse GPS data in NMEA format, and put the properties in a map.
	 *
	 * @param parser The {@link NMEAParser} containing the NMEA data.
	 * @param props The map to store properties in.
	 */
	public static void parseGPSData (NMEAParser parser, Map<String, String> props)
	{
		// Messages are applied in order, and several types share keys such as Latitude, GPS Time,
		// GPS HDOP, GPS Speed km/h and GPS True Heading. The last message that carries a value
		// wins.
		for (NMEAParser.NMEAMessage msg : parser) {
			if (msg instanceof NMEAParser.GGAMessage) {
				logger.debug("GGA message: " + msg.text);

				parseNMEA_GGA((NMEAParser.GGAMessage)msg, props);
			} else if (msg instanceof NMEAParser.GLLMessage) {
				logger.debug("GLL message: " + msg.text);

				parseNMEA_GLL((NMEAParser.GLLMessage)msg, props);
			} else if (msg instanceof NMEAParser.GSAMessage) {
				logger.debug("GSA message: " + msg.text);

				parseNMEA_GSA((NMEAParser.GSAMessage)msg, props);
			} else if (msg instanceof NMEAParser.GSVMessage) {
				logger.debug("GSV message: " + msg.text);

				parseNMEA_GSV((NMEAParser.GSVMessage)msg, props);
			} else if (msg instanceof NMEAParser.RMCMessage) {
				logger.debug("RMC message: " + msg.text);

				parseNMEA_RMC((NMEAParser.RMCMessage)msg, props);
			} else if (msg instanceof NMEAParser.VTGMessage) {
				logger.debug("VTG message: " + msg.text);

				parseNMEA_VTG((NMEAParser.VTGMessage)msg, props);
			} else if (msg instanceof NMEAParser.ZDAMessage) {
				logger.debug("ZDA message: " + msg.text);

				parseNMEA_ZDA((NMEAParser.ZDAMessage)msg, props);
			} else {
				// Other message types are logged and skipped.
				logger.debug("Non-implemented NMEA message type: " + msg.type);
			}
		}
	}

	/**
	 * Parse out data from a GGA NMEA message, putting the properties into
	 * <code>props</code>.
	 *
	 * @param msg The GGA message.
	 * @param props The map to put properties into.
	 */
	public static void parseNMEA_GGA (NMEAParser.GGAMessage msg,
		Map<String, String> props)
	{
		// Check Latitude and Longitude
		putProperty(props, "Latitude", msg.getLatitude(),
			"GGA message missing latitude");

		putProperty(props, "Longitude", msg.getLongitude(),
			"GGA message missing longitude");

		// Check Timestamp
		putProperty(props, "GPS Time",
			msg.getTimestamp(), // Automatically converted to a String
			"GGA message missing timestamp");

		// Check Quality
		putProperty(props, "GPS Fix Quality", msg.getQuality(),
			"GGA message missing fix quality");

		// Check Satellites
		putProperty(props, "GPS Satellite Count", msg.getSatellites(),
			"GGA message missing satellite count");

		// Check Dilution
		putProperty(props, "GPS HDOP", msg.getHorizontalDilution(),
			"GGA message missing HDOP");

		// Check Antenna Altitude
		putProperty(props, "Altitude", msg.getAntennaAltitude(),
			"GGA message missing altitude");

		// Check Geoidal Separation
		putProperty(props, "GPS Geoidal Separation",
			msg.getGeoidalSeparation(),
			"GGA message missing geoidal separation");

		// Check Differential Reference Station ID
		putProperty(props, "GPS Differential Reference Station ID",
			msg.getDifferentialReferenceStationID(),
			"GGA message missing differential reference station ID");
	}

	/**
	 * Parse out data from a GLL NMEA message, putting the properties into
	 * <code>props</code>.
	 *
	 * @param msg The GLL message.
	 * @param props The map to put properties into.
	 */
	public static void parseNMEA_GLL (NMEAParser.GLLMessage msg,
		Map<String, String> props)
	{
		// Check valid status before doing anything else
		if (!msg.isValid()) {
			// An invalid fix leaves props untouched, including values set by earlier messages.
			return;
		}

		// Check Latitude and Longitude
		putProperty(props, "Latitude", msg.getLatitude(),
			"GLL message missing latitude");

		putProperty(props, "Longitude", msg.getLongitude(),
			"GLL message missing longitude");

		// Check Timestamp
		putProperty(props, "GPS Time",
			msg.getTimestamp(), // Automatically converted to a String
			"GLL message missing timestamp");
	}

	/**
	 * Parse out data from a GSA NMEA message, putting the properties into
	 * <code>props</code>.
	 *
	 * @param msg The GSA message.
	 * @param props The map to put properties into.
	 */
	public static void parseNMEA_GSA (NMEAParser.GSAMessage msg,
		Map<String, String> props)
	{

		// Manual mode
		putProperty(props, "GPS Manual Mode", msg.isManualMode(),
			"GSA message missing manual mode indicator");

		// Fix mode
		putProperty(props, "GPS Fix Mode", msg.getFixMode(),
			"GSA message missing fix mode");

		// Satellite IDs
		for (int i = 0; i < msg.getSatelliteIDCount(); ++i) {
			// Both null and -1 count as an empty slot. Nothing is stored for that slot, so a value
			// from an earlier GSA message stays in place.
			if (msg.getSatelliteID(i) == null
				|| msg.getSatelliteID(i) == -1)
			{
				logger.debug("GSA message missing satellite ID #"
					+ (i+1));
			} else {
				// Keys use 1-based slot numbers: "GPS Sat 4 ID" holds the ID in slot 4.
				props.put("GPS Sat " + (i+1) + " ID",
					"" + msg.getSatelliteID(i));
			}
		}

		// PDOP
		putProperty(props, "GPS PDOP", msg.getPDOP(),
			"GSA message missing PDOP");

		// HDOP
		putProperty(props, "GPS HDOP", msg.getHDOP(),
			"GSA message missing HDOP");

		// VDOP
		putProperty(props, "GPS VDOP", msg.getVDOP(),
			"GSA message missing VDOP");
	}

	/**
	 * Parse out data from a GSV NMEA message, putting the properties into
	 * <code>props</code>.
	 *
	 * @param msg The GSV message.
	 * @param props The map to put properties into.
	 */
	public static void parseNMEA_GSV (NMEAParser.GSVMessage msg,
		Map<String, String> props)
	{
		// The message index keeps satellites from different GSV messages apart. For example, the
		// second satellite of message 3 is stored as "GPS Sat 3.2 PRN".
		int msgNum = msg.getMessageIndex();
		// Satellite numbering restarts at 1 in each message.
		int satCount = 0;

		// Properties are named GPS Sat <message>.<satellite> for each
		// satellite: PRN, elevation, azimuth and SNR
		Iterator<?> sats = msg.getSatellites();
		while (sats.hasNext()) {
			NMEAParser.GSVMessage.Satellite sat =
				(NMEAParser.GSVMessage.Satellite)sats.next();
			++satCount;
			int satNum = satCount;

			// Each field is stored or logged on its own, so one missing field does not drop the
			// others.
			putProperty(props,
				String.format("GPS Sat %d.%d PRN", msgNum, satNum),
				sat.prn,
				String.format(
					"GSV message %d of %d missing PRN of satellite %d",
					msgNum, msg.getMessageCount(), satNum));

			putProperty(props,
				String.format("GPS Sat %d.%d Elevation", msgNum, satNum),
				sat.elevation,
				String.format(
					"GSV message %d of %d missing Elevation of satellite %d",
					msgNum, msg.getMessageCount(), satNum));

			putProperty(props,
				String.format("GPS Sat %d.%d Azimuth", msgNum, satNum),
				sat.azimuth,
				String.format(
					"GSV message %d of %d missing Azimuth of satellite %d",
					msgNum, msg.getMessageCount(), satNum));

			putProperty(props,
				String.format("GPS Sat %d.%d SNR", msgNum, satNum),
				sat.snr,
				String.format(
					"GSV message %d of %d missing SNR of satellite %d",
					msgNum, msg.getMessageCount(), satNum));
		}
	}

	/**
	 * Parse out data from a RMC NMEA message, putting the properties into
	 * <code>props</code>.
	 *
	 * @param msg The RMC message.
	 * @param props The map to put properties into.
	 */
	public static void parseNMEA_RMC (NMEAParser.RMCMessage msg,
		Map<String, String> props)
	{
		// Latitude and Longitude
		putProperty(props, "Latitude", msg.getLatitude(),
			"RMC message missing latitude");

		putProperty(props, "Longitude", msg.getLongitude(),
			"RMC message missing longitude");

		// Timestamp
		putProperty(props, "GPS Time",
			msg.getTimestamp(), // Automatically converted to a String
			"RMC message missing timestamp");

		// Datestamp
		putProperty(props, "GPS Date", msg.getDate(),
			"RMC message missing datestamp");

		// Low signal warning
		putProperty(props, "GPS Low Signal", msg.getWarning(),
			"RMC message missing confidence warning");

		// Speed
		if (msg.getKnotSpeed() != null) {
			// Converted from knots and stored under the same key that VTG writes.
			props.put("GPS Speed km/h",
				"" + Conversion.knotsToKph(msg.getKnotSpeed().floatValue()));
		} else {
			logger.debug("RMC message missing ground speed");
		}

		// True Heading
		putProperty(props, "GPS True Heading", msg.getHeading(),
			"RMC message missing heading");

		// Magnetic Variation
		putProperty(props, "GPS Magnetic Variation",
			msg.getMagneticVariation(),
			"RMC message missing magnetic variation");
	}

	/**
	 * Parse out data from a VTG NMEA message, putting the properties into
	 * <code>props</code>.
	 *
	 * @param msg The VTG message.
	 * @param props The map to put properties into.
	 */
	public static void parseNMEA_VTG (NMEAParser.VTGMessage msg,
		Map<String, String> props)
	{
		// True Heading
		putProperty(props, "GPS True Heading", msg.getTrueHeading(),
			"VTG message missing true heading");

		// Magnetic Heading
		putProperty(props, "GPS Magnetic Heading", msg.getMagneticHeading(),
			"VTG message missing magnetic heading");

		// Speed
		if (msg.getKphSpeed() != null) {
			// The km/h field is used as given, and knots are converted only when it is absent. RMC
			// writes this same key.
			props.put("GPS Speed km/h", "" + msg.getKphSpeed());
		} else if (msg.getKnotSpeed() != null) {
			props.put("GPS Speed km/h",
				"" + Conversion.knotsToKph(msg.getKnotSpeed().floatValue()));
		} else {
			logger.debug("VTG message missing speed (kph or knots)");
		}
	}

	/**
	 * Parse out data from a ZDA NMEA message, putting the properties into
	 * <code>props</code>.
	 *
	 * @param msg The ZDA message.
	 * @param props The map to put properties into.
	 */
	public static void parseNMEA_ZDA (NMEAParser.ZDAMessage msg,
		Map<String, String> props)
	{
		// Timestamp
		putProperty(props, "GPS Time",
			msg.getTimestamp(), // Automatically converted to a String
			"ZDA message missing timestamp");

		// Datestamp
		putProperty(props, "GPS Date", msg.getDate(),
			"ZDA message missing datestamp");

		// Timezone hour correction
		putProperty(props, "GPS Timezone Hour Correction", msg.getTzHours(),
			"ZDA message missing timezone hour correction");

		// Timezone minute correction
		putProperty(props, "GPS Timezone Minute Correction", msg.getTzMins(),
			"ZDA message missing timezone minute correction");
	}

	/**
	 * Put a property into the params map if it isn't null. If it is null,
	 * log <code>missingLogText</code>.
	 *
	 * @param props The property map to put into.
	 * @param name The name of the property to put.
	 * @param value The value of the property to put.
	 * @param missingLogText The message to log if <code>value</code> is null.
	 */
	private static void putProperty(Map<String, String> props, String name,
		Object value, String missingLogText)
	{
		// A null value adds nothing, so a key set by an earlier message keeps its older value. A
		// null missingLogText logs nothing.
		if (value != null) {
			props.put(name, value.toString());
		} else if (missingLogText != null) {
			logger.debug(missingLogText);
		}
	}
}
