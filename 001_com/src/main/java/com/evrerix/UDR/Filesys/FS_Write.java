package com.evrerix.UDR.Filesys;

import com.evrerix.UDR.UDR_Acknowledge;
import com.evrerix.UDR.UDR_Filesys;
import com.evrerix.util.Conversion;

import java.util.Vector;

/**
 * Request payload is a 4-byte alias followed by write blocks, each a position (4), a size (2) and
 * that many data bytes. The acknowledgement is the alias followed by fixed 7-byte blocks of error
 * (1), position (4) and number (2).
 */
public class FS_Write extends UDR_Filesys {
	public static final byte E_NO_ERROR = 0x00;
	public static final byte E_INVALID_ALIAS = 0x01;
	public static final byte E_SEEK_ERROR = 0x02;
	public static final byte E_FLASH_BUSY = 0x03;
	
	@Override
	public boolean verifyAck(UDR_Acknowledge ack) {
		// Anything shorter cannot even hold the alias.
		if(ack.getData().length < 4)
			return false;
		
		// The acknowledgement must hold as many blocks as this request
		try {
			// Reads the number field of the last block this request carries. An acknowledgement
			// with fewer blocks ends in an index exception and is rejected.
			getNumber(ack, getBlockCount() - 1);
			return true;
		}
		catch(ArrayIndexOutOfBoundsException e) {
			return false;
		}
	}
	
	/**
	 * Example: 18 bytes gives (18 - 4) / 7 = 2 blocks. A trailing partial block is dropped by the
	 * integer division.
	 */
	public static int getBlockCount(UDR_Acknowledge ack) {
		// Subtract the length of the alias
		int len = ack.getData().length - 4;
		
		// Divide by the block size:
		//   1 error code
		//   4 position
		//   2 number
		return len / 7;
	}
	
	public static int getAlias(UDR_Acknowledge ack) {
		return Conversion.bytesToInt(ack.getData(), 0);
	}
	
	public static byte getError(UDR_Acknowledge ack, int block) {
		// Block 1's error byte sits at 4 + 1*7 = 11.
		return ack.getData()[4 + block*7];
	}
	
	public static String translateError(UDR_Acknowledge ack, int block) {
		return translateError(getError(ack, block));
	}
	
	public static String translateError(byte error) {
		switch(error) {
			case E_NO_ERROR: return "No Error";
			case E_INVALID_ALIAS: return "Invalid Alias";
			case E_SEEK_ERROR: return "Seek Error";
			case E_FLASH_BUSY: return "Flash Busy";
			default: return "(Unknown Error)";
		}
	}
	
	public static int getPosition(UDR_Acknowledge ack, int block) {
		return Conversion.bytesToInt(ack.getData(), 4 + block*7 + 1);
	}
	
	public static short getNumber(UDR_Acknowledge ack, int block) {
		// Skips the error byte and position, so block 0's number is bytes 9 and 10.
		return Conversion.bytesToShort(ack.getData(), 4 + block*7 + 1 + 4);
	}
	
	public FS_Write(byte[] data) {
		super(C_WRITE);
		
		setData(data);
	}
	
