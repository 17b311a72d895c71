package com.evrerix.UDR.Gateway;

import com.evrerix.UDR.UDR_Acknowledge;
import com.evrerix.UDR.UDR_Gateway;
import com.evrerix.util.Conversion;

import java.util.Vector;

/**
 * A UDR Gateway message to write to an EERom module.
 * <p/>
 * <p/>
 * Data Scheme: (not including the four-byte base serial number)</p>
 * 
 * 
 * <table border="1" width="100%">
 * <tr>
 * <th width="5%">Byte</th>
 * <th width="10%">Type</th>
 * <th>Description</th>
 * </tr>
 * <tr>
 * <td>0</td>
 * <td align="center">unsigned char</td>
 * <td><code>BankSelect</code></td>
 * </tr>
 * <tr>
 * <td>1</td>
 * <td align="center">unsigned char</td>
 * <td>Number of bytes in this block of data</td>
 * </tr>
 * <tr>
 * <td>2</td>
 * <td align="center">unsigned char</td>
 * <td>Starting byte in this block of data</td>
 * </tr>
 * <tr>
 * <td>3-m</td>
 * <td align="center">unsigned char[]</td>
 * <td>Block data</td>
 * </tr>
 * </table>
 * 
 * 
 * 
 * 
 * @see UDR
 */
public class GWY_WriteModuleEERom extends UDR_Gateway {
    /**
     * Constant for the <code>BankSelect</code> byte; selects the base bank.
     */
    public static final byte BankSelect_Base = 0x00;
    
    /**
     * Constant for the <code>BankSelect</code> byte; selects the module bank.
     */
    public static final byte BankSelect_Module = 0x01;
    
    /**
     * Translate a BankSelect byte into a human-readable string.
     * 
     * @param bankSelect
     *            The BankSelect byte.
     * @return A human-readable representation of that BankSelect byte.
     */
    public static String translateBankSelect(byte bankSelect) {
        return String.format("%s %d",
                ((bankSelect & 0x01) == 0x01) ? "Module" : "Base",
                (bankSelect & 0xFF) >> 1);
    }
    
    /**
     * Set up a new GWY_WriteModuleEERom message to use data in a byte array.
     * 
     * @param data
     *            The data to use. Must conform to the following specification.
     *            <p>
     *            
     *            Data Scheme: (not including the four-byte base serial number) </p>
     *            
     * 
     *            <table border="1" width="100%">
     *            <tr>
     *            <th width="5%">Byte</th>
     *            <th width="10%">Type</th>
     *            <th>Description</th>
     *            </tr>
     *            <tr>
     *            <td>0</td>
     *            <td align="center">unsigned char</td>
     *            <td><code>BankSelect</code></td>
     *            </tr>
     *            <tr>
     *            <td>1</td>
     *            <td align="center">unsigned char</td>
     *            <td>Number of bytes in this block of data</td>
     *            </tr>
     *            <tr>
     *            <td>2</td>
     *            <td align="center">unsigned char</td>
     *            <td>Starting byte in this block of data</td>
     *            </tr>
     *            <tr>
     *            <td>3-m</td>
     *            <td align="center">unsigned char[]</td>
     *            <td>Block data</td>
     *            </tr>
     *            </table>
     */
    public GWY_WriteModuleEERom(byte[] data) {
        super(C_WRITE_MODULE_EEROM);
        
        setData(data);
    }
    
