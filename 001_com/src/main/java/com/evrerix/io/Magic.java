package com.evrerix.io;

import com.evrerix.util.Conversion;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.zip.GZIPInputStream;

/**
 * Utility methods for detecting file types.
 * 
 */
public class Magic {
    /**
     * File types.
     */
    public enum FileType {
        /**
         * A firmware bundle.
         */
        FirmwareBundle,

        /**
         * A GZip-compressed tarball.
         */
        GZippedTarball,

        /**
         * A generic GZip file.
         */
        GZip(new byte[] { (byte) 0x1f, (byte) 0x8b, (byte) 0x08 }, 0),

        /**
         * A generic JFFS2 file, big-endian.
         */
        JFFS2BigEndian(new byte[] { (byte) 0x19, (byte) 0x85 }, 0),

        /**
         * A generic JFFS2 file, little-endian.
         */
        JFFS2LittleEndian(new byte[] { (byte) 0x85, (byte) 0x19 }, 0),

        /**
         * A generic uncompressed tarball.
         */
        Tarball("ustar".getBytes(), 257),

        /**
         * An unknown file type.
         */
        Unknown;

        /**
         * True only for types built with a magic byte run and offset; the others are recognised by
         * the custom checks in the switch below.
         */
        final boolean standard;
        private final byte[] magicNumber;
        private final int magicOffset;

        /**
         * The -1 offset and null magic are never read, because isMatch tests standard before
         * touching them.
         */
        FileType() {
            this.standard = false;
            this.magicOffset = -1;
            this.magicNumber = null;
        }

        FileType(byte[] magicNumber, int magicOffset) {
            this.standard = true;
            this.magicNumber = magicNumber;
            this.magicOffset = magicOffset;
        }

        boolean isMatch(byte[] data) throws IllegalStateException {
            if (standard) {
                // This length guard keeps arraycopy in bounds. Tarball, for example, needs at
                // least 257 + 5 = 262 bytes.
                if (data.length < magicOffset + magicNumber.length) {
                    return false;
                }

                byte[] copy = new byte[magicNumber.length];
                System.arraycopy(data, magicOffset, copy, 0, copy.length);

                return Arrays.equals(magicNumber, copy);
            }
            else {
                // Only the non-standard types reach this switch. A new non-standard constant needs
                // a case here or it throws.
                switch (this) {
                case GZippedTarball:
                    return isGZippedTarball(data);
                case FirmwareBundle:
                    return isFirmwareBundle(data);
                case Unknown:
                    return false;
                case JFFS2BigEndian:
                case JFFS2LittleEndian:
                case GZip:
                case Tarball:
                    assert false : "Standard types should be handled above";
                    return false;
                default:
                    throw new RuntimeException("Unknown file type: " + name());
                }
            }
        }

        /**
         * Check whether the contents of a <code>RandomAccessFile</code> match the
         * magic number for this {@link FileType}.
         * 
         * @param file The file to check.
         * @return Whether the contents of the file match the magic number.
         * @throws IOException If there is a problem reading from the file.
         */
        boolean isMatch(RandomAccessFile file) throws IOException {
            if (standard) {
                // This makes sure the whole magic run lies inside the file before seeking to it.
                if (file.length() < magicOffset + magicNumber.length) {
                    return false;
                }

                byte[] buf = new byte[magicNumber.length];
                file.seek(magicOffset);
                file.read(buf);

                return Arrays.equals(magicNumber, buf);
            }
            else {
                switch (this) {
                case GZippedTarball:
                    return isGZippedTarball(file);
                case FirmwareBundle:
                    return isFirmwareBundle(file);
                case Unknown:
                    return false;
                case JFFS2BigEndian:
                case JFFS2LittleEndian:
                case GZip:
                case Tarball:
                    assert false : "Standard types should be handled above";
                    return false;
                default:
                    throw new RuntimeException("Unknown file type: " + name());
                }
            }
        }
        // End of class FileType
    }

    /**
     * Check each <code>FileType</code>'s <code>isMatch</code> method until one
     * returns <b>true</b>, then return the corresponding file type. Returns
     * <code>FileType.Unknown</code> if none match.
     * 
     * <p>
     * NOTE: File header fields are not likely to ever exceed 8 or so bytes, so
     * this method should be provided with at least 8 bytes of data. More
     * wouldn't hurt.
     * 
     * @param data The first part of the data.
     * @return A FileType corresponding to the data.
     */
    public static FileType detectType(byte[] data) {
        // values() follows declaration order, so the first match wins. FirmwareBundle and
        // GZippedTarball come before GZip, so a gzipped tarball is reported as the more specific
        // type. Unknown never matches.
        for (FileType type : FileType.values()) {
            if (type.isMatch(data)) return type;
        }

        return FileType.Unknown;
    }

    /**
     * Detect the file type for a particular file.
     * 
     * @param file The file to check.
     * @return The file's type.
     * @throws IOException If there is a problem checking the file.
     */
    public static FileType detectType(File file) throws IOException {
        // The file is opened read-only and closed in finally, even when a check throws.
        RandomAccessFile raf = new RandomAccessFile(file, "r");
        try {
            for (FileType type : FileType.values()) {
                if (type.isMatch(raf)) return type;
            }
        }
        finally {
            raf.close();
        }

        return FileType.Unknown;
    }