	/**
	 * The first block comes from position, count and buffer, and only the first count bytes of
	 * buffer are sent. Further blocks come in losers as triples (position, size, byte[]). Position
	 * and size are parsed from toString(), so both numbers and numeric strings work. A length not
	 * divisible by 3 fails with an index exception.
	 */
	public FS_Write(int alias, int position, short count, byte[] buffer,
			Object... losers) {
		super(C_WRITE);
		
		// Build the request
		int messageLength = 10 + count;
		
		// Holds the alias and first block, e.g. count 3 gives 10 + 3 = 13 bytes.
		byte[] message = new byte[messageLength];
		
		// Alias
		Conversion.intToBytes(message, 0, alias);
		
		// Position
		Conversion.intToBytes(message, 4, position);
		
		// Write Count
		Conversion.shortToBytes(message, 8, count);
		
		// Data
		System.arraycopy(buffer, 0, message, 10, count);
		
		// Now for the losers
		
		// First construct a list so that we can build a message efficiently
		Vector<byte[]> blocks = new Vector<byte[]>();
		
		// Go through losers in groups of 3
		for(int i = 0; i < losers.length; i += 3) {
			// Parse the elements
			int pos = Integer.parseInt(losers[i].toString());
			short size = Short.parseShort(losers[i+1].toString());
			byte[] data = (byte[])losers[i+2];
			
			// Build the data block
			byte[] element = new byte[6 + size];
			
			Conversion.intToBytes(element, 0, pos);
			Conversion.shortToBytes(element, 4, size);
			// Copies size bytes, so data must be at least that long. One extra block of size 2
			// adds 6 + 2 = 8 bytes, growing the 13-byte example to 21.
			System.arraycopy(data, 0, element, 6, size);
			
			// Add to our message length
			messageLength += element.length;
			
			// Add to our list
			blocks.add(element);
		}
		
		// Now build the real message buffer
		byte[] realMessage = new byte[messageLength];
		int idx = 0;
		
		// Copy in the first part
		System.arraycopy(message, 0, realMessage, idx, message.length);
		idx += message.length;
		
		// Append the blocks
		for(byte[] element : blocks) {
			System.arraycopy(element, 0, realMessage, idx, element.length);
			idx += element.length;
		}
		
		setData(realMessage);
	}
	
	/**
	 * Builds the alias and first block in 11 bytes. Further blocks come from losers in groups of
	 * four: error, position, number, then one element that is not read. Each group adds 7 bytes,
	 * so two groups give 11 + 14 = 25 bytes.
	 */
	public UDR_Acknowledge acknowledge(int alias, byte error, int position,
			short number, Object... losers) {
		// Build the element 'buffer'
		int ackLength = 4 + 1 + 4 + 2;
		
		byte[] buffer = new byte[ackLength];
		
		// Alias
		Conversion.intToBytes(buffer, 0, alias);
		
		// Error
		buffer[4] = error;
		
		// Position
		Conversion.intToBytes(buffer, 5, position);
		
		// Number
		Conversion.shortToBytes(buffer, 9, number);
		
		// Build the loser list
		Vector<byte[]> blocks = new Vector<byte[]>();
		
		for(int i = 0; i < losers.length; i += 4) {
			// Parse data from the losers array
			byte l_error = Byte.parseByte(losers[i].toString());
			int l_pos = Integer.parseInt(losers[i+1].toString());
			short l_num = Short.parseShort(losers[i+2].toString());
			
			// Build the block
			int l_len = 1 + 4 + 2;
			byte[] l_blk = new byte[l_len];
			
			// Error
			l_blk[0] = l_error;
			
			// Position
			Conversion.intToBytes(l_blk, 1, l_pos);
			
			// Number
			Conversion.shortToBytes(l_blk, 5, l_num);
			
			// Add the extra length to our message length
			ackLength += l_len;
			
			// Add the block to the list
			blocks.add(l_blk);
		}
		
		// Now build the real data buffer
		byte[] realBuffer = new byte[ackLength];
		int idx = 0;
		
		// First, copy the buffer into place
		System.arraycopy(buffer, 0, realBuffer, 0, buffer.length);
		idx += buffer.length;
		
		// Append the blocks
		for(byte[] block : blocks) {
			System.arraycopy(block, 0, realBuffer, idx, block.length);
			idx += block.length;
		}
		
		UDR_Acknowledge ack = new UDR_Acknowledge(realBuffer);
		
		// The acknowledgement takes its format, addressing, session and sequence from this
		// request.
		ack.setup(
				getFormat(),
				getDestination(),
				getSource(),
				getSession(),
				getSequence());
		
		return ack;
	}
	
	public int getAlias() {
		return Conversion.bytesToInt(getData(), 0);
	}
	
	/**
	 * Blocks have variable length, so each size field must be read to find the next block. Alias
	 * plus one 3-byte block is 13 bytes and counts as 1.
	 */
	public int getBlockCount() {
		int pos = 4;
		byte[] data = getData();
		
		int blocks = 0;
		
		while(pos < data.length) {
			// Skip over the position
			pos += 4;
			
			// Skip over the data; need to read the size
			short size = Conversion.bytesToShort(data, pos);
			pos += 2 + size;
			
			blocks++;
		}
		
		return blocks;
	}
	
