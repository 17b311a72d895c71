package com.evrerix.UDR.Filesys;

import com.evrerix.UDR.UDR_Acknowledge;
import com.evrerix.UDR.UDR_Filesys;
import com.evrerix.util.Conversion;
import com.evrerix.util.Utils;

import java.util.Vector;

/**
 * Read: Read from a file.
 */
public class FS_Read extends UDR_Filesys {
	// Commonly used errors
	public static final byte E_NO_ERROR      = 0,
	                         E_INVALID_ALIAS = 1,
	                         E_SEEK_ERROR    = 2;
	
	
	/**********************************************************************
	 * FILESYS READ implementation-specific methods
	 **********************************************************************/
	/**
	 * <p>Check that the data in a given acknowledge is at least formatted
	 * correctly.</p>
	 * 
	 * <p>This method merely checks that there are enough bytes and that the
	 * counts match up. Data and block sequencing is not verified.</p>
	 * 
	 * @param ack The acknowledge to verify.
	 * @return true if it appears sufficient; false if not.
	 */
	@Override
	public boolean verifyAck(UDR_Acknowledge ack) {
		// Walks the number of blocks this request asked for, not the number in the reply, so any
		// extra reply blocks go unchecked.
		try {
			for (int a = 0; a < getBlockCount(); a++) {
				byte[] data = getData(ack, a);
				
				if (data.length != getNumber(ack, a)) {
					Utils.debug("Incorrect number of bytes (" + data.length +
					 ") in block " + a + ", expected " + getNumber(ack, a));
					return false;
				}
			}
			
			return true;
		}
		catch (ArrayIndexOutOfBoundsException e) {
			// Something was wrong with the acknowledge, length,
			//  or the number of blocks was miscalculated
			return false;
		}
	}
	
	/**
	 * Get the file alias. Call this after verifying the acknowledge.
	 * 
	 * @param ack The acknowledge.
	 * @return The alias.
	 */
	public static int getAlias(UDR_Acknowledge ack) {
		return Conversion.bytesToInt(ack.getData(), 0);
	}
	
	/**
	 * Get the number of blocks in the packet.
	 * 
	 * @param ack The acknowledge to process.
	 * @return The number of blocks in the packet.
	 */
	public static int getBlockCount(UDR_Acknowledge ack) {
		// Reply layout is a 4-byte alias, then per block an error byte, a 4-byte position, a
		// 2-byte size and that many data bytes. Example: sizes 3 and 5 put the blocks at offsets 4
		// and 14, for a total length of 26.
		byte[] data = ack.getData();
		int blocks = 0;
		
		// Start at the end of the alias
		int pos = 4;
		
		// Counts every block that starts before the end of the data, even if its bytes run past
		// the end.
		while (pos < data.length) {
			pos += 1; // error
			pos += 4; // position
			
			// Size is a signed short, so one block carries at most 32767 data bytes.
			int size = Conversion.bytesToShort(data, pos);
			pos += 2 + size; // size + file data
			
			blocks++;
		}
		
		return blocks;
	}
	
	/**
	 * Get the specified block's error.
	 * 
	 * @param ack The acknowledge to process.
	 * @param block The block to get the error from.
	 * @return The block's error.
	 */
	public static byte getError(UDR_Acknowledge ack, int block) {
		byte[] data = ack.getData();
		
		// Start at the end of the alias
		int pos = 4;
		
		// Skips the earlier blocks at 7 header bytes plus data each. getPosition, getNumber and
		// getData repeat this walk, and all of them must stay in step with the reply layout.
		for (int a = 0; a < block; a++) {
			pos += 1; // error
			pos += 4; // position
			
			int size = Conversion.bytesToShort(data, pos);
			pos += 2 + size; // size + data
		}
		
		// The error byte is the first byte of the block.
		return data[pos];
	}
	
	/**
	 * Get the specified block's position.
	 * 
	 * @param ack The acknowledge to process.
	 * @param block The block to get the position from.
	 * @return The block's position.
	 */
	public static int getPosition(UDR_Acknowledge ack, int block) {
		byte[] data = ack.getData();
		
		// Start at the end of the alias
		int pos = 4;
		
		for (int a = 0; a < block; a++) {
			pos += 1; // error
			pos += 4; // position
			
			int size = Conversion.bytesToShort(data, pos);
			pos += 2 + size; // size + data
		}
		
		// Point at the position of this block
		pos += 1; // error
		
		// Position follows the error byte, at block offset 1.
		return Conversion.bytesToInt(data, pos);
	}
	
