/*
 * Negative acknowledgement whose command is fixed to NAK when built; when built for sending it has
 * no payload, it cannot itself be acknowledged, and it refuses any other command.
 */
package com.evrerix.UDR;

/**
 * Negative acknowledgement<br />
 * Command Number: 0x02
 */
public class UDR_NAcknowledge extends UDRMessage {
    protected UDR_NAcknowledge(byte[] data) {
	super.setCommand(C_NAK);
	setData(data);
    }
    
    public UDR_NAcknowledge() {
	super.setCommand(C_NAK);
	setData(new byte[0]);
    }
    
    public UDR_Acknowledge acknowledge() {
	throw new IllegalStateException("Cannot ACK a NAK");
    }
    
    
    @Override
    public void setCommand(byte c) {
        // Setting the current command again is accepted without effect; only a different value
        // throws.
        if(c != getCommand()) {
            throw new IllegalArgumentException("Cannot change the type of a specific message");
        }
    }
    
    @Override
    public String getCommandString() {
	return "NAK";
    }
}
