package com.evrerix.bep;

import com.evrerix.io.LimitedInputStream;
import com.evrerix.util.Conversion;
import com.evrerix.util.Utils;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Iterator;

import org.apache.log4j.Logger;

/**
 * Represents the authentication information for a BEPMessage.
 * <p>
 * Data format: (Strings are null-terminated)
 * </p>
 * <table border="1" width="100%">
 * <tr>
 * <th width="10%">Byte(s)</th>
 * <th width="10%">Type</th>
 * <th>Description</th>
 * </tr>
 * <tr>
 * <td>0-1</td>
 * <td>short</td>
 * <td>Length (n), excluding the two-byte length <em>prefix</em> (does not count
 * against this length)
 * </tr>
 * <tr>
 * <td>2-17</td> <td>char[16]</td> <td>MD5 hash of this message</td> </tr>
 * <tr>
 * <td>18-n</td>
 * <td>String</td>
 * <td>Nonce used for authentication</td>
 * </tr>
 * </table>
 */
public class AuthenticationPayload_v1 extends PayloadNode {

	private static final Logger logger =
		Logger.getLogger(Utils.thisClassName());

	/**
	 * A mask to match a complete Authentication payload.
	 */
	private static final long MASK_AUTH = 824633720832L;

	/**
	 * The masked version of this payload.
	 */
	private static final int MASKED_VERSION = 0x40;

	// Install the parser for this instantiator
	static {
		BEPMessage.registerNodeType(MASK_AUTH, MASKED_VERSION);
	}

	/**
	 * Add an Authentication payload to a BEP message.
	 * 
	 * @param msg
	 *            The message to modify.
	 * @param nonce
	 *            The nonce to use for authentication. This must match the nonce
	 *            used by the other side.
	 * @param password
	 *            The shared secret (password) used for authentication. This
	 *            must match the password used by the other side.
	 * @throws NullPointerException
	 *             if no {@link AuthenticationPayload_v1} is found in
	 *             <tt>msg</tt> and <tt>nonce</tt> is <tt>null</tt>
	 */
	public static void signMessage(BEPMessage msg, String nonce,
		String password) {
		AuthenticationPayload_v1 auth = null;

		for (PayloadNode pn : msg) {
			if (pn instanceof AuthenticationPayload_v1) {
				auth = (AuthenticationPayload_v1) pn;
				break;
			}
		}

		// Create a new, blank auth payload, or reset the existing one
		if (auth == null) {
			if (nonce == null) {
				throw new NullPointerException("No nonce provided");
			}
			auth = new AuthenticationPayload_v1(nonce);
			msg.addInfoNode(auth);
		} else {
			// Reset the MD5 bytes to all 0xFF
			byte[] data = new byte[16];
			Arrays.fill(data, (byte) -1);
			auth.setMD5Bytes(data);

			// Fill in the nonce if there is one specified
			if (nonce != null) {
				auth.setNonce(nonce);
			} else {
				nonce = auth.getNonce();
			}
		}

		// Compute the MD5 checksum
		byte[] md5;
		MessageDigest digester = Utils.getMD5Digester();
		digester.update(msg.getBytes());

		try {
			digester.update(nonce.getBytes("US-ASCII"));
			md5 = digester.digest(password.getBytes("US-ASCII"));
		} catch (UnsupportedEncodingException uee) {
			// This should never happen
			throw new RuntimeException("Standard encoding US-ASCII not implemented: " +
				uee.getMessage(), uee);
		}

		auth.setMD5Bytes(md5);
	}

	/**
	 * Check whether an incoming BEP message was signed with the given password.
	 * The message should have come in with an authentication payload that we
	 * can use.
	 * 
	 * @param msg
	 *            The message to check.
	 * @param password
	 *            The password to verify that the message was signed with.
	 * @return True if the password was used to sign that message, or false
	 *         otherwise.
	 * @throws RuntimeException
	 *             if the provided message generates an unparseable copy of
	 *             itself
	 */
	public static boolean authenticateMessage(BEPMessage msg, String password) {
		if (password == null)
			password = "";

		AuthenticationPayload_v1 auth = null;

		for (PayloadNode pn : msg) {
			if (pn instanceof AuthenticationPayload_v1) {
				auth = (AuthenticationPayload_v1) pn;
				break;
			}
		}

		// A message without an auth payload was not signed, so no password
		// can be verified against it
		if (auth == null)
			return false;

		// Construct an image of the message with the auth payload reset
		BEPMessage toCheck;
		try {
			toCheck =
				new BEPMessage(msg.getBytes(), msg.isAcknowledgment());
		} catch (IOException e) {
			if (logger.isDebugEnabled()) {
				logger.debug("BEP message generated an unparseable copy of itself");
				logger.debug(msg.toString());
				logger.debug(Conversion.bytesToHex(msg.getBytes()));
			}

			throw new RuntimeException("BEP Message generated an unparseable copy of itself",
				e);
		}

		byte[] resetMD5 = new byte[16];
		Arrays.fill(resetMD5, (byte) -1);
		AuthenticationPayload_v1 localAuth =
			new AuthenticationPayload_v1(
				auth.getNonce());

		Iterator<PayloadNode> iter = toCheck.iterator();
		while (iter.hasNext()) {
			PayloadNode pn = iter.next();

			if (pn instanceof AuthenticationPayload_v1) {
				iter.remove();
				break;
			}
		}

		toCheck.addInfoNode(localAuth);

		byte[] calculatedMD5;

		// Calculate the MD5 checksum
		MessageDigest digester = Utils.getMD5Digester();
		digester.update(toCheck.getBytes());

		try {
			digester.update(auth.getNonce().getBytes("US-ASCII"));
			calculatedMD5 = digester.digest(password.getBytes("US-ASCII"));
		} catch (UnsupportedEncodingException uee) {
			// This should never happen
			throw new RuntimeException("Standard encoding US-ASCII not implemented: " +
				uee.getMessage(), uee);
		}

		return Arrays.equals(auth.getMD5Bytes(), calculatedMD5);
	}

