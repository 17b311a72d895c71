package com.evrerix.server;

import java.net.InetAddress;

/**
 * An interface for observing the progress of file transfers.
 *
 */
public interface TransferObserver {
    /**
     * Called when a new transfer begins.
     * 
     * @param source
     *            The source of the file being downloaded.
     * @param client
     *            The client downloading the file.
     */
    public void transferStarted(String source, InetAddress client);

    /**
     * Called when a transfer makes progress.
     * 
     * @param file
     *            The path being transferred.
     * @param client
     *            The client downloading the file.
     * @param progress
     *            How many KiB have been transferred so far.
     * @param total
     *            How many KiB are in the file.
     */
    public void transferProgress(String file, InetAddress client, int progress,
            int total);

    /**
     * Called when a transfer ends.
     * 
     * @param file
     *            The file being transferred.
     * @param client
     *            The client downloading the file.
     * @param successful
     *            True if the transfer was completed successfully, false if it
     *            was not completed for some reason.
     * 
     * @return True if this observer should remain registered with the file, or
     *         false to have it removed automatically.
     */
    public boolean transferEnded(String file, InetAddress client,
            boolean successful);
}