    /**
     * Check if the data appears to be a firmware bundle.
     * 
     * @param data The data to check.
     * @return Whether the data appears to be a firmware bundle.
     */
    static boolean isFirmwareBundle(byte[] data) {
        int offset = 0;

        // Begins with 0x00000001
        if (!match(data, offset, new byte[] { 0, 0, 0, 1 })) return false;
        // Offsets add up as 4 marker + 4 version + 4 length + list + 4 skipped. With a list length
        // of 10, the header is checked at 26, so at least 30 bytes are needed.
        offset += 4;

        // Next 4 bytes are the version number
        offset += 4;

        // Next 4 bytes are a big-endian integer specifying the length of the
        // package list
        if (data.length < offset + 4) return false;
        int length = Conversion.bytesToInt(data, offset);
        offset += 4;

        // Skip the package list
        offset += length;

        // Skip the next 4 bytes
        offset += 4;

        // Next 4 bytes will be the FWB file header 0x46574201
        if (!match(data, offset, new byte[] { 70, 87, 66, 1 })) return false;

        return true;
    }

    /**
     * This is the file-based counterpart of the byte-array check and uses the same layout and
     * offsets.
     */
    static boolean isFirmwareBundle(RandomAccessFile file) throws IOException {
        int offset = 0;

        // Begins with 0x00000001
        if (!match(file, offset, new byte[] { 0, 0, 0, 1 })) return false;
        offset += 4;

        // Next 4 bytes are the version number
        offset += 4;

        // Next 4 bytes are the length of the package list
        if (file.length() < offset + 4) return false;
        file.seek(offset);
        // RandomAccessFile.readInt reads 4 bytes big-endian from the position set by the seek
        // above.
        int length = file.readInt();
        offset += 4;

        // Skip the package list
        offset += length;

        // Skip the next 4 bytes
        offset += 4;

        // Next 4 bytes will be the FWB file header 0x46574201
        if (!match(file, offset, new byte[] { 70, 87, 66, 1 })) return false;

        return true;
    }

    /**
     * Check if the data appears to be a gzipped tarball.
     * 
     * @param data The data to check.
     * @return Whether the data appears to be a gzipped tarball.
     */
    static boolean isGZippedTarball(byte[] data) {
        // Check the magic number
        if (!FileType.GZip.isMatch(data)) return false;

        try {
            // The GZip header is parsed here. Truncated or malformed input raises IOException,
            // which counts as no match.
            return hasTarSignature(new GZIPInputStream(new ByteArrayInputStream(data)));
        }
        catch (IOException e) {
            return false;
        }
    }

    /**
     * Check if the file appears to be a gzipped tarball.
     * 
     * @param raf The file to check.
     * @return Whether the file appears to be a gzipped tarball.
     * @throws IOException If there is a problem reading from the file.
     */
    static boolean isGZippedTarball(final RandomAccessFile raf) throws IOException {
        // Check the magic number
        if (!FileType.GZip.isMatch(raf)) return false;
        // The magic check left the file past the magic; the gzip header starts at 0
        raf.seek(0);

        // Create a stream wrapper that can be used to do the deed
        InputStream in = new InputStream() {
            @Override
            public int read() throws IOException {
                return raf.read();
            }

            @Override
            public long skip(long count) throws IOException {
                // skipBytes takes an int, so larger counts cannot be passed through.
                if (count > Integer.MAX_VALUE)
                    throw new IllegalArgumentException("Skip count too large");

                return raf.skipBytes((int) count);
            }
        };

        return hasTarSignature(new GZIPInputStream(in));
    }

    // Checks the tarball's signature in the gunzipped stream, and closes the stream
    private static boolean hasTarSignature(GZIPInputStream stream) throws IOException {
        try {
            stream.skip(257);
            byte[] bytes = "ustar".getBytes();
            byte[] header = new byte[bytes.length];
            stream.read(header);

            return match(header, 0, bytes);
        }
        finally {
            stream.close();
        }
    }

    // For convenience
    private static boolean match(byte[] data, int offset, byte[] expected) {
        // Out-of-range offsets count as no match instead of throwing.
        if (offset < 0 || data.length - offset < expected.length) return false;

        // Raw comparison
        for (int j = 0; j < expected.length; j++) {
            if (data[offset + j] != expected[j]) return false;
        }

        return true;
    }

    // For convenience
    private static boolean match(RandomAccessFile file, int offset, byte[] expected)
        throws IOException {
        // Check size and seek to the given position
        if (offset < 0 || file.length() < offset + expected.length) return false;
        file.seek(offset);

        // Raw comparison
        for (int j = 0; j < expected.length; j++) {
            // read() returns 0 to 255 or -1, while expected holds signed bytes. Only expected
            // values 0x00 to 0x7F can ever compare equal.
            if (file.read() != expected[j]) return false;
        }

        return true;
    }
    // End of class Magic
}