	/**
	 * Get the specified block's size.
	 * 
	 * @param ack The acknowledge to process.
	 * @param block The block to get the size from.
	 * @return The block's size.
	 */
	public static short getNumber(UDR_Acknowledge ack, int block) {
		byte[] data = ack.getData();
		
		// Start at the end of the alias
		int pos = 4;
		
		for (int a = 0; a < block; a++) {
			pos += 1; // error
			pos += 4; // position
			
			int size = Conversion.bytesToShort(data, pos);
			pos += 2 + size; // size + data
		}
		
		// Point at the size of this block
		pos += 1; // error
		pos += 4; // position
		
		// Size sits at block offset 5, after the error byte and the position.
		return Conversion.bytesToShort(data, pos);
	}
	
	/**
	 * Get the specified block's data.
	 * 
	 * @param ack The acknowledge to process.
	 * @param block The block to get data from.
	 * @return The block's data.
	 */
	public static byte[] getData(UDR_Acknowledge ack, int block) {
		byte[] data = ack.getData();
		
		// Start at the end of the alias
		int pos = 4;
		
		for (int a = 0; a < block; a++) {
			pos += 1; // error
			pos += 4; // position
			
			int size = Conversion.bytesToShort(data, pos);
			pos += 2 + size; // size + data
		}
		
		// Point at the size of this block
		pos += 1; // error
		pos += 4; // position
		
		byte[] retval = new byte[Conversion.bytesToShort(data, pos)];
		// Data starts at block offset 7.
		pos += 2;
		
		System.arraycopy(data, pos, retval, 0, retval.length);
		
		return retval;
	}
	
	/**
	 * Get a description of a block's error.
	 * 
	 * @param ack The acknowledge to process.
	 * @param block The block with the error.
	 * @return The error.
	 */
	public static String translateError(UDR_Acknowledge ack, int block) {
		return translateError(getError(ack, block));
	}
	
	/**
	 * Get a description of an error.
	 * 
	 * @param error The error to check.
	 * @return The description.
	 */
	public static String translateError(byte error) {
		switch (error) {
			case E_NO_ERROR:       return "No Error";
			case E_INVALID_ALIAS:  return "Invalid Alias";
			case E_SEEK_ERROR:     return "Seek Error";
		
			default:
				return "(Unknown Error)";
		}
	}
	
	
	
	/**********************************************************************
	 * FILESYS READ constructors
	 **********************************************************************/
	/**
	 * <p>Create a packet from a byte array received from an actual UDR.</p>
	 * 
	 * <p>Do not call this to create new packets to send to a UDR, use the
	 * alias/position/number constructor instead.</p>
	 * 
	 * @param data The data to parse.
	 */
	public FS_Read(byte[] data) {
		// 1 is the subcommand code for READ, shared by both constructors.
		super(C_READ);
		setData(data);
	}
	
	/**
	 * <p>Create a new packet from scratch. You will need to call
	 * {@link #setup(byte, byte[], byte[], byte, byte) setup()} before using
	 * this in form or session processing.</p>
	 * 
	 * @param alias The file alias.
	 * @param position The desired read position.
	 * @param number The number of bytes to read.
	 * @param blocks The blocks, in position/number pairs. The position and
	 *   number values should be in a Number subclass or String for easy
	 *   conversion back to primitive values.
	 */
	public FS_Read(int alias, int position, short number, Object... blocks) {
		// Request layout is a 4-byte alias, then per block a 4-byte position and a 2-byte count.
		// The named parameters supply the first block and the varargs add more.
		super(C_READ);
		
		// Make the first part of the packet
		byte[] first = new byte[4 + 4 + 2];
		
		Conversion.intToBytes(first, 0, alias);
		Conversion.intToBytes(first, 4, position);
		Conversion.shortToBytes(first, 8, number);
		
		// Create the other blocks
		Vector<byte[]> otherBlocks = new Vector<byte[]>();
		int totalLength = first.length;
		
		// blocks is read in pairs. An odd count throws ArrayIndexOutOfBoundsException, and a value
		// whose toString is not a number throws NumberFormatException. Example: one extra pair
		// gives 4 + 6 + 6 = 16 bytes.
		for (int a = 0; a < blocks.length; a += 2) {
			int pos = Integer.parseInt(blocks[a].toString());
			short num = Short.parseShort(blocks[a + 1].toString());
			
			byte[] block = new byte[4 + 2];
			
			Conversion.intToBytes(block, 0, pos);
			Conversion.shortToBytes(block, 4, num);
			
			totalLength += block.length;
			otherBlocks.add(block);
		}
		
		// Now combine everything into one large byte array
		byte[] data = new byte[totalLength];
		int pos = 0;
		
		// First block (required)
		System.arraycopy(first, 0, data, pos, first.length);
		pos += first.length;
		
		// Other blocks
		for (byte[] block : otherBlocks) {
			System.arraycopy(block, 0, data, pos, block.length);
			pos += block.length;
		}
		
		setData(data);
	}
	
