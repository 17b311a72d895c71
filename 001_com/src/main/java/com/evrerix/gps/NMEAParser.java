package com.evrerix.gps;

import com.evrerix.util.Utils;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * A parser for NMEA 0183 messages.
 *
 * <p>Map:<table>
 * <tr><th>Message</th><th>Description</th></tr>
 * <tr><td>{@link GLLMessage}</td><td>Latitude and longitude</td></tr>
 * <tr><td>{@link GGAMessage}</td><td>Latitude, longitude, and altitude</td></tr>
 * <tr><td>{@link GSAMessage}</td><td>Satellite information</td></tr>
 * <tr><td>{@link GSVMessage}</td><td>Satellite information</td></tr>
 * <tr><td>{@link RMCMessage}</td><td>Latitude, longitude, speed, magnetic
 * variation, date and time</td></tr>
 * <tr><td>{@link VTGMessage}</td><td>Course and speed</td></tr>
 * <tr><td>{@link ZDAMessage}</td><td>Date and time in UTC with local time
 * zone offset</td></tr>
 * </table></p>
 *
 */
public class NMEAParser implements Iterable<NMEAParser.NMEAMessage> {
	private static final Logger logger = Logger.getLogger(Utils.thisClassName());

	private List<NMEAMessage> messages;

	public static float parseDegrees(String text) {
		int dotPos = text.indexOf('.');

		// Minutes are the two digits before the dot plus the fraction, and everything in front of
		// them is whole degrees. Example: "4807.038" splits into "48" and "07.038", giving 48 +
		// 7.038/60 = 48.1173. A value with no dot, or with fewer than two digits before it,
		// throws; the callers catch that and store null.
		String decimalPart = text.substring(dotPos-2);
		String wholePart = text.substring(0, text.length()-decimalPart.length());

		float degrees = Float.parseFloat(wholePart);
		float minutes = Float.parseFloat(decimalPart);

		return degrees + (minutes/60f);
	}

	public static long parseUTC(String text) {
		int hour = Integer.parseInt(text.substring(0, 2));
		int minute = Integer.parseInt(text.substring(2, 4));
		float seconds = Float.parseFloat(text.substring(4));

		// The result is milliseconds past midnight, with no date part. Example: "123519.50" gives
		// 12*3,600,000 + 35*60,000 + 19,500 = 45,319,500.
		long lSeconds = (long)(seconds * 1000);
		long lMinutes = minute * 60 * 1000;
		long lHours = hour * 60 * 60 * 1000;

		return lHours + lMinutes + lSeconds;
	}

	public static long parseDate(String text) {
		int day = Integer.parseInt(text.substring(0, 2));
		int month = Integer.parseInt(text.substring(2, 4));
		int year = Integer.parseInt(text.substring(4, 6));

		// Two-digit years below 70 fall in the 2000s and the rest in the 1900s, so "94" becomes
		// 1994 and "25" becomes 2025.
		if (year < 70) { year += 100; }
		year += 1900;

		Calendar cal = Calendar.getInstance();
		// Clearing first zeroes the time fields, so the result is midnight of that day in the
		// default time zone. Calendar months are zero-based, hence month-1.
		cal.clear();
		cal.set(year, month-1, day);

		return cal.getTimeInMillis();
	}

	/**
	 * Make a {@link Date} from a timestamp and an offset, both in
	 * milliseconds.
	 *
	 * @param tsMillis The timestamp in milliseconds.
	 * @param offset Any offset to apply.
	 * @return The constructed {@link Date}.
	 */
	public static Date makeDate(long tsMillis, long offset) {
		return new Date(tsMillis + offset);
	}

	/**
	 * Pad a String[] (such as from {@link com.evrerix.util.Utils#tokenize})
	 * to a minimum length.
	 *
	 * @param a The array to pad.
	 * @param min The minimum length.
	 * @return An array guaranteed to be at least the minimum length.
	 */
	private static String[] padArray(String[] a, int min) {
		// Absent trailing fields become empty strings. Each field parse then fails into its own
		// catch and leaves only that value null, instead of indexing past the array. An array that
		// is already long enough is returned as is, not copied.
		if (min < 0)
			throw new RuntimeException("Minumum array size is negative: " + min);

		if (a.length < min) {
			String[] result = new String[min];
			Arrays.fill(result, "");
			System.arraycopy(a, 0, result, 0, a.length);
			return result;
		}
		else
			return a;
	}

