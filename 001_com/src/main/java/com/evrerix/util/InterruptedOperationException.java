/*
 * Unchecked exception that lets code rethrow an interrupt without declaring InterruptedException,
 * as watchDirectory does while waiting for a directory scan.
 */
package com.evrerix.util;

/** Wrapper for an InterruptedException. */
public class InterruptedOperationException extends RuntimeException {
    public InterruptedOperationException() {
        super();
    }
    
    public InterruptedOperationException(String message) {
        super(message);
    }
    
    public InterruptedOperationException(String message, Throwable cause) {
        super(message, cause);
    }
    
    /**
     * With only a cause, RuntimeException takes the message from cause.toString().
     */
    public InterruptedOperationException(Throwable cause) {
        super(cause);
    }
}