	/**
	 * <p>Create an acknowledge packet for received data.</p>
	 * 
	 * <p>You should call
	 * {@link #setup(byte, byte[], byte[], byte, byte) setup()} on the returned
	 * acknowledge packet before passing it off to be sent.</p>
	 * 
	 * @param alias The file alias.
	 * @param error The first block's error.
	 * @param position The first block's position.
	 * @param number The first block's size.
	 * @param fileData The first block's data.
	 * @param blocks The second block and all following blocks, in groups of
	 *   four: an error, position, number, and data block. The position and
	 *   number values should be in a Number subclass or String for easy
	 *   conversion back to primitive values.
	 * @return The packet.
	 */
	public UDR_Acknowledge acknowledge(int alias, byte error, int position,
	 short number, byte[] fileData, Object... blocks)
	{
		// Make the first part of the packet
		byte[] first = new byte[4 + 1 + 4 + 2 + number];
		int pos = 0;
		
		Conversion.intToBytes(first, 0, alias);
		first[4] = error;
		Conversion.intToBytes(first, 5, position);
		Conversion.shortToBytes(first, 9, number);
		// fileData must hold at least number bytes or arraycopy throws. Bytes beyond number are
		// not copied.
		System.arraycopy(fileData, 0, first, 11, number);
		
		// Save a spot for whatever other blocks there are
		Vector<byte[]> otherBlocks = new Vector<byte[]>();
		int totalLength = first.length;
		
		// blocks is read in groups of four: error, position, size and data. The fourth entry must
		// be a byte[] with at least size bytes.
		for (int a = 0; a < blocks.length; a += 4) {
			byte err = Byte.parseByte(blocks[a].toString());
			int pos2 = Integer.parseInt(blocks[a + 1].toString());
			short num = Short.parseShort(blocks[a + 2].toString());
			byte[] data = (byte[])blocks[a + 3];
			
			// Each block is 7 header bytes plus its data, the same layout the static reply readers
			// walk.
			byte[] block = new byte[1 + 4 + 2 + num];
			
			// Write the data into the block
			block[0] = err;
			Conversion.intToBytes(block, 1, pos2);
			Conversion.shortToBytes(block, 5, num);
			System.arraycopy(data, 0, block, 7, num);
			
			totalLength += block.length;
			otherBlocks.add(block);
		}
		
		// Now combine everything into one byte array
		byte[] data = new byte[totalLength];
		pos = 0;
		
		System.arraycopy(first, 0, data, 0, first.length);
		pos += first.length;
		
		for (byte[] block : otherBlocks) {
			System.arraycopy(block, 0, data, pos, block.length);
			pos += block.length;
		}
		
		// Now make the acknowledge
		UDR_Acknowledge ack = new UDR_Acknowledge(data);
		ack.setup(getFormat(), getDestination(), getSource(), getSession(),
		 getSequence());
		
		return ack;
	}
	
	/**
	 * Get the number of blocks in the packet. Call this after verifying the
	 * packet.
	 * 
	 * @return The number of blocks in the packet.
	 */
	public int getBlockCount() {
		// Holds only for the request layout of 4 bytes plus 6 per block. Example: 16 bytes gives
		// (16 - 4) / 6 = 2 blocks. Integer division drops any leftover shorter than 6.
		int length = getData().length;
		
		length -= 4; // alias (first integer)
		
		// The rest is split up into 6-byte blocks 
		return length / 6;
	}
	
	/**
	 * Get the file alias. Call this after verifying the packet.
	 * 
	 * @return The alias.
	 */
	public int getAlias() {
		return Conversion.bytesToInt(getData(), 0);
	}
	