	/**
	 * Create a parser from NMEA 0183 text given as bytes.
	 *
	 * @param data The data to parse as an array of bytes.
	 */
	public NMEAParser(byte[] data) {
		// The bytes are decoded with the platform default charset.
		this(new String(data));
	}

	/**
	 * Create a parser from NMEA 0183 text, one message per line.
	 *
	 * @param text The text to parse.
	 */
	public NMEAParser(String text) {
		messages = new LinkedList<NMEAMessage>();

		// Lines that fail to parse are logged at debug level and dropped. The list keeps input
		// order but can hold fewer messages than there were lines.
		for (String line : Utils.getLines(text)) {
			try {
				messages.add(NMEAMessage.makeNMEAMessage(line));
			}
			catch (Exception e) {
				logger.debug("Error parsing NMEA message '" + line + "'", e);
			}
		}
	}

	/**
	 * Get a read-only Iterator over the messages.
	 *
	 * @return The Iterator.
	 */
	@Override
	public Iterator<NMEAMessage> iterator() {
		// The iterator is read-only so callers cannot remove parsed messages.
		return Utils.readOnlyIterator(messages.iterator());
	}

	/**
	 * A NMEA 0183 message. This is the general class. Message specifics should
	 * be parsed into inherited classes.
	 *
	 */
	public static class NMEAMessage {
		public final String text;
		public final String type;

		/**
		 * Create a NMEA message from the specified text. The type is taken
		 * from the three characters following the talker ID.
		 *
		 * @param text The text to parse.
		 */
		protected NMEAMessage(String text) {
			this.text = text;
			// The type is not uppercased here, so it keeps the case found in the text.
			this.type = text.substring(3, 6);
		}

		/**
		 * Create a NMEAMessage object from text.
		 *
		 * @param text The text to parse.
		 * @throws IOException If the text is not a NMEA message, the checksum
		 *   does not match, or the message cannot be constructed.
		 */
		public static NMEAMessage makeNMEAMessage(String text) throws IOException {
			if (!text.startsWith("$")) { throw new IOException("Not a NMEA 0183 message"); }

			// The checksum is optional, and a line without "*" is accepted unchecked. When
			// present, the checksum is the XOR of every byte between "$" and "*", written in hex
			// after the "*".
			if (text.indexOf('*') != -1) {
				String crcStr = text.substring(text.indexOf('*') + 1);
				byte mCRC = Byte.parseByte(crcStr, 16);
				byte cCRC = 0;

				byte[] bytes = text.getBytes();

				int i = 1;
				do {
					cCRC ^= bytes[i++];
				} while (bytes[i] != '*');

				if (mCRC != cCRC) { throw new IOException("Bad CRC"); }

				// The "*hh" suffix is cut off so the checksum does not end up in the last field
				// the subclasses tokenize.
				text = text.substring(0, text.indexOf('*'));
			}

			// Characters 3 to 5 follow "$" and the two-character talker ID, so "$GPGGA" dispatches
			// as "GGA". The type is uppercased here only for the dispatch; the stored type keeps
			// the original case. Text shorter than six characters throws here, outside the try, so
			// that exception is not wrapped.
			String type = text.substring(3, 6).toUpperCase();

			try {
				if (type.equals("GLL")) {
					return new GLLMessage(text);
				}
				else if (type.equals("GGA")) {
					return new GGAMessage(text);
				}
				else if (type.equals("GSA")) {
					return new GSAMessage(text);
				}
				else if (type.equals("GSV")) {
					return new GSVMessage(text);
				}
				else if (type.equals("RMC")) {
					return new RMCMessage(text);
				}
				else if (type.equals("VTG")) {
					return new VTGMessage(text);
				}
				else if (type.equals("ZDA")) {
					return new ZDAMessage(text);
				}
				else {
					// Unrecognised types still parse, as a plain NMEAMessage holding only its text
					// and type.
					return new NMEAMessage(text);
				}
			}
			catch (RuntimeException e) {
				// Any runtime failure from a subclass constructor surfaces as IOException.
				// Field-level errors are caught inside the constructors and never reach this
				// point.
				throw new IOException("Unable to construct NMEA message of type '" + type + "': " + e.getMessage(), e);
			}
		}
	}

