package com.evrerix.server;

import com.evrerix.util.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * This class represents a data source for a server such as a {@link
 * com.evrerix.server.http.HTTP}.
 * It provides an interface for querying the size of the file, getting a stream
 * with which to read the file, and registering event handlers for events
 * relating to downloading of the file.
 *
 */
public abstract class DataSource {
    private final static Logger logger = Logger.getLogger(
            Utils.thisClassName());

    /**
     * Passed unchanged as the first argument of every observer callback.
     */
    private final String path;
    /**
     * Guarded by its own monitor, not by this object: the fire methods hold this for the whole
     * delivery, while addObserver and removeObserver lock only the list, so other threads can
     * change registrations while an event is being delivered.
     */
    private final List<TransferObserver> observers;

    /**
     * Constructs a new {@code DataSource} that will report the given {@code
     * path} to its observers.
     * 
     * @param path
     *            The path to report to the observers.
     */
    protected DataSource(String path) {
        this.path = path;
        observers = new LinkedList<TransferObserver>();
    }

    /**
     * Get an input stream that provides the content of the file represented by
     * this {@code DataSource}.
     * 
     * @throws IOException
     *             If the file cannot be accessed.
     */
    public abstract InputStream getInputStream() throws IOException;

    /**
     * Get the number of bytes in the file represented by this {@code
     * DataSource}.
     */
    public abstract int getSize();

    /**
     * Add a {@link TransferObserver} to the list of observers. It will not be
     * added again if it already exists in the list.
     * 
     * @param observer
     *            The {@code TransferObserver} that will observe transfers of
     *            this file.
     */
    public void addObserver(TransferObserver observer) {
        // contains() compares with equals(), so an observer equal to a registered one is ignored.
        // New observers go to the end and are notified in registration order.
        synchronized (observers) {
            if (!observers.contains(observer)) observers.add(observer);
        }
    }

    /**
     * Remove a {@link TransferObserver} from the list of observers.
     * 
     * @param observer
     *            The {@code TransferObserver} to remove. If it does not exist
     *            in the list, nothing happens.
     */
    public void removeObserver(TransferObserver observer) {
        synchronized (observers) {
            observers.remove(observer);
        }
    }

    /**
     * Signal to the {@link TransferObserver TransferObservers} that a transfer
     * has started.
     * 
     * @param client
     *            The client of the transfer.
     */
    public synchronized void fireTransferStarted(InetAddress client) {
        // Iterate over a copy, so that concurrent changes to the list of
        // observers cannot cause a ConcurrentModificationException
        List<TransferObserver> obs;
        // Only the copy is made under the list lock and observers run without it. A slow observer
        // therefore cannot stall a thread adding or removing observers, and registrations changed
        // during delivery take effect from the next event.
        synchronized (observers) {
            obs = new ArrayList<TransferObserver>(observers);
        }

        // Because the fire methods synchronize on this source, events from concurrent transfers of
        // the same source are delivered one at a time.
        for (Iterator<TransferObserver> iter = obs.iterator(); iter.hasNext();) {
            TransferObserver ob = iter.next();

            // Any Throwable is caught so that one failing observer neither skips the observers
            // after it nor propagates into the transfer that fired the event.
            try {
                ob.transferStarted(path, client);
            }
            catch (Throwable t) {
                removeObserver(ob);
                logger.error("Observer threw an exception, removing", t);
            }
        }
    }

    /**
     * Signal to the {@link TransferObserver TransferObservers} that progress
     * has been made in a transfer.
     * 
     * @param client
     *            The client of the transfer.
     * @param progress
     *            The amount of progress that has been made (number of KiB
     *            successfully sent).
     * @param total
     *            The total number of KiB that need to be transferred.
     * 
     * @see #addObserver(TransferObserver)
     */
    public synchronized void fireTransferProgress(InetAddress client,
            int progress, int total) {
        // Iterate over a copy, so that concurrent changes to the list of
        // observers cannot cause a ConcurrentModificationException
        List<TransferObserver> obs;
        synchronized (observers) {
            obs = new ArrayList<TransferObserver>(observers);
        }

        for (Iterator<TransferObserver> iter = obs.iterator(); iter.hasNext();) {
            TransferObserver ob = iter.next();

            try {
                ob.transferProgress(path, client, progress, total);
            }
            catch (Throwable t) {
                removeObserver(ob);
                logger.error("Observer threw an exception, removing", t);
            }
        }
    }

    /**
     * Signal to the {@link TransferObserver TransferObservers} that a transfer
     * has ended.
     * 
     * @param client
     *            The client of the transfer.
     * @param success
     *            Whether or not the transfer ended successfully.
     */
    public synchronized void fireTransferEnded(InetAddress client,
            boolean success) {
        // Iterate over a copy, so that concurrent changes to the list of
        // observers cannot cause a ConcurrentModificationException
        List<TransferObserver> obs;
        synchronized (observers) {
            obs = new ArrayList<TransferObserver>(observers);
        }

        for (Iterator<TransferObserver> iter = obs.iterator(); iter.hasNext();) {
            TransferObserver ob = iter.next();

            // Set only by a normal false return; an observer that throws is handled in the catch
            // instead.
            boolean remove = false;
            try {
                if (!ob.transferEnded(path, client, success)) remove = true;
            }
            catch (Throwable t) {
                removeObserver(ob);
                logger.error("Observer threw an exception, removing", t);
            }

            // Remove this observer or not?
            if (remove) removeObserver(ob);
        }
    }
}
