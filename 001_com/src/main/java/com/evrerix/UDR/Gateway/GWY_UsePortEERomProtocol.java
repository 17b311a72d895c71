package com.evrerix.UDR.Gateway;

import com.evrerix.UDR.UDR_Acknowledge;
import com.evrerix.UDR.UDR_Gateway;

/**
 * A Gateway message to set the protocol to use on an EERom module for a
 * particular port.
 * 
 * @see UDR
 */
public class GWY_UsePortEERomProtocol extends UDR_Gateway {
    /**
     * Set up a new GWY_UsePortEERomProtocol message using the given byte array
     * as data. The data byte array must conform to the following scheme.
     * <p/>
     * <p/>
     * Data scheme: </p>
     * 
     * 
     * <table border="1" width="100%">
     * <tr>
     * <th width="5%">Byte(s)</th>
     * <th width="10%">Type</th>
     * <th width="150%">Description</th>
     * </tr>
     * <tr>
     * <td>0</td>
     * <td align="center">unsigned char</td>
     * <td>Command flags</td>
     * </tr>
     * <tr>
     * <td>1-m</td>
     * <td align="center">unsigned char[]</td>
     * <td>Port specifiers</td>
     * </tr>
     * </table>
     * 
     * @param data
     *            The data to use.
     */
    public GWY_UsePortEERomProtocol(byte[] data) {
        super(C_USE_PORT_EEROM_PROTOCOL);
        
        setData(data);
    }
    
    /**
     * Set up a new GWY_UsePortEERomProtocol message using the given leading byte
     * and variable-length list of port specifiers.
     * 
     * @param command_flags
     *            The command flags.
     * @param port_specifiers
     *            The port specifiers.
     */
    public GWY_UsePortEERomProtocol(byte command_flags,
            Byte... port_specifiers) {
        super(C_USE_PORT_EEROM_PROTOCOL);
        
        byte[] data = new byte[1 + port_specifiers.length];
        data[0] = command_flags;
        for (int i = 0; i < port_specifiers.length; i++) {
            data[i + 1] = port_specifiers[i];
        }
        
        setData(data);
    }
    
    /**
     * Get the number of port specifiers.
     * 
     * @return The number of port specifiers.
     */
    public int getPortSpecifierCount() {
        return getData().length - 1;
    }
    
    /**
     * Get a particular port specifier.
     * 
     * @param index
     *            The index of the port specifier.
     * @return The port specifier.
     */
    public byte getPortSpecifier(int index) {
        return getData()[index + 1];
    }
    
    /**
     * Create a UDR_Acknowledge object to acknowledge this message.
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
        return "Use Port EERom Protocol";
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
        
        for (int i = 0; i < data.length; i++) {
            bob.append(indent);
            
            bob.append(String.format("Data(%3d):   ", i)
                    + describeByte(data[i]));
            
            bob.append(i == 0 ? " Command Flags" : " Port Specifier");
            
            if (i < data.length - 1) {
                bob.append("\n");
            }
        }
        
        return bob.toString();
    }
}