	/**
	 * Parse global positioning data.
	 *
	 */
	public static class GLLMessage extends NMEAMessage {
		private final Float lat;
		private final Float lon;
		private final Long ts;
		private final Boolean valid;

		protected GLLMessage(String text) {
			super(text);

			String[] data = Utils.tokenize(text, ",", false);
			data = padArray(data, 7);

			// $GPGLL
			Float latitude;
			try {
				// Latitude
				/* Format: 0°0.0000'
				 * All leading 0s are present
				 */
				latitude = parseDegrees(data[1]);

				// Southern latitudes are negative. Any other hemisphere letter, including an empty
				// field, leaves the value positive.
				if (data[2].equals("S")) {
					latitude *= -1;
				}
			}
			catch (Exception e) {
				latitude = null;
				logger.debug("Bad latitude: " + data[1] + "," + data[2], e);
			}

			this.lat = latitude;


			Float longitude;
			try {
				// Longitude
				/* Format: 00°0.0000'
				 * All leading 0s are present
				 */
				longitude = parseDegrees(data[3]);

				// Western longitudes are negative. Any other letter leaves the value positive.
				if (data[4].equals("W")) {
					longitude *= -1;
				}
			}
			catch (Exception e) {
				longitude = null;
				logger.debug("Bad longitude: " + data[3] + "," + data[4], e);
			}

			this.lon = longitude;


			Long timestamp;
			try {
				// UTC Time
				/* Format: HHMMSS.SS
				 * All leading 0s are present through HH
				 */
				timestamp = parseUTC(data[5]);
			}
			catch (Exception e) {
				timestamp = null;
				logger.debug("Bad timestamp: " + data[5], e);
			}

			this.ts = timestamp;


			Boolean isValid;
			try {
				// Validity
				/* Format: A
				 * "A" means valid, "V" means invalid
				 */
				isValid = data[6].equals("A");
			}
			catch (Exception e) {
				isValid = null;
				logger.debug("Bad validity: " + data[6], e);
			}

			this.valid = isValid;
		}

		public Float getLatitude() {
			return lat;
		}

		public Float getLongitude() {
			return lon;
		}

		public Long getTimestamp() {
			return ts;
		}

		public Boolean isValid() {
			return valid;
		}
	}

	/**
	 * Parse global positioning data.
	 *
	 */
	public static class GGAMessage extends NMEAMessage {
		private final Long ts;
		private final Float lat;
		private final Float lon;
		private final GGAMessage.QualityIndicator quality;
		private final Integer satellites;
		private final Float horizontalDilution;
		private final Float antennaAltitude;
		private final Float geoidalSeparation;
		private final Integer differentialReferenceStationID;