	/**
	 * Get the position for a given block. Call this after verifying the
	 * packet.
	 * 
	 * @param index The block to get the position for. Must be between 0 and
	 *   {@link #getBlockCount()} - 1, inclusive, or an exception will occur.
	 * @return The position.
	 */
	public int getPosition(int index) {
		// Block i's position starts at 4 + 6i, right after the alias.
		return Conversion.bytesToInt(getData(), 4 + (index * 6));
	}
	
	/**
	 * Get the size of the data requested by a given block. Call this after
	 * verifying the packet.
	 * 
	 * @param index The block to get the size for. Must be between 0 and
	 *   {@link #getBlockCount()} - 1, inclusive, or an exception will occur.
	 * @return The size.
	 */
	public short getNumber(int index) {
		byte[] data = getData();
		// Same block start as getPosition. The count follows the 4-byte position.
		int pos = 4 + (index * 6);
		
		pos += 4; // position (integer)
		
		return Conversion.bytesToShort(data, pos);
	}
	
	/**
	 * This should not be used for this class. Throws an
	 * IllegalArgumentException if it is called.
	 */
	@Override
	public void setSubCommand(byte subcmd) {
		// Setting the current value is accepted. Anything else throws, which keeps the subcommand
		// at 1.
		if (subcmd != getSubCommand())
			throw new IllegalArgumentException("Cannot change the subcommand"
			 + " of a specific FILESYS message");
	}
	
	/**********************************************************************
	 * Abstract method implementations
	 **********************************************************************/
	@Override
	public String getSubCommandString() {
		return "Read";
	}
	
	@Override
	public String describeData(String prefix) {
		StringBuilder sb = new StringBuilder();
		
		byte[] data = getData();
		
		// Labels follow block boundaries: position at 4 + 6k and size at 4 + 6k + 4. Example:
		// position labels land at 4 and 10, size labels at 8 and 14.
		int blockNumber = 0;
		
		for (int a = 0; a < data.length; a++) {
			sb.append(String.format("%sData(%3d):   %s", prefix, a,
			 describeByte(data[a])));
			
			// Alias
			if (a == 0)
				sb.append(String.format(" Alias = %d", getAlias()));
			
			// Blocks
			else if ((a - 4 - (blockNumber * 6)) == 0)
				sb.append(String.format(" Block %d position = %d", blockNumber + 1, getPosition(blockNumber)));
			else if ((a - 4 - (blockNumber * 6)) == 4) {
				sb.append(String.format(" Block %d size = %d", blockNumber + 1, getNumber(blockNumber)));
				// Advances only after the size label, the last labelled field of a block.
				blockNumber++;
			}
			
			
			if (a < data.length - 1)
				sb.append("\n");
		}
		
		return sb.toString();
	}

	@Override
	public String describeData(UDR_Acknowledge ack, String prefix) {
		StringBuilder sb = new StringBuilder();
		
		byte[] data = ack.getData();
		
		int block = 0;
		// fileDataIndex is the offset of the current block's error byte. Fields are labelled at
		// +0, +1, +5 and +7 from it.
		int fileDataIndex = 4; // Index where the next block starts
		
		for (int a = 0; a < data.length; a++) {
			sb.append(String.format("%sData(%3d):   %s", prefix, a,
			 describeByte(data[a])));
			
			if (a == 0)
				sb.append(String.format(" Alias = %d", getAlias(ack)));
			else if (a == fileDataIndex)
				sb.append(String.format(" Block %d error '%s'", block + 1, translateError(ack, block)));
			else if (a == fileDataIndex + 1)
				sb.append(String.format(" Block %d position = %d", block + 1, getPosition(ack, block)));
			else if (a == fileDataIndex + 1 + 4)
				sb.append(String.format(" Block %d size = %d", block + 1, getNumber(ack, block)));
			else if (a == fileDataIndex + 1 + 4 + 2) {
				sb.append(String.format(" Block %d file data", block + 1));
				
				// Moves to the next block start, which is data start plus size. Example: a block
				// at 4 with size 3 has data at 11, so the next block starts at 14.
				fileDataIndex = a + getNumber(ack, block);
				block++;
			}
			
			
			if (a < data.length - 1)
				sb.append("\n");
		}
		
		return sb.toString();
	}
}
