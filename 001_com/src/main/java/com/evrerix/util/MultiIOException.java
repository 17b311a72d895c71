package com.evrerix.util;

import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * The MultiIOException class wraps a collection of IOExceptions.<br/>
 * <br/>
 * {@link #getStackTrace()} returns the stack trace of the first instance in
 * the list. To see all the stack traces, use one of:<br/>
 * <br/>
 * {@link #printStackTrace()}<br/>
 * {@link #printStackTrace(PrintStream)}<br/>
 * {@link #printStackTrace(PrintWriter)}<br/>
 * <br/>
 * {@link #getMessage()} returns the messages of all member exceptions.<br/>
 * <br/>
 * You may iterate over the member IOExceptions directly.<br/>
 * <br/>
 * Thread-safe.
 */
public class MultiIOException extends IOException implements Iterable<IOException> {
    /**
     * Every access locks this list, including getMessage, the printStackTrace methods and
     * getStackTrace.
     */
    private List<IOException> exceptions = new LinkedList<IOException>();
    
    /**
     * Default constructor.
     */
    public MultiIOException() {}
    
    /**
     * Add an additional IOException to this one. If it has no stack trace,
     * one is filled in.
     * 
     * @param e The IOException to add.
     */
    public void add(IOException e) {
        // A null e throws NullPointerException here, before anything is added.
        if(e.getStackTrace() == null) e.fillInStackTrace();
        
        synchronized(exceptions) {
            exceptions.add(e);
        }
    }
    
    /**
     * Clear the member exceptions.
     */
    public void clear() {
        synchronized(exceptions) {
            exceptions.clear();
        }
    }
    
    /**
     * Determine whether any exceptions are being held.
     * 
     * @return True if there are no exceptions being held, false otherwise.
     *   That is, if this method returns true, then the MultiIOException does
     *   not represent any <i>real</i> exceptions.
     */
    public boolean isEmpty() {
        synchronized(exceptions) {
            return (exceptions.size() == 0);
        }
    }
    
    /**
     * @return The number of exceptions being held.
     */
    public int size() {
        synchronized(exceptions) {
            return exceptions.size();
        }
    }
    
    /**
     * Get all the messages from the member IOExceptions, separated by newlines.
     * 
     * @return All the return values from the member IOExceptions, separated
     *   by newlines.
     */
    @Override
    public String getMessage() {
        StringBuilder messages = new StringBuilder();
        
        synchronized(exceptions) {
            // size() re-takes the lock this thread already holds. Separators go only between
            // messages, so an empty list gives "" and a single message comes back unchanged.
            for(int idx = 0; idx < size(); idx++) {
                messages.append(exceptions.get(idx).getMessage());
                if(idx < size() - 1) {
                    messages.append("\n");
                }
            }
        }
        
        return messages.toString();
    }
    
    @Override
    public void printStackTrace() {
        synchronized(exceptions) {
            // Prints each member's trace in insertion order. With no members, nothing is printed.
            for(IOException e : exceptions) {
                e.printStackTrace();
            }
        }
    }
    
    @Override
    public void printStackTrace(PrintStream os) {
        synchronized(exceptions) {
            for(IOException e : exceptions) {
                e.printStackTrace(os);
            }
        }
    }
    
    @Override
    public void printStackTrace(PrintWriter os) {
        synchronized(exceptions) {
            for(IOException e : exceptions) {
                e.printStackTrace(os);
            }
        }
    }
    
    @Override
    public StackTraceElement[] getStackTrace() {
        // With no members this returns null, not an empty array.
        if(isEmpty()) {
            return null;
        } else {
            synchronized(exceptions) {
                return exceptions.get(0).getStackTrace();
            }
        }
    }
    
    /**
     * Iterates through the member exceptions. Any calls to remove() will fail.
     */
    @Override
    public Iterator<IOException> iterator() {
        synchronized(exceptions) {
            // Only copying the list is locked; iterating runs over that copy after the lock is
            // released.
            return Utils.readOnlyIterator(new LinkedList<IOException>(exceptions).iterator());
        }
    }
}