		protected GGAMessage(String text) {
			super(text);

			String[] data = Utils.tokenize(text, ",", false);
			data = padArray(data, 14);

			// $GPGGA
			Long timestamp;
			try {
				// UTC Time
				/* Format: HHMMSS.SS
				 * All leading 0s are present through HH
				 */
				timestamp = parseUTC(data[1]);
			}
			catch (Exception e) {
				timestamp = null;
				logger.debug("Bad timestamp: " + data[1], e);
			}

			this.ts = timestamp;


			Float latitude;
			try {
				// Latitude
				/* Format: 0°0.0000'
				 * All leading 0s are present
				 */
				latitude = parseDegrees(data[2]);

				if (data[3].equals("S")) {
					latitude *= -1;
				}
			}
			catch (Exception e) {
				latitude = null;
				logger.debug("Bad latitude: " + data[2] + "," + data[3], e);
			}

			this.lat = latitude;


			Float longitude;
			try {
				// Longitude
				/* Format: 00°0.0000'
				 * All leading 0s are present
				 */
				longitude = parseDegrees(data[4]);

				if (data[5].equals("W")) {
					longitude *= -1;
				}
			}
			catch (Exception e) {
				longitude = null;
				logger.debug("Bad longitude: " + data[4] + "," + data[5], e);
			}

			this.lon = longitude;


			GGAMessage.QualityIndicator quality;
			try {
				// Quality
				/* Format: int
				 */
				switch (Integer.parseInt(data[6])) {
					case 0: quality = QualityIndicator.FixNotAvailable; break;
					case 1: quality = QualityIndicator.GPSFix; break;
					case 2: quality = QualityIndicator.DifferentialGPSFix; break;
					case 3: quality = QualityIndicator.PPSFix; break;
					case 4: quality = QualityIndicator.RealTimeKinematic; break;
					case 5: quality = QualityIndicator.FloatRTK; break;
					case 6: quality = QualityIndicator.Estimated; break;
					case 7: quality = QualityIndicator.ManualInput; break;
					case 8: quality = QualityIndicator.Simulation; break;
					default: quality = QualityIndicator.UnknownType; break;
				}
			}
			catch (Exception e) {
				quality = null;
				logger.debug("Bad quality indicator: " + data[6], e);
			}

			this.quality = quality;


			Integer sats;
			try {
				// Number of Satellites
				/* Format: 0-12
				 */
				sats = Integer.parseInt(data[7]);
			}
			catch (Exception e) {
				sats = null;
				logger.debug("Bad satellite count: " + data[7], e);
			}

			this.satellites = sats;


			Float dilution;
			try {
				// Horizontal Dilution
				/* Format: #.#...
				 * First two significant digits may be unused
				 */
				dilution = Float.parseFloat(data[8]);
			}
			catch (Exception e) {
				dilution = null;
				logger.debug("Bad horizontal dilution: " + data[8], e);
			}

			this.horizontalDilution = dilution;


			Float altitude;
			try {
				// Antenna Altitude
				/* Format: #.#...
				 */
				altitude = Float.parseFloat(data[9]);

				String unit = data[10];
				// Altitude is kept only in metres. With any other unit, the number parsed above is
				// discarded and the field reads as null.
				if (!unit.equals("M")) {
					throw new IOException("Unrecognized unit: " + unit);
				}
			}
			catch (Exception e) {
				altitude = null;
				logger.debug("Bad antenna altitude: " + data[9] + "," + data[10], e);
			}

			this.antennaAltitude = altitude;


			Float separation;
			try {
				// Geoidal Separation
				/* Format: #.#...
				 */
				separation = Float.parseFloat(data[11]);

				String unit = data[12];
				// Separation is kept only in metres. Another unit nulls the value even though it
				// parsed.
				if (!unit.equals("M")) {
					throw new IOException("Unrecognized unit: " + unit);
				}
			}
			catch (Exception e) {
				separation = null;
				logger.debug("Bad geoidal separation: " + data[11] + "," + data[12], e);
			}

			this.geoidalSeparation = separation;


			Integer stationID;
			try {
				// Differential Reference Station ID
				/* Format: 0000-0995
				 * Only if a differential GPS fix was taken
				 */
				stationID = Integer.parseInt(data[13]);
			}
			catch (Exception e) {
				stationID = null;
				logger.debug("Bad differential reference station ID: " + data[13], e);
			}

			this.differentialReferenceStationID = stationID;
		}

		public Long getTimestamp() {
			return ts;
		}

		public Float getLatitude() {
			return lat;
		}

		public Float getLongitude() {
			return lon;
		}

		public GGAMessage.QualityIndicator getQuality() {
			return quality;
		}

		public Integer getSatellites() {
			return satellites;
		}

		public Float getHorizontalDilution() {
			return horizontalDilution;
		}

		public Float getAntennaAltitude() {
			return antennaAltitude;
		}

		public Float getGeoidalSeparation() {
			return geoidalSeparation;
		}

		public Integer getDifferentialReferenceStationID() {
			return differentialReferenceStationID;
		}

		/**
		 * The type of GPS fix.
		 *
		 */
		public enum QualityIndicator {
			/**
			 * Declaration order does not follow the GGA field codes, since UnknownType comes
			 * first. Convert codes through the constructor's switch, never through ordinal().
			 */
			UnknownType("Unknown"),
			FixNotAvailable("Fix Not Available"),
			GPSFix("GPS Fix"),
			DifferentialGPSFix("Differential GPS Fix"),
			PPSFix("PPS Fix"),
			RealTimeKinematic("Real-time Kinematic"),
			FloatRTK("Float RTK"),
			Estimated("Estimated"),
			ManualInput("Manual"),
			Simulation("Simulation");

