package com.evrerix.bep;

import com.evrerix.io.LimitedInputStream;
import com.evrerix.util.Conversion;
import com.evrerix.util.Utils;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * The Action payload class.
 * <p/>
 * <p/>
 * Data format: </p>
 * 
 * 
 * <table border="1" width="100%">
 * <tr>
 * <th width="15%">Bytes</th>
 * <th width="10%">Type</th>
 * <th>Description</th>
 * </tr>
 * <tr>
 * <td>0-1</td>
 * <td align="center">unsigned short</td>
 * <td>Length of the payload (<code>n</code>), excluding these two bytes.</td>
 * </tr>
 * <tr>
 * <td>2-3</td>
 * <td align="center">unsigned short</td>
 * <td>Request ID. Defined/specified outside of this scheme.</td>
 * </tr>
 * <tr>
 * <td>4-n</td>
 * <td align="center">String</td>
 * <td>Action (string)</td>
 * </tr>
 * <tr>
 * <td>-</td>
 * <td align="center">byte</td>
 * <td>A NULL byte ('\0')</td>
 * </tr>
 * </table>
 * 
 * 
 * This class can only process actions whose length is 8K or less.
 * 
 * @see BEPMessage
 */
public class ActionPayload_v1 extends PayloadNode {
    // The data mask for the Action payload
    private static final long MASK_ACTION = 206158430208L;
    
    // The masked version of this payload
    private static final int MASKED_VERSION = 16;
    
    // Now install the custom PayloadNode instantiator
    static {
        BEPMessage.registerNodeType(MASK_ACTION, MASKED_VERSION);
    }
    
    public ActionPayload_v1() {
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
                
                requestID = Conversion.reverse(dataLis.readShort());
                action = readNullTerminatedString(dataLis, Math.min(
                        length - 2, 8 * 1024));
            } finally {
                lis.discardToCompletion();
            }
        } catch (IOException ioe) {
            throw new IOException("Badly formatted Action (AC1) data", ioe);
        }
    }
    
    // The ID provided in the packet
    private short requestID;
    
    // The action included in the packet
    private String action;
    
    /**
     * Construct an Action payload with the specified data.
     * 
     * @param requestID
     *            The Request ID for this Action payload.
     * @param action
     *            The action for this payload.
     */
    public ActionPayload_v1(short requestID, String action) {
        this.requestID = requestID;
        this.action = action;
    }
    
    /**
     * Get the Request ID for this action payload.
     * 
     * @return This payload's request ID.
     */
    public short getRequestID() {
        return requestID;
    }
    
    /**
     * Get the action for this payload.
     * 
     * @return This payload's action.
     */
    public String getAction() {
        return action;
    }
    
    /* (non-Javadoc)
     * 
     * @see com.evrerix.bep.PayloadNode#getBytes() */
    public byte[] getBytes() {
        byte[] data = new byte[getLength()];
        
        // Write out the length of the data
        Conversion.shortToBytesLE(data, 0, (short) (data.length - 2));
        
        // Write out the request ID
        Conversion.shortToBytesLE(data, 2, requestID);
        
        // Write out the action
        writeNullTerminatedString(action, data, 4, 8 * 1024);
        
        return data;
    }
    
    /* (non-Javadoc)
     * 
     * @see com.evrerix.bep.PayloadNode#getLength() */
    public int getLength() {
        return 4 + action.getBytes().length + 1;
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
        return MASK_ACTION;
    }
    
    /* (non-Javadoc)
     * 
     * @see com.evrerix.bep.PayloadNode#getPosition() */
    public int getPosition() {
        return 8;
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
        bob.append(String.format("%sRequest ID: %d\n", indent, requestID));
        bob.append(String.format("%sAction: %s\n", indent, action));
        
        return bob.toString();
    }
}