    /**
     * Set up a new GWY_WriteModuleEERom message using the given base serial
     * number, BankSelect byte, start byte, and block data.
     * 
     * @param serial
     *            The GW serial number that you intend to write these bytes to.
     * @param bank_select
     *            The BankSelect byte (see {@link GWY_WriteModuleEERom}).
     * @param start_byte
     *            The starting byte to write to.
     * @param block_data
     *            The block data to write to the EERom.
     * @param extra_args
     *            The remaining args are sets of parameters, allowing multiple
     *            areas of the EERom to be updated in one shot. This must be in
     *            sets of three parameters: extra[0] = <code>BankSelect</code>
     *            byte, extra[1] = starting byte, extra[2] = block data (up to
     *            255; this should be a <code>byte[]</code>).
     * @throws NullPointerException
     *             If block_data or extra[2] is null.
     */
    public GWY_WriteModuleEERom(int serial, byte bank_select, byte start_byte,
            byte[] block_data, Object... extra_args) {
        super(C_WRITE_MODULE_EEROM);
        
        int totalBytes = 0;
        Vector<byte[]> packets = new Vector<byte[]>();
        
        // Handle the required block
        byte[] blockBuffer = new byte[3 + block_data.length];
        
        blockBuffer[0] = bank_select;
        blockBuffer[1] = (byte) block_data.length;
        blockBuffer[2] = start_byte;
        
        System.arraycopy(block_data, 0, blockBuffer, 3, block_data.length);
        
        // Add it to the running tally
        totalBytes += blockBuffer.length;
        packets.add(blockBuffer);
        
        // Handle any additional groups of three
        for (int pos = 0; pos < extra_args.length;) {
            byte exBankSelect = (Byte) extra_args[pos++];
            
            byte exStartByte = (Byte) extra_args[pos++];
            
            byte[] exBlockData = (byte[]) extra_args[pos++];
            
            blockBuffer = new byte[3 + exBlockData.length];
            
            blockBuffer[0] = exBankSelect;
            blockBuffer[1] = (byte) exBlockData.length;
            blockBuffer[2] = exStartByte;
            
            System.arraycopy(exBlockData, 0, blockBuffer, 3,
                    exBlockData.length);
            
            // Add it to the running tally
            totalBytes += blockBuffer.length;
            packets.add(blockBuffer);
        }
        
        // Now copy all the packets into one buffer
        byte[] data = new byte[4 + totalBytes];
        Conversion.intToBytes(data, 0, serial);
        
        int pos = 4;
        for (byte[] packet : packets) {
            System.arraycopy(packet, 0, data, pos, packet.length);
            pos += packet.length;
        }
        
        setData(data);
    }
    
    /**
     * Get the GW serial number.
     * 
     * @return The GW serial number.
     * @throws IndexOutOfBoundsException
     *             If this message does not contain at least four bytes of data.
     */
    public int getSerial() {
        return Conversion.bytesToInt(getData(), 0);
    }
    
    /**
     * Get the number of blocks of data in this message.
     * 
     * @return The number of blocks of data.
     */
    public int getBlockCount() {
        byte[] data = getData();
        
        int pos = 4;
        int count = 0;
        
        while (pos < data.length) {
            byte numBytes = data[++pos];
            
            pos += 2 + (numBytes & 0xFF);
            
            count++;
        }
        
        return count;
    }
    
    /**
     * Get the BankSelect byte of one of the blocks of data in this message.
     * 
     * @param index
     *            Which block of data to get the BankSelect byte from.
     * @return The BankSelect byte.
     */
    public byte getBankSelect(int index) {
        byte[] data = getData();
        
        int pos = 4;
        
        for (int i = 0; i < index; i++) {
            byte numBytes = data[++pos];
            
            pos += 2 + (numBytes & 0xFF);
        }
        
        return data[pos];
    }
    
    /**
     * Get the number of bytes in one of the blocks of data in this message.
     * 
     * @param index
     *            Which block of data to query.
     * @return The number of bytes in that block of data.
     */
    public byte getCount(int index) {
        byte[] data = getData();
        
        int pos = 4;
        
        for (int i = 0; i < index; i++) {
            byte numBytes = data[++pos];
            
            pos += 2 + (numBytes & 0xFF);
        }
        
        return data[pos + 1];
    }
    