			private final String description;

			private QualityIndicator(String description) {
				this.description = description;
			}

			@Override
			public String toString() {
				return description;
			}
		}
	}

	/**
	 * Parse satellite information.
	 *
	 */
	public static class GSAMessage extends NMEAMessage {
		private final Boolean manualMode;
		private final GSAMessage.FixMode fixMode;
		private final Integer[] satelliteIDs;

		private final Float pdop;
		private final Float hdop;
		private final Float vdop;

		protected GSAMessage(String text) {
			super(text);

			satelliteIDs = new Integer[12];

			String[] data = Utils.tokenize(text, ",", false);
			// Three header fields, twelve satellite slots and three DOP fields make 18.
			data = padArray(data, 3 + satelliteIDs.length + 3);

			// $GPGSA
			Boolean isManual;
			try {
				// Mode
				/* Format: char
				 * "M" means manual fix mode, "A" means automatic fix mode
				 */
				isManual = data[1].equals("M");
			}
			catch (Exception e) {
				isManual = null;
				logger.debug("Bad manual/automatic mode: " + data[1], e);
			}

			this.manualMode = isManual;


			GSAMessage.FixMode mode;
			try {
				// Current Position Mode
				/* Format: int
				 */
				switch (Integer.parseInt(data[2])) {
					case 1: mode = GSAMessage.FixMode.NoFix; break;
					case 2: mode = GSAMessage.FixMode.TwoDimFix; break;
					case 3: mode = GSAMessage.FixMode.ThreeDimFix; break;
					default: mode = GSAMessage.FixMode.Unknown; break;
				}
			}
			catch (Exception e) {
				mode = null;
				logger.debug("Bad fix mode: " + data[2], e);
			}

			this.fixMode = mode;


			for (int i=0; i < satelliteIDs.length; i++) {
				try {
					// Satellite ID #
					/* Format: int
					 * May be up to 12 entries
					 * An empty space means no satellite in that slot
					 */
					String text2 = data[3+i];

					// An empty slot stores -1 and a slot that does not parse stores null, so
					// callers must check for both.
					if (text2.length() > 0)
						satelliteIDs[i] = Integer.parseInt(text2);
					else
						satelliteIDs[i] = -1;
				}
				catch (Exception e) {
					satelliteIDs[i] = null;
					logger.debug("Bad satellite ID: " + data[3+i], e);
				}
			}

			// The DOP fields start right after the twelve slots, at index 15.
			int i = 3 + satelliteIDs.length;


			Float pdop;
			try {
				// PDOP
				/* Format: #.#...
				 */
				pdop = Float.parseFloat(data[i+0]);
			}
			catch (Exception e) {
				pdop = null;
				logger.debug("Bad PDOP", e);
			}

			this.pdop = pdop;


			Float hdop;
			try {
				// HDOP
				/* Format: #.#...
				 */
				hdop = Float.parseFloat(data[i+1]);
			}
			catch (Exception e) {
				hdop = null;
				logger.debug("Bad HDOP", e);
			}

			this.hdop = hdop;


			Float vdop;
			try {
				// VDOP
				/* Format: #.#...
				 */
				vdop = Float.parseFloat(data[i+2]);
			}
			catch (Exception e) {
				vdop = null;
				logger.debug("Bad VDOP", e);
			}

			this.vdop = vdop;
		}

		public Boolean isManualMode() {
			return manualMode;
		}

		public GSAMessage.FixMode getFixMode() {
			return fixMode;
		}

		public int getSatelliteIDCount() {
			return satelliteIDs.length;
		}

		public Integer getSatelliteID(int i) {
			return satelliteIDs[i];
		}

		public Float getPDOP() {
			return pdop;
		}

		public Float getHDOP() {
			return hdop;
		}

		public Float getVDOP() {
			return vdop;
		}

		/**
		 * The type of GPS fix.
		 *
		 */
		public enum FixMode {
			/**
			 * Declaration order does not follow the GSA field codes, since Unknown comes first. Do
			 * not convert with ordinal().
			 */
			Unknown("Unknown"),
			NoFix("No Fix"),
			TwoDimFix("2D Fix"),
			ThreeDimFix("3D Fix");

			private final String description;

