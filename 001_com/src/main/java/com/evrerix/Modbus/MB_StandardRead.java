package com.evrerix.Modbus;

import com.evrerix.util.Utils;

import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * This class represents a standard Read-type management message, and provides
 * convenience methods to access its fields.
 * 
 * <p>According to the Modbus specification, the 4-byte payload should contain a
 * two-byte starting address, and a two-byte count of values to return.</p>
 * 
 * <p>See {@link MB_IOMessage} for methods to access the payload fields.</p>
 * 
 * @see ModbusMessage
 * @see MB_IOMessage
 * 
 */
public abstract class MB_StandardRead
    extends MB_IOMessage
{
    private static final Logger logger = Logger.getLogger(Utils.thisClassName()
        );
    
    /** The exception code for an unsupported function code */
    public static final byte ERR_FUNCTION = 0x01;
    
    /**
     * The exception code for an illegal combination of address and value count
     */
    public static final byte ERR_RANGE = 0x02;
    
    /**
     * The exception code for an invalid value for the count of inputs to read
     */
    public static final byte ERR_COUNT = 0x03;
    
    /**
     * The exception code for an I/O error having to do with the requested op or
     * business logic exceptions
     */
    public static final byte ERR_IO = 0x04;
    
    
    /**
     * Create an MB_StandardRead from the provided arguments. Calls the
     * {@code super} constructor with the function code, and the passed-through
     * parameters.
     * 
     * <p>An {@link IOException} is thrown if the payload is not exactly 4
     * bytes for a non-ACK message.</p>
     * 
     * @param functionCode The function code
     * @param ack {@link ModbusMessage#isACK()}
     * @param sequence {@link ModbusMessage#getSequence()}
     * @param recipient {@link ModbusMessage#getRecipient()}
     * @param transactionID {@link ModbusMessage#getTransactionID()}
     * @param unitID {@link ModbusMessage#getUnitID()}
     * @param payload {@link ModbusMessage#getPayload()}
     * @throws IOException If the payload is not exactly 4 bytes long and this
     *             is not an ACK message
     */
    protected MB_StandardRead(byte functionCode, boolean ack, short sequence,
        short recipient, byte transactionID, byte unitID, byte[] payload)
            throws IOException
    {
        super(functionCode, ack, sequence, recipient, transactionID, unitID,
            payload);
        
        // Only requests are checked: a two-byte starting address plus a two-byte count makes
        // exactly 4 bytes. ACK payloads vary in length and are not checked here.
        if (!ack && (payload.length != 4)) {
            logger.error(String.format(
                "Payload size is %d bytes, must be 4", payload.length));
            throw new IOException("Payload is the wrong size");
        }
    }
    
    
    /**
     * Creates an MB_StandardRead with the specified fields. This is only usable
     * by subclasses, which supply the function code and set the payload fields
     * appropriately.
     * 
     * @param functionCode The function code
     * @param ack Whether this message is an acknowledgement
     * @param err Whether this message contains an error
     * @param payloadFields The values making up the payload
     */
    protected MB_StandardRead(byte functionCode, boolean ack,
        boolean err, Object... payloadFields)
    {
        // The payload is built from the given fields with no size check, unlike the parsing
        // constructor.
        super(functionCode, ack, err, payloadFields);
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
        // Masking gives 0 to 255, so codes at 0x80 and above fall to "(Unknown)" instead of
        // becoming negative. Codes 0x01 to 0x04 are the only ones named.
        switch (code & 0xFF) {
            case ERR_FUNCTION:
                return "Unsupported function code";
            case ERR_RANGE:
                return "Illegal range";
            case ERR_COUNT:
                return "Invalid count value";
            case ERR_IO:
                return "Error accessing registers";
            default:
                return "(Unknown)";
        }
    }
}