    /**
     * Get the starting offset of one of the blocks of data in this message.
     * 
     * @param index
     *            Which block of data to query.
     * @return The starting offset of the data in that block.
     */
    public byte getOffset(int index) {
        byte[] data = getData();
        
        int pos = 4;
        
        for (int i = 0; i < index; i++) {
            byte numBytes = data[++pos];
            
            pos += 2 + (numBytes & 0xFF);
        }
        
        return data[pos + 2];
    }
    
    /**
     * Get the data in one of the blocks of data in this message.
     * 
     * @param index
     *            Which block of data to retrieve.
     * @return The data in that block. Note that this data begins at base 0 in
     *         the returned array, not at some dynamic starting offset.
     */
    public byte[] getBlockData(int index) {
        byte[] data = getData();
        
        int pos = 4;
        
        for (int i = 0; i < index; i++) {
            byte numBytes = data[++pos];
            
            pos += 2 + (numBytes & 0xFF);
        }
        
        // Copy the block data out of the message
        byte[] block = new byte[(data[pos + 1] & 0xFF)];
        System.arraycopy(data, pos + 3, block, 0, block.length);
        
        return block;
    }
    
    /**
     * Create a UDR_Acknowledge to acknowledge this message.
     * 
     * @return A UDR_Acknowledge to acknowledge this message.
     */
    public UDR_Acknowledge acknowledge() {
        UDR_Acknowledge ack = new UDR_Acknowledge(new byte[0]);
        ack.setup(getFormat(), getDestination(), getSource(), getSession(),
                getSequence());
        
        return ack;
    }
    
    /**
     * Set the subcommand for this command (not permitted; built into the type of
     * message).
     * 
     * @param command
     *            The subcommand.
     */
    public void setSubCommand(byte command) {
        if (command != getSubCommand()) {
            throw new IllegalArgumentException(
                    "Cannot change the subcommand of a specific GWY message");
        }
    }
    
    /**
     * Get a String representation of this message's subcommand.
     * 
     * @return A String representation of this message's subcommand.
     */
    public String getSubCommandString() {
        return "Write Module EERom";
    }
    
    /**
     * Get a user-readable description of the data scheme used by this message.
     * 
     * @param indent
     *            A whitespace string to prefix all the lines of the
     *            description.
     * @return A user-readable description of the data scheme used by this
     *         message.
     */
    public String describeData(String indent) {
        StringBuilder bob = new StringBuilder();
        
        byte[] data = getData();
        
        int nextPackStart = 4;
        int packStart = 4;
        int packNum = 0;
        
        for (int i = 0; i < data.length; i++) {
            bob.append(indent);
            
            bob.append(String.format("Data(%3d):   ", i)
                    + describeByte(data[i]));
            
            if (i == 0) {
                // The first four bytes are the GW serial number
                bob.append(String.format(" Base Serial Number = %d",
                        getSerial()));
            }
            
            // Make it really obvious when the block is starting, so we show the
            // BankSelect byte
            else if (i == (packStart)) {
                bob.append(String.format(" Bank select %s",
                        translateBankSelect(getBankSelect(packNum))));
            }
            
            // Second byte of a block is the number of bytes in the block
            else if (i - 1 == packStart) {
                bob.append(" Number of bytes");
                nextPackStart = packStart + 3 + (data[i] & 0xFF);
            }
            
            // Third byte of a block is the starting byte offset
            else if (i - 2 == packStart) {
                bob.append(" Starting byte offset");
                if (nextPackStart == i + 1) {
                    // An empty block: the next block starts right after this byte
                    packStart = nextPackStart;
                    packNum++;
                }
            }
            
            // Block data begins at the fourth byte; the next block follows it
            else if (i - 3 == packStart) {
                bob.append(" Block data");
                packStart = nextPackStart;
                packNum++;
            }
            
            if (i < data.length - 1) {
                bob.append("\n");
            }
        }
        
        return bob.toString();
    }
}