	private byte[] md5;
	private String nonce;

	public AuthenticationPayload_v1() {
	}

	// See PayloadNode.readData()
	protected void readData(DataInputStream dis) throws IOException {
		try {
			int length = Conversion.reverse(dis.readShort()) & 0xFFFF;

			LimitedInputStream lis = new LimitedInputStream(dis);
			lis.setLimit(length);

			// To be absolutely sure that we don't read past the end of the
			// limit, wrap lis in a DataInputStream for the remainder of the
			// read.
			try {
				DataInputStream dataLis = new DataInputStream(lis);

				md5 = new byte[16];
				dataLis.readFully(md5);

				nonce = readNullTerminatedString(dataLis, 128);
			} finally {
				lis.discardToCompletion();
			}
		} catch (IOException ioe) {
			throw new IOException("Badly formatted Authentication (AU1) data",
				ioe);
		}
	}

	/**
	 * Construct a blank Authentication payload containing a nonce.
	 * 
	 * @param nonce
	 *            The nonce to use for authentication. Must be 128 characters or
	 *            less long.
	 */
	public AuthenticationPayload_v1(String nonce) {
		this.md5 = new byte[16];
		Arrays.fill(this.md5, (byte) -1);
		this.nonce = nonce;
	}

	/**
	 * Construct an Authentication payload containing a nonce, and with MD5
	 * checksum information specified as a string of hex digits.
	 * 
	 * @param md5
	 *            The MD5 value, stored as hex digits (<tt>a0f3</tt>, for
	 *            example).
	 * @param nonce
	 *            The nonce value, 128 characters or less.
	 */
	public AuthenticationPayload_v1(String md5, String nonce) {
		this.md5 = Conversion.hexToBytes(md5);
		this.nonce = nonce;
	}

	/**
	 * Get the MD5 checksum stored in this payload.
	 * 
	 * @return The MD5 checksum stored in this payload.
	 */
	public byte[] getMD5Bytes() {
		byte[] data = new byte[md5.length];
		System.arraycopy(md5, 0, data, 0, data.length);
		return data;
	}

	/**
	 * Set the MD5 bytes for this payload.
	 * 
	 * @param md5
	 *            The new MD5 bytes. Must be the same length as
	 *            <tt>this.md5</tt>.
	 * @throws ArrayIndexOutOfBoundsException
	 *             If <tt>md5.length</tt> is less than the length of this payload's
	 *             stored MD5 checksum.
	 */
	void setMD5Bytes(byte[] md5) {
		System.arraycopy(md5, 0, this.md5, 0, this.md5.length);
	}

	/**
	 * Get the MD5 checksum stored in this payload as a string of hex digits.
	 * 
	 * @return The MD5 checksum stored in this payload, as a string of hex
	 *         digits.
	 */
	public String getMD5String() {
		return Conversion.bytesToHex(this.md5);
	}

	/**
	 * Get the nonce stored in this payload.
	 * 
	 * @return The nonce stored in this payload.
	 */
	public String getNonce() {
		return nonce;
	}

	/**
	 * Set the nonce for this payload.
	 * 
	 * @param nonce
	 *            The nonce to store in this payload.
	 */
	void setNonce(String nonce) {
		this.nonce = nonce;
	}

	/* (non-Javadoc)
	 * 
	 * @see com.evrerix.bep.PayloadNode#getBytes() */
	public byte[] getBytes() {
		byte[] data = new byte[getLength()];

		// Write out the length of the data
		Conversion.shortToBytesLE(data, 0, (short) (data.length - 2));

		// Copy in the MD5
		System.arraycopy(md5, 0, data, 2, md5.length);

		// Write out the nonce
		writeNullTerminatedString(nonce, data, 18, 128);

		return data;
	}

	/* (non-Javadoc)
	 * 
	 * @see com.evrerix.bep.PayloadNode#getLength() */
	public int getLength() {
		return 18 + nonce.getBytes().length + 1;
	}

	/* (non-Javadoc)
	 * 
	 * @see com.evrerix.bep.PayloadNode#getPayloadIndicator() */
	public int getPayloadIndicator() {
		return MASKED_VERSION;
	}

	/* (non-Javadoc)
	 * 
	 * @see com.evrerix.bep.PayloadNode#getMask() */
	public long getMask() {
		return MASK_AUTH;
	}

	/* (non-Javadoc)
	 * 
	 * @see com.evrerix.bep.PayloadNode#getPosition() */
	public int getPosition() {
		return 7;
	}

	/* (non-Javadoc)
	 * 
	 * @see com.evrerix.bep.PayloadNode#toString(int) */
	@Override
	public String toString(int level) {
		// How much to indent each line of the output
		String indent = Utils.multiplyChar(' ', level);

		// The StringBuilder object to record the string
		StringBuilder bob = new StringBuilder();

		// Now append the strings
		bob.append(String.format("%sMD5: %s\n", indent,
			Conversion.bytesToHex(md5)));
		bob.append(String.format("%sNonce: %s\n", indent, nonce));

		return bob.toString();
	}
}
