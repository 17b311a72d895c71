package com.evrerix.Modbus;

import com.evrerix.util.Utils;

import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * This class represents a standard Write-type management message, and provides
 * convenience methods to access its fields.
 * 
 * <p>According to the Modbus specification, the 4-byte payload should contain a
 * two-byte address, and a two-byte value (however that is defined by the
 * implementing function code), which is also expected on the ACK.</p>
 * 
 * <p>See {@link MB_IOMessage} for methods to access the payload fields.</p>
 * 
 * @see ModbusMessage
 * @see MB_IOMessage
 * 
 */
public abstract class MB_StandardWrite
    extends MB_IOMessage
{
    private static final Logger logger = Logger.getLogger(Utils.thisClassName()
        );
    
    /** The exception code for an unsupported function code */
    public static final byte ERR_FUNCTION = 0x01;
    
    /**
     * The exception code for an illegal address, or an illegal combination of
     * address and value count
     */
    public static final byte ERR_RANGE = 0x02;
    
    /** The exception code for an invalid value to set the register to */
    public static final byte ERR_VALUE = 0x03;
    
    /**
     * The exception code for an I/O error having to do with the requested op or
     * business logic exceptions
     */
    public static final byte ERR_IO = 0x04;
    
    
    /**
     * Create an MB_StandardWrite from the provided arguments. Calls the
     * {@code super} constructor with the function code, and the passed-through
     * parameters.
     * 
     * <p>An {@link IOException} is thrown if the payload is not exactly 4
     * bytes, unless this is an error message.</p>
     * 
     * @param functionCode The function code
     * @param ack {@link ModbusMessage#isACK()}
     * @param sequence {@link ModbusMessage#getSequence()}
     * @param recipient {@link ModbusMessage#getRecipient()}
     * @param transactionID {@link ModbusMessage#getTransactionID()}
     * @param unitID {@link ModbusMessage#getUnitID()}
     * @param payload {@link ModbusMessage#getPayload()}
     * @throws IOException If the payload is not exactly 4 bytes long and this
     *             is not an error message
     */
    protected MB_StandardWrite(byte functionCode, boolean ack, short sequence,
        short recipient, byte transactionID, byte unitID, byte[] payload)
            throws IOException
    {
        super(functionCode, ack, sequence, recipient, transactionID, unitID,
            payload);
        
        // The test uses err, not ack: both requests and non-error ACKs must be exactly 4 bytes,
        // because the ACK echoes the address and value. Error ACKs are exempt.
        if (!err && (payload.length != 4)) {
            logger.error(String.format(
                "Payload size if %d bytes, must be 4", payload.length));
            throw new IOException("Payload is the wrong size");
        }
    }
    
    
    /**
     * Creates an MB_StandardWrite with the specified fields. This is only usable
     * by subclasses, which supply the function code and any other necessary
     * fields.
     * 
     * <p>Assumes that the message is not an error.</p>
     * 
     * @param functionCode The function code
     * @param ack Whether this message is an acknowledgement
     * @param address The address to write to. Will be the address written to
     *            even in the ACK, assuming there is not an error.
     * @param value The data value to write.
     */
    protected MB_StandardWrite(byte functionCode, boolean ack,
        short address, short value)
    {
        // Two shorts put the address at offset 0 and the value at offset 2, matching getAddress
        // and getRegisterValue.
        super(functionCode, ack, false,
            Short.valueOf(address), Short.valueOf(value));
    }
    
    
    /**
     * Creates and MB_StandardWrite ACK with the specified error code. This is
     * only usable by subclasses, which supply the function code.
     * 
     * @param functionCode The function code
     * @param errorCode The error code.
     */
    protected MB_StandardWrite(byte functionCode, byte errorCode)
    {
        // The payload of an error ACK is this single error code byte.
        super(functionCode, true, true, Byte.valueOf(errorCode));
    }
    
    
    /**
     * Get the starting address to write to. This method will fail if
     * {@link #isError()} returns {@code true}, because there is no address
     * field in the payload of an error message.
     * 
     * @return The present address
     */
    public short getAddress()
    {
        // Read from offset 0, the first two payload bytes.
        return getShort(0, null, false, "Register Address");
    }
    
    
    /**
     * Get the data value received, either to be written to the indicated
     * register or to say what was written to the offset. This method will fail
     * if {@link #isError()} returns {@code true}, because there is no data
     * field in the payload of an error message.
     * 
     * @return The register value
     */
    public short getRegisterValue()
    {
        // Read from offset 2, after the two-byte address.
        return getShort(2, null, false, "Register Value");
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
        // becoming negative.
        switch (code & 0xFF) {
            case ERR_FUNCTION:
                return "Unsupported function code";
            case ERR_RANGE:
                return "Illegal range";
            case ERR_VALUE:
                return "Invalid register value";
            case ERR_IO:
                return "Error accessing registers";
            default:
                return "(Unknown)";
        }
    }
}