	/**
	 * There is no bounds check, so block must be below getBlockCount().
	 */
	public int getPosition(int block) {
		int pos = 4;
		byte[] data = getData();
		
		// Skip to the block
		for(int i = 0; i < block; i++) {
			pos += 4;
			short size = Conversion.bytesToShort(data, pos);
			pos += 2 + size;
		}
		
		// Get the data
		return Conversion.bytesToInt(data, pos);
	}
	
	/**
	 * Returns the block's size field, which is the number of data bytes it carries.
	 */
	public short getNumber(int block) {
		int pos = 4;
		byte[] data = getData();
		
		// Skip to the block
		for(int i = 0; i < block; i++) {
			pos += 4;
			short size = Conversion.bytesToShort(data, pos);
			pos += 2 + size;
		}
		
		// Skip to the data size
		pos += 4;
		
		// Get the data
		return Conversion.bytesToShort(data, pos);
	}
	
	public byte[] getData(int block) {
		int pos = 4;
		byte[] data = getData();
		
		// Skip to the block
		for(int i = 0; i < block; i++) {
			pos += 4;
			short size = Conversion.bytesToShort(data, pos);
			pos += 2 + size;
		}
		
		// Skip to the data size
		pos += 4;
		
		// Read the size
		short size = Conversion.bytesToShort(data, pos);
		
		// Skip over the size to the file data
		pos += 2;
		
		// Build an array and copy
		byte[] result = new byte[size];
		System.arraycopy(data, pos, result, 0, result.length);
		
		return result;
	}
	
	@Override
	public void setSubCommand(byte subcommand) {
		// Only the current subcommand is accepted; any other value throws.
		if(subcommand != getSubCommand())
			throw new IllegalArgumentException("Cannot change the subcommand of" +
					" a specific FILESYS message");
	}
	
	@Override
	public String getSubCommandString() {
		return "Write";
	}
	
	@Override
	public String describeData(String indentation) {
		StringBuilder result = new StringBuilder();
		
		byte[] data = getData();
		
		int block = 0;
		int size;
		
		// Point to the first byte after the alias
		int nextBlockPos = 4;
		
		for(int i = 0; i < data.length; i++) {
			result.append(String.format("%sData(%3d):   %s", indentation, i,
					describeByte(data[i])));
			
			if(i == 0)
				result.append(String.format(" Alias = %d", getAlias()));
			
			else if(i == nextBlockPos)
				result.append(String.format(" Block %d position = %d", block + 1,
						getPosition(block)));
			
			else if(i == nextBlockPos + 4)
				result.append(String.format(" Block %d size = %d", block + 1,
						getNumber(block)));
			
			else if(i == nextBlockPos + 6) {
				size = getNumber(block);
				result.append(String.format(" Block %d file data", block + 1));
				
				// Update the block pointer and block position
				nextBlockPos = i + size;
				block++;
			}
			
			if(i < data.length - 1)
				result.append("\n");
		}
		
		return result.toString();
	}
	
	@Override
	public String describeData(UDR_Acknowledge ack, String indentation) {
		StringBuilder result = new StringBuilder();
		
		byte[] data = ack.getData();
		
		int block = 0;
		int size;
		
		// Point to the first byte after the alias
		int nextBlockPos = 4;
		
		for(int i = 0; i < data.length; i++) {
			result.append(String.format("%sData(%3d):   %s", indentation, i,
					describeByte(data[i])));
			
			if(i == 0)
				result.append(String.format(" Alias = %d", getAlias(ack)));
			
			else if(i == nextBlockPos)
				result.append(String.format(" Block %d error '%s'", block + 1,
						translateError(ack, block)));
			
			else if(i == nextBlockPos + 1)
				result.append(String.format(" Block %d position = %d", block + 1,
						getPosition(ack, block)));
			
			else if(i == nextBlockPos + 5) {
				size = getNumber(ack, block);
				result.append(String.format(" Block %d size = %d", block + 1,
						size));
				
				// Update the block pointer and block position
				nextBlockPos += (1 + 4 + 2);
				block++;
			}
			
			if(i < data.length - 1)
				result.append("\n");
		}
		
		return result.toString();
	}
}