			private FixMode(String description) {
				this.description = description;
			}

			@Override
			public String toString() {
				return description;
			}
		}
	}

	/**
	 * Parse satellite information.
	 *
	 */
	public static class GSVMessage extends NMEAMessage {
		private final Integer messageCount;
		private final Integer messageIndex;
		private final Integer satelliteCount;
		private final List<GSVMessage.Satellite> satellites;

		protected GSVMessage(String text) {
			super(text);

			String[] data = Utils.tokenize(text, ",", false);
			// Only the header is padded. Satellite groups run in fours from index 4.
			data = padArray(data, 4);

			// $GPGSV
			Integer msgCount;
			try {
				// # of Messages
				/* Format: int
				 */
				msgCount = Integer.parseInt(data[1]);
			}
			catch (Exception e) {
				msgCount = null;
				logger.debug("Bad message count: " + data[1], e);
			}

			this.messageCount = msgCount;


			Integer msgIndex;
			try {
				// Message #
				/* Format: int
				 * One-indexed
				 */
				msgIndex = Integer.parseInt(data[2]);
			}
			catch (Exception e) {
				msgIndex = null;
				logger.debug("Bad message index: " + data[2], e);
			}

			this.messageIndex = msgIndex;


			Integer sats;
			try {
				// # of Satellites
				/* Format: int
				 */
				sats = Integer.parseInt(data[3]);
			}
			catch (Exception e) {
				sats = null;
				logger.debug("Bad satellite count: " + data[3], e);
			}

			this.satelliteCount = sats;


			this.satellites = new Vector<GSVMessage.Satellite>();
			// If the trailing group is shorter than four fields, the reads run past the array.
			// That index error is caught like a parse error and leaves the field null. Satellite
			// field failures are not logged.
			for (int i=4; i < data.length; i+=4) {
				Integer prn;
				try {
					// PRN #
					/* Format: int
					 * Up to four in a line, may be less
					 */
					prn = Integer.parseInt(data[i+0]);
				}
				catch (Exception e) {
					prn = null;
				}


				Integer elevation;
				try {
					// Elevation
					/* Format: int
					 */
					elevation = Integer.parseInt(data[i+1]);
				}
				catch (Exception e) {
					elevation = null;
				}


				Integer azimuth;
				try {
					// Azimuth
					/* Format: int
					 */
					azimuth = Integer.parseInt(data[i+2]);
				}
				catch (Exception e) {
					azimuth = null;
				}


				Integer snr;
				try {
					// Signal-to-Noise Ratio
					/* Format: int
					 */
					snr = Integer.parseInt(data[i+3]);
				}
				catch (Exception e) {
					snr = null;
				}

				// Groups whose PRN does not parse are skipped, so a message can carry fewer
				// satellites than groups.
				if (prn == null) {
					// Can't make a Satellite without an ID
					continue;
				}

				satellites.add(new GSVMessage.Satellite(prn, elevation, azimuth, snr));
			}
		}

		public Integer getMessageCount() {
			return messageCount;
		}

		public Integer getMessageIndex() {
			return messageIndex;
		}

		public Integer getSatelliteCount() {
			return satelliteCount;
		}

		/**
		 * Get an Iterator over the Satellite objects in this message.
		 *
		 * @return The iterator.
		 */
		public Iterator<GSVMessage.Satellite> getSatellites() {
			return Utils.readOnlyIterator(satellites.iterator());
		}

		public static class Satellite {
			public final Integer prn;
			public final Integer elevation;
			public final Integer azimuth;
			public final Integer snr;

			protected Satellite(Integer prn, Integer elevation, Integer azimuth, Integer snr) {
				this.prn = prn;
				this.elevation = elevation;
				this.azimuth = azimuth;
				this.snr = snr;
			}
		}
	}

	/**
	 * Parse GPS information.
	 *
	 */
	public static class RMCMessage extends NMEAMessage {
		private final Float lat;
		private final Float lon;
		private final Long ts;
		private final Long date;
		private final Boolean warning;
		private final Float speed;
		private final Float track;
		private final Float magVar;

