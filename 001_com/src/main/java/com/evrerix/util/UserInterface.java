package com.evrerix.util;

/** Interface for GUI and CLI user interfaces. */
public interface UserInterface {
    /** Normal-priority message. */
    public static final int M_NORMAL = 10;
    /** Warning-priority message. */
    public static final int M_WARNING = 20;
    /** Error-priority message. */
    public static final int M_ERROR = 30;
    
    /**
     * Display a message.
     * 
     * @param source The source of the message.
     * @param type The message type, one of {@link #M_NORMAL},
     *   {@link #M_WARNING}, or {@link #M_ERROR}.
     * @param text The text of the message.
     */
    public void displayMessage(Object source, int type, String text);
    
    /**
     * Update the last message given by a particular source. Useful for
     * informing the user of the progress of an operation.
     * 
     * @param source The source of the message.
     * @param type The message type, one of {@link #M_NORMAL},
     *   {@link #M_WARNING}, or {@link #M_ERROR}.
     * @param line The new line for the message.
     */
    public void updateLastMessage(Object source, int type, String line);
    
    /**
     * Tell the user that there was an exception, and let them choose how to
     * proceed.
     * 
     * @param source The source that reported the exception.
     * @param e The exception (can be null).
     */
    public void handleException(Object source, Exception e);
    
    /**
     * Tell the user that an operation has been completed.
     * 
     * @param source The source reporting the completion.
     */
    public void operationCompleted(Object source);
    
    /**
     * Tell the user that an operation has failed.
     * 
     * @param source The source reporting the failure.
     */
    public void operationFailed(Object source);
    
    /**
     * Ask the user for confirmation of something.
     * 
     * @param title The title of the dialog box (GUI only).
     * @param question The question to ask.
     * @return Whether the user supplied the expected response.
     */
    public boolean confirm(String title, String question);
    
    /**
     * Ask the user for a string.
     * 
     * @param title The title of the dialog box (GUI only).
     * @param prompt The prompt to ask the user.
     * @param allowChars A set of characters that the user may enter. If the
     *   string supplied by the user contains characters other than these, then
     *   they will be stripped out by the implementation.
     * @return The string supplied by the user, or null if the user cancelled.
     */
    public String requestString(String title, String prompt, String allowChars);
    
    /**
     * Retrieve a persistent value by name. This value may have been set during
     * a past session.
     * 
     * @param name The name of the value to retrieve.
     * @return The retrieved value, or null if no value had the given name.
     */
    public String getPersistentValue(String name);
    
    /**
     * Set a persistent value by name. This value will be saved for future
     * sessions.
     * 
     * @param name The name of the value to set.
     * @param value The value to set.
     */
    public void setPersistentValue(String name, String value);
}
