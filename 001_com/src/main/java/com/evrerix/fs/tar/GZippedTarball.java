package com.evrerix.fs.tar;

import com.evrerix.util.Utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * A Tarball whose serialized form is gzip-compressed. Loading gunzips before Tarball parses, and
 * getData gzips after Tarball writes.
 */
public class GZippedTarball extends Tarball {
	/**
	 * Create a new empty tarball.
	 */
	public GZippedTarball() {
	}

	/**
	 * Retrieve a tarball from a block of data (uncompressing it in the
	 * process).
	 * 
	 * @param zipped
	 *            The data to load from.
	 * @throws IOException
	 *             If the data cannot be decompressed or read.
	 */
	public GZippedTarball(byte[] zipped) throws IOException {
		super(gunzip(zipped));
	}

	/**
	 * Retrieve a tarball from a stream.
	 * 
	 * @param source
	 *            The stream to read the tarball from.
	 * @throws IOException
	 *             If the stream cannot be read or decompressed.
	 */
	public GZippedTarball(InputStream source) throws IOException {
		// GZIPInputStream reads and checks the gzip header in its constructor, so empty or
		// non-gzip input fails here before Tarball reads anything.
		super(new GZIPInputStream(source));
	}

	/**
	 * Unzip a set of bytes.
	 * 
	 * @param zipped
	 *            The gzipped bytes.
	 * @return The extracted bytes.
	 * @throws IOException
	 *             If the data is not valid gzip data.
	 */
	public static byte[] gunzip(byte[] zipped) throws IOException {
		GZIPInputStream gin = new GZIPInputStream(new ByteArrayInputStream(
				zipped));

		// The whole decompressed tarball is held in memory.
		byte[] unzipped;
		try {
			unzipped = Utils.bytesToEOF(gin);
		} finally {
			gin.close();
		}

		return unzipped;
	}

	/**
	 * Gzip a set of bytes.
	 * 
	 * @param plain
	 *            The bytes to gzip.
	 * @return The gzipped bytes.
	 * @throws IOException
	 *             Should not happen.
	 */
	public static byte[] gzip(byte[] plain) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		GZIPOutputStream gout = new GZIPOutputStream(baos);

		gout.write(plain);
		// finish writes the remaining compressed data and the trailer. toByteArray must come after
		// it, or the output is truncated.
		gout.finish();
		gout.close();

		return baos.toByteArray();
	}

	/**
	 * Get the tarball back out as a byte array.
	 * 
	 * @return The contents of the tarball, compressed.
	 * @throws IOException
	 *             If the tarball cannot be written.
	 */
	@Override
	public byte[] getData() throws IOException {
		// The plain tar bytes are compressed again on every call.
		return gzip(super.getData());
	}
}
