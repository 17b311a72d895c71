package com.evrerix.Modbus;

import com.evrerix.util.Utils;

import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * This class represents a Report Slave ID management message, and provides
 * convenience methods to access its fields.
 * 
 * <p>According to the Modbus specification, it has payload of 0 bytes. However,
 * the ACK takes a byte count and a Slave ID array. The description of the Slave
 * ID array is vendor-specific.</p>
 * 
 * <p>See {@link MB_IOMessage} for methods to access the payload fields.</p>
 * 
 * @see ModbusMessage
 * @see MB_IOMessage
 * 
 */
public class MB_ReportSlaveID
    extends MB_IOMessage
{
    private static final Logger logger = Logger.getLogger(Utils.thisClassName()
        );
    
    /** The function code for this class */
    public static final byte FC = 0x11;
    
    /** The exception code for an unsupported function code */
    public static final byte ERR_FUNCTION = 0x01;
    
    /**
     * The exception code for an I/O error having to do with the requested op or
     * business logic exceptions
     */
    public static final byte ERR_IO = 0x04;
    
    
    /**
     * Get the English name of this function.
     * 
     * @return The English name of this function
     */
    public static String getFunctionName()
    {
        return "Report Slave ID";
    }
    
    
    /**
     * Create an MB_ReportSlaveID from the provided arguments. Calls the
     * {@code super} constructor with {@code FC} as the function code, and the
     * passed-through parameters.
     * 
     * <p>Whether the payload is too little depends on whether it is an ACK; a
     * request must have an empty payload, while a non-error ACK must have at
     * least 1 byte.</p>
     * 
     * @param ack {@link ModbusMessage#isACK()}
     * @param sequence {@link ModbusMessage#getSequence()}
     * @param recipient {@link ModbusMessage#getRecipient()}
     * @param transactionID {@link ModbusMessage#getTransactionID()}
     * @param unitID {@link ModbusMessage#getUnitID()}
     * @param payload {@link ModbusMessage#getPayload()}
     * @throws IOException If the payload has the wrong size
     */
    public MB_ReportSlaveID(boolean ack, short sequence, short recipient,
        byte transactionID, byte unitID, byte[] payload)
            throws IOException
    {
        // Java requires the super call first, and the size checks below read the inherited err
        // flag. An error ACK carries only an error code, so it is exempt from both checks.
        super(FC, ack, sequence, recipient, transactionID, unitID, payload);
        
        // Check payload size
        // ACK has at least the byte count field, if there was no error
        if (!ack) {
            // Must be 0 bytes
            if (payload.length != 0) {
                // A request carries no fields, so any payload byte at all is rejected.
                logger.error(String.format(
                    "Payload size is %d bytes, must be 0", payload.length));
                throw new IOException("Payload is the wrong size");
            }
        }
        else if (!err) {
            // Must have at least 1 byte
            if (payload.length < 1) {
                // A non-error ACK must hold at least the byte count field; the Slave ID data after
                // it may be empty.
                logger.error(String.format(
                    "Payload size is %d bytes, must be at least 1",
                    payload.length));
                throw new IOException("Payload is the wrong size");
            }
        }
    }
    
    
    /** Create an MB_ReportSlaveID that is not an ACK and has no payload. */
    public MB_ReportSlaveID()
    {
        // A request with no payload fields, matching the zero-byte rule checked by the parsing
        // constructor.
        super(FC, false, false);
    }
    
    
    /**
     * Create an MB_ReportSlaveID that is an ACK and contains the specified
     * device-specific data. This is not sanity-checked in any way.
     * 
     * @param slaveIDData The device-specific data.
     */
    public MB_ReportSlaveID(byte[] slaveIDData)
    {
        // Only the low 8 bits of the length are kept as the byte count: a 300-byte array gives a
        // count of 44 (300 - 256).
        super(FC, true, false, Byte.valueOf((byte)(slaveIDData.length & 0xFF)),
            slaveIDData);
    }
    
    
    /** Create an MB_ReportSlaveID that is an ACK with the specified error. */
    public MB_ReportSlaveID(byte errorCode)
    {
        // The payload of an error ACK is this single error code byte.
        super(FC, true, true, Byte.valueOf(errorCode));
    }
    
    
    /**
     * Get the number of slave ID data bytes in the ACK message. Only the ACK
     * versions of this message have this field; will fail if called without
     * {@link #isACK()}.
     * 
     * @return The number of bytes (0 - 255)
     */
    public int getSlaveIDCount()
    {
        // Masking keeps counts above 127 positive: a count byte of 0xC8 reads as 200, not -56.
        return getByte(0, true, false, "Byte Count") & 0xFF;
    }
    
    
    /**
     * Get the slave ID data specific to the device. Only the ACK versions of
     * this message have this field; will fail if called without
     * {@link #isACK()}. The count of bytes is given by
     * {@link #getSlaveIDCount()}.
     * 
     * @return The slave ID values (variable length)
     */
    public byte[] getSlaveID()
    {
        // The data starts right after the count byte, and its length comes from the count field
        // rather than from the payload length.
        return getByteArray(1, getSlaveIDCount(), true, false, "Slave ID");
    }
    
    
    /**
     * Create an ACK message for this message, carrying the given slave ID
     * data, with the same sequence, station and protocol.
     * 
     * @param data The device-specific slave ID data
     * @return A new ACK message.
     */
    public MB_ReportSlaveID acknowledge(byte[] data)
    {
        // The reply gets the same sequence, station and protocol as this request, so it can be
        // matched to it.
        MB_ReportSlaveID reply = new MB_ReportSlaveID(data);
        reply.setup(getSequence(), getStation());
        reply.setProtocol(getProtocol());
        return reply;
    }
    
    
    /**
     * Get a human-readable representation of the error code in this ACK
     * message. This satisfies {@link IOMessage#getErrorMessage()} for describe
     * and output operations.
     * 
     * @return The message
     */
    public String getErrorMessage()
    {
        // Only error ACKs have an error code; any other message yields null.
        if (!isError()) return null;
        
        return getErrorString(getErrorCode());
    }
    
    
    /**
     * Get representations of all defined Modbus exception codes.
     * 
     * @param code The exception code
     * @return The error message for the exception code
     */
    public static String getErrorString(byte code)
    {
        // Masking gives 0 to 255, so codes at 0x80 and above reach the default instead of becoming
        // negative.
        switch (code & 0xFF) {
            case ERR_FUNCTION:
                return "Unsupported function code";
            case ERR_IO:
                return "Error retrieving slave ID";
            default:
                return "(Unknown)";
        }
    }
    
    
    /**
     * Describes each byte of the payload.
     * 
     * @param linePrefix A prefix string to provide context for the data being
     *            described. The prefix should be followed by a newline after
     *            each line being printed.
     */
    public String describePayload(String linePrefix)
    {
        StringBuilder buf = new StringBuilder();
        
        // Every payload byte gets one line; only ACKs get a field label after the raw byte.
        byte[] payload = getPayloadDirect();
        for (int i = 0; i < payload.length; i++) {
            buf.append(String.format("%sData(%3d):  %s", linePrefix, i,
                describeByte(payload[i])));
            
            // Text description
            if (ack) {
                if (err) {
                    // An error ACK holds only the error code, at index 0.
                    if (i == 0) {
                        buf.append(String.format(" Error Code = %s",
                            getErrorString(payload[0])));
                    }
                }
                else {
                    // Only the first two bytes are labelled; Slave ID bytes from index 2 on show
                    // just their raw value.
                    if (i == 0) {
                        buf.append(String.format(" Byte Count"));
                    }
                    else if (i == 1) {
                        buf.append(String.format(" Slave ID Data"));
                    }
                }
            }
            
            // Lines are joined without a trailing newline, and an empty payload gives an empty
            // string.
            if (i < payload.length - 1) {
                buf.append("\n");
            }
        }
        
        return buf.toString();
    }
    
    
    /**
     * Describes the ACK that was sent in response to this Request. Throws an
     * {@link IllegalStateException} if this message is itself an ACK.
     * 
     * @param processed An ACK message that was sent in response to this
     *            Request.
     * @param linePrefix A prefix string to provide context for the data being
     *            described. The prefix should be followed by a newline after
     *            each line being printed.
     * @return A description of the ACK's data fields.
     */
    public String describePayload(ModbusMessage processed, String linePrefix)
    {
        // This form describes the reply to a request, so calling it on an ACK throws.
        if (ack) {
            throw new IllegalStateException(
                "Cannot ACK an ACK, nor describe such a construct");
        }
        
        // Only an ACK of this same message type can be described here.
        if (!(processed instanceof MB_ReportSlaveID)) {
            throw new IllegalArgumentException(
                "ACK not an MB_ReportSlaveID message");
        }
        
        // The ACK's own one-argument form supplies the field labels.
        return processed.describePayload(linePrefix);
    }
}