		protected RMCMessage(String text) {
			super(text);

			String[] data = Utils.tokenize(text, ",", false);
			data = padArray(data, 12);

			// $GPRMC
			Long timestamp;
			try {
				// UTC Time
				/* Format: HHMMSS.SS
				 * All leading 0s are present through HH
				 */
				timestamp = parseUTC(data[1]);
			}
			catch (Exception e) {
				timestamp = null;
				logger.debug("Bad timestamp: " + data[1], e);
			}

			this.ts = timestamp;


			Boolean warning;
			try {
				// Validity
				/* Format: char
				 * "A" means valid, "V" means warning
				 */
				warning = !data[2].equals("A");
			}
			catch (Exception e) {
				warning = null;
				logger.debug("Bad warning value: " + data[2], e);
			}

			this.warning = warning;


			Float latitude;
			try {
				// Latitude
				/* Format: 0°0.0000'
				 * All leading 0s are present
				 */
				latitude = parseDegrees(data[3]);

				if (data[4].equals("S")) {
					latitude *= -1;
				}
			}
			catch (Exception e) {
				latitude = null;
				logger.debug("Bad latitude: " + data[3] + "," + data[4], e);
			}

			this.lat = latitude;


			Float longitude;
			try {
				// Longitude
				/* Format: 00°0.0000'
				 * All leading 0s are present
				 */
				longitude = parseDegrees(data[5]);

				if (data[6].equals("W")) {
					longitude *= -1;
				}
			}
			catch (Exception e) {
				longitude = null;
				logger.debug("Bad longitude: " + data[5] + "," + data[6], e);
			}

			this.lon = longitude;


			Float speed;
			try {
				// Ground Speed
				/* Format: #.#...
				 */
				speed = Float.parseFloat(data[7]);
			}
			catch (Exception e) {
				speed = null;
				logger.debug("Bad speed: " + data[7], e);
			}

			this.speed = speed;


			Float track;
			try {
				// Course Over Ground
				/* Format: #.#...
				 */
				track = Float.parseFloat(data[8]);
			}
			catch (Exception e) {
				track = null;
				logger.debug("Bad track: " + data[8], e);
			}

			this.track = track;


			Long date;
			try {
				// Date
				/* Format: DDMMYY
				 * All leading 0s are present
				 */
				date = parseDate(data[9]);
			}
			catch (Exception e) {
				date = null;
				logger.debug("Bad date: " + data[9], e);
			}

			this.date = date;


			Float magVar;
			try {
				// Magnetic Variation
				/* Format: #.#...
				 */
				magVar = Float.parseFloat(data[10]);

				// Westerly variation is negative.
				if (data[11].equals("W")) {
					magVar *= -1;
				}
			}
			catch (Exception e) {
				magVar = null;
				logger.debug("Bad magnetic variation: " + data[10] + "," + data[11], e);
			}

			this.magVar = magVar;
		}

		public Float getLatitude() {
			return lat;
		}

		public Float getLongitude() {
			return lon;
		}

		public Long getTimestamp() {
			return ts;
		}

		/**
		 * Get the date as a standard Java time, at midnight in the default
		 * time zone.
		 *
		 * @return The date this value represents.
		 */
		public Long getDate() {
			return date;
		}

		public Boolean getWarning() {
			return warning;
		}

		public Float getKnotSpeed() {
			return speed;
		}

		public Float getHeading() {
			return track;
		}

		public Float getMagneticVariation() {
			return magVar;
		}
	}

	/**
	 * Parse speed and heading information.
	 *
	 */
	public static class VTGMessage extends NMEAMessage {
		private final Float trueTrack;
		private final Float magTrack;
		private final Float knotSpeed;
		private final Float kphSpeed;

