package com.evrerix.gps;

import com.evrerix.util.Utils;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * A TAIP parser.
 * 
 */
public class TAIPParser implements Iterable<TAIPParser.TAIPMessage> {
    private List<TAIPMessage> messages;

    /**
     * Create a TAIP parser that will parse the given data.
     * 
     * @param data The data
     */
    public TAIPParser(byte[] data) {
        this(new String(data));
    }

    /**
     * Create a TAIP parser that will parse the given string.
     * 
     * @param datastr The data
     */
    public TAIPParser(String datastr) {
        messages = new LinkedList<TAIPMessage>();

        // Line breaks are dropped first, so messages split across lines or separated by CR/LF
        // tokenize the same as one continuous string.
        datastr = datastr.replaceAll("\r|\n", "");
        String[] tokens = Utils.tokenize(datastr, "<>", false);

        for (String token : tokens) {
            // Each token is re-wrapped in '>' ... '<' when that framing is absent, because
            // makeTAIPMessage rejects anything not framed that way.
            if (!token.startsWith(">"))
                token = ">" + token;
            if (!token.endsWith("<"))
                token = token + "<";

            // Each message stands alone: a bad frame, checksum or field throws, is logged, and
            // only that message is dropped.
            try {
                messages.add(TAIPMessage.makeTAIPMessage(token));
            }
            catch (Exception e) {
                Utils.debug(e);
            }
        }
    }

    @Override
    public Iterator<TAIPMessage> iterator() {
        return Utils.readOnlyIterator(messages.iterator());
    }

    /**
     * Represents a generic TAIP message.
     * 
     */
    public static class TAIPMessage {
        // The full contents of the message
        private final String text;

        // The extracted vehicle ID, if any
        private final String vid;

        /**
         * Create a new TAIP message out of the given text. The text should be
         * suspected to be valid before calling this method; that is, it should
         * start with '>' and end with '<', and if it contains a '*', then the
         * characters between the '*' and the '<' should contain the
         * hexadecimal XOR checksum of the characters before the '*'.
         * 
         * @param text The full text of the message
         */
        protected TAIPMessage(String text) {
            this.text = text;

            // See if we can find a vehicle ID
            if (text.indexOf(";ID=") != -1) {
                // The ID runs from just after the first ";ID=" up to the next ';', or up to the
                // closing '<' when it is the last field.
                String vid = text.substring(text.indexOf(";ID="))
                        .substring(";ID=".length());

                if (vid.indexOf(';') != -1)
                    vid = vid.substring(0, vid.indexOf(';'));
                else if (vid.indexOf('<') != -1)
                    vid = vid.substring(0, vid.indexOf('<'));

                this.vid = vid;
            }
            else {
                this.vid = null;
            }
        }

        /**
         * Turn a string into a TAIPMessage, or a subclass.
         * 
         * @param text The text to parse
         * @return An instance of TAIPMessage or one of its subclasses
         * @throws IOException If the message format is invalid
         */
        public static TAIPMessage makeTAIPMessage(String text)
                throws IOException {
            if (!text.startsWith(">") || !text.endsWith("<")) {
                throw new IOException("Not a TAIP message");
            }

            if (text.indexOf('*') != -1) {
                // The checksum is the hex text between the first '*' and the first '<'. It is
                // parsed as an int and cut to a byte so it compares directly with the byte XOR below.
                byte crc =
                        (byte) Integer.parseInt(text.substring(text.indexOf('*') + 1,
                                text.indexOf('<')), 16);
                byte[] tbytes = text.getBytes();

                // This XORs every byte from the leading '>' up to and including the '*'. For
                // ">SRM;ID_FLAG=T;*6F<" that gives 0x6F, which matches.
                byte localCrc = tbytes[0];
                int pos = 1;
                do {
                    localCrc ^= tbytes[pos];
                } while (tbytes[pos++] != '*');

                if (crc != localCrc) {
                    throw new IOException("Bad CRC");
                }
            }

            // The type is the three characters after '>', compared without case. Text shorter than
            // four characters throws StringIndexOutOfBoundsException here.
            String type = text.substring(1, 4).toUpperCase();
            if (type.equals("RPV")) {
                return new RPVMessage(text);
            }
            else {
                return new TAIPMessage(text);
            }
        }
    }

    /**
     * A message in the Report Position/Velocity format.
     * 
     */
    public static class RPVMessage extends TAIPMessage {
        // The timestamp of this message, in milliseconds
        private final long ts;

        // The latitude and longitude in decimal degrees
        private final float lat, lon;

        // The speed in miles per hour and the heading in degrees
        private final float mphSpeed, heading;

        /**
         * Create an RPVMessage by parsing the given string as a TAIPMessage.
         * 
         * @param text The text to parse
         */
        protected RPVMessage(String text) {
            // Offsets count the leading '>' and the three-letter type, so fields start at index 4.
            // The time is five digits of seconds scaled to milliseconds: "12345" gives 12,345,000.
            // Text shorter than 32 characters, or with non-numeric fields, throws out of
            // makeTAIPMessage.
            super(text);

            // Fixed-width fields: time, latitude, longitude, speed, heading
            ts = Integer.parseInt(text.substring(4, 9)) * 1000L;
            // Latitude is eight characters with sign and longitude is nine, both in
            // hundred-thousandths of a degree: "+4234567" gives 42.34567 and "-07312345" gives
            // -73.12345.
            lat = Float.parseFloat(text.substring(9, 17)) / 100000F;
            lon = Float.parseFloat(text.substring(17, 26)) / 100000F;
            mphSpeed = Float.parseFloat(text.substring(26, 29));
            heading = Float.parseFloat(text.substring(29, 32));
        }

        /**
         * Get the timestamp of this message, in milliseconds.
         * 
         * @return The timestamp
         */
        public long getTimestamp() {
            return ts;
        }

        /**
         * Get the vehicle latitude, in decimal degrees.
         * 
         * @return The latitude
         */
        public float getLatitude() {
            return lat;
        }

        /**
         * Get the vehicle longitude, in decimal degrees.
         * 
         * @return The longitude
         */
        public float getLongitude() {
            return lon;
        }

        /**
         * Get the vehicle speed, in miles per hour.
         * 
         * @return The speed
         */
        public float getMphSpeed() {
            return mphSpeed;
        }

        /**
         * Get the heading, in degrees (compass headings).
         * 
         * @return The heading
         */
        public float getHeading() {
            return heading;
        }
    }
}
