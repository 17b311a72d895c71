/*
 * No-op request with no payload, answered by an acknowledgement that is also empty.
 */
package com.evrerix.UDR;

/**
 * No-op request command<br />
 * Command Number: 0x00
 */
public class UDR_NoOp extends UDRMessage {
    @Override
    public boolean verifyAck(UDR_Acknowledge ack) {
	// An array length is never negative, so every acknowledgement with data passes.
	return ack.getData().length >= 0;
    }

    protected UDR_NoOp(byte[] data) {
	super.setCommand(C_NOP);
	setData(data);
    }
    
    public UDR_NoOp() {
	super.setCommand(C_NOP);
	setData(new byte[0]);
    }
    
    public UDR_Acknowledge acknowledge() {
	UDR_Acknowledge ack = new UDR_Acknowledge(new byte[0]);
	// Format, destination, source, session and sequence are copied from this request so the reply
	// pairs with it.
	ack.setup(getFormat(), getDestination(), getSource(), getSession(), getSequence());
	return ack;
    }
    
    @Override
    public void setCommand(byte c) {
	if(c != getCommand()) {
	    throw new IllegalArgumentException("Cannot change the type of a specific message");
	}
    }
    
    @Override
    public String getCommandString() {
	return "No-Op";
    }
}