		protected VTGMessage(String text) {
			super(text);

			String[] data = Utils.tokenize(text, ",", false);
			data = padArray(data, 8);

			// Unit markers may be missing, so the field position advances
			// past each marker that is present
			int index = 1;

			// $GPVTG
			Float trueTrack;
			try {
				// True Track Degrees
				/* Format: #.#...
				 */
				trueTrack = Float.parseFloat(data[index]);
			}
			catch (Exception e) {
				trueTrack = null;
				logger.debug("Bad true track: " + data[index], e);
			}

			this.trueTrack = trueTrack;
			index++;


			Float magTrack;
			try {
				// Magnetic Track Degrees
				/* Format: #.#...
				 */
				String text2 = data[index];
				// With every unit marker present, the values sit at indexes 1, 3, 5 and 7. Without
				// markers they sit at 1, 2, 3 and 4. Padding to 8 covers index 7, the furthest
				// this walk can reach.
				if (text2.equals("T")) {
					index++;
					text2 = data[index];
				}

				// An empty magnetic track becomes null without a log entry.
				if (text2.length() == 0)
					magTrack = null;
				else
					magTrack = Float.parseFloat(text2);
			}
			catch (Exception e) {
				magTrack = null;
				logger.debug("Bad magnetic track: " + data[index], e);
			}

			this.magTrack = magTrack;
			index++;


			Float knotSpeed;
			try {
				// Knot Speed
				/* Format: #.#...
				 */
				String text2 = data[index];
				// A blank field in the marker position is skipped just like "M".
				if (text2.equals("M") || (text2.length() == 0)) {
					index++;
					text2 = data[index];
				}

				knotSpeed = Float.parseFloat(text2);
			}
			catch (Exception e) {
				knotSpeed = null;
				logger.debug("Bad ground speed: " + data[index], e);
			}

			this.knotSpeed = knotSpeed;
			index++;


			Float kphSpeed;
			try {
				// KPH Speed
				/* Format: #.#...
				 */
				String text2 = data[index];
				if (text2.equals("N")) {
					index++;
					text2 = data[index];
				}

				// KPH failures are caught without logging.
				kphSpeed = Float.parseFloat(text2);
			}
			catch (Exception e) {
				kphSpeed = null;
			}

			this.kphSpeed = kphSpeed;
		}

		public Float getTrueHeading() {
			return trueTrack;
		}

		public Float getMagneticHeading() {
			return magTrack;
		}

		public Float getKnotSpeed() {
			return knotSpeed;
		}

		public Float getKphSpeed() {
			return kphSpeed;
		}
	}

	/**
	 * Parse GPS information.
	 *
	 */
	public static class ZDAMessage extends NMEAMessage {
		private final Long ts;
		private final Long date;
		private final Integer tzHours;
		private final Integer tzMins;

		protected ZDAMessage(String text) {
			super(text);

			String[] data = Utils.tokenize(text, ",", false);
			data = padArray(data, 7);

			// $GPZDA
			Long timestamp;
			try {
				// Time
				/* Format: HHMMSS.SS
				 * All leading 0s are present through HH
				 */
				timestamp = parseUTC(data[1]);
			}
			catch (Exception e) {
				timestamp = null;
				// The ZDA catches log only the field text, without the exception.
				logger.debug("Bad timestamp: " + data[1]);
			}

			this.ts = timestamp;


			Long date;
			try {
				// Date
				/* Format: DD,MM,YYYY
				 */
				int day = Integer.parseInt(data[2]);
				int month = Integer.parseInt(data[3]);
				int year = Integer.parseInt(data[4]);

				// SimpleDateFormat works in the default time zone, so the result is midnight local
				// time, the same basis as RMC's getDate.
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
				date = sdf.parse(String.format("%04d-%02d-%02d", year, month, day)).getTime();
			}
			catch (Exception e) {
				date = null;
				logger.debug("Bad date: " + data[2] + "," + data[3] + "," + data[4]);
			}

			this.date = date;


			Integer tzHours;
			try {
				// Timezone Hours Correction
				/* Format: int
				 */
				tzHours = Integer.parseInt(data[5]);
			}
			catch (Exception e) {
				tzHours = null;
				logger.debug("Bad timezone hour correction: " + data[5]);
			}

			this.tzHours = tzHours;


			Integer tzMins;
			try {
				// Timezone Minutes Correction
				/* Format: int
				 */
				tzMins = Integer.parseInt(data[6]);
			}
			catch (Exception e) {
				tzMins = null;
				logger.debug("Bad timezone minute correction: " + data[6]);
			}

			this.tzMins = tzMins;
		}

		public Long getTimestamp() {
			return ts;
		}

		/**
		 * Get the date as a standard Java time, at midnight in the default
		 * time zone.
		 *
		 * @return The date this value represents.
		 */
		public Long getDate() {
			return date;
		}

		public Integer getTzHours() {
			return tzHours;
		}

		public Integer getTzMins() {
			return tzMins;
		}
	}
}
