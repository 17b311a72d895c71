package com.evrerix.io;

import com.evrerix.util.Utils;

import java.io.File;
import java.io.FileFilter;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Watches a directory, looking for added, modified, and/or deleted files.
 * 
 */
public class DirectoryWatcher extends Thread {
    /**
     * Stores information about a file that the watcher is interested in.
     * 
     */
    public static class FileEntry {
        public final File file;
        public final Date modifiedTime;

        protected FileEntry(File file) {
            this.file = file;
            // The modification time is captured once here. File.lastModified returns 0 when the
            // file is missing or unreadable.
            this.modifiedTime = new Date(file.lastModified());
        }

        /**
         * Equality and hash use only the file, not the time. The set differences in findNewFiles
         * and findDeletedFiles therefore match by path, so a changed file is neither new nor
         * deleted; findChangedFiles compares times separately.
         */
        @Override
        public boolean equals(Object other) {
            if (!(other instanceof FileEntry))
                return false;

            FileEntry that = (FileEntry) other;

            return this.file.equals(that.file);
        }

        @Override
        public int hashCode() {
            return this.file.hashCode();
        }
    }

    public static enum DirectoryChangeType {
        FileCreated,
        FileChanged,
        FileDeleted
    };

    private static final Logger logger =
            Logger.getLogger(Utils.thisClassName());

    // Default scan interval
    public static final long SCAN_INTERVAL = 5000L;

    private File directory;
    private String pattern;
    private Set<FileEntry> fileCache;
    private FileFilter filter;

    private long scanInterval = SCAN_INTERVAL;
    private List<DirectoryChangeListener> directoryChangeListeners;
    private volatile boolean running = false;

    public DirectoryWatcher(File directory, String pattern) {
        super("Directory Watcher");
        this.directory = directory;
        this.pattern = pattern;
        this.directoryChangeListeners = new LinkedList<DirectoryChangeListener>();

        this.fileCache = new HashSet<FileEntry>();

        this.filter = new FileFilter() {
            @Override
            public boolean accept(File file) {
                // String.matches needs the whole name to match the regex, and directories are
                // excluded: ".*\\.csv" accepts "a.csv" but not "a.csv.bak".
                if (file.isFile() && file.getName().matches(DirectoryWatcher.this.pattern)) {
                    return true;
                }
                return false;
            }
        };
    }

    /**
     * Replace the stored directory listing (file cache) with the given files.
     * 
     * @param files The files that the cache should contain
     */
    public void updateFileCache(Set<FileEntry> files) {
        synchronized (fileCache) {
            fileCache.clear();
            fileCache.addAll(files);
        }
    }

    /**
     * Scan the directory for the files that match the pattern, and create
     * FileEntry objects to represent them.
     * 
     * @return A set of FileEntry objects representing the matching files
     */
    public Set<FileEntry> scanForMatches() {
        File[] files = directory.listFiles(filter);
        Set<FileEntry> entries = new HashSet<FileEntry>();

        // The listing is null if the directory cannot be read
        if (files != null) {
            for (File file : files) {
                entries.add(new FileEntry(file));
            }
        }

        // An unreadable directory yields an empty set, so on that scan every cached file is
        // reported deleted.
        return entries;
    }

    /**
     * Find the files that have appeared in the directory and are not in the
     * file cache.
     * 
     * @param files The files that exist in the directory
     * @return The files that match those patterns but are not in the file cache
     */
    public Set<FileEntry> findNewFiles(Set<FileEntry> files) {
        // The caller's set is copied, so it is left untouched.
        Set<FileEntry> newFiles = new HashSet<FileEntry>(files);

        // Remove everything in the cache
        synchronized (fileCache) {
            newFiles.removeAll(fileCache);
        }

        return newFiles;
    }

    /**
     * Find the files that have disappeared from the directory and are present
     * in the file cache.
     * 
     * @param files The files that exist in the directory
     * @return The files that match those patterns and are in the file cache but
     *         do not exist in the directory
     */
    public Set<FileEntry> findDeletedFiles(Set<FileEntry> files) {
        // Get a copy of the cache
        Set<FileEntry> deletedFiles;
        synchronized (fileCache) {
            deletedFiles = new HashSet<FileEntry>(fileCache);
        }

        // Remove everything that is in the directory
        deletedFiles.removeAll(files);

        return deletedFiles;
    }

    /**
     * Find the files that have been changed since they were placed into the
     * file cache.
     * 
     * @param files The files that exist in the directory
     * @return The files that changed
     */
    public Set<FileEntry> findChangedFiles(Set<FileEntry> files) {
        Set<FileEntry> changedFiles = new HashSet<FileEntry>();

        // Create a map of the cache entries
        Map<FileEntry, Date> cacheMap = new Hashtable<FileEntry, Date>();
        // Times are snapshotted under the lock, so the comparison below runs without holding it.
        synchronized (fileCache) {
            for (FileEntry record : fileCache) {
                cacheMap.put(record, record.modifiedTime);
            }
        }

        for (FileEntry record : files) {
            Date lastModified = cacheMap.get(record);

            // Files absent from the cache are new, not changed, so they are skipped here.
            if (lastModified != null && !lastModified.equals(record.modifiedTime)) {
                changedFiles.add(record);
            }
        }

        return changedFiles;
    }

    /**
     * Get the scan interval, in milliseconds. This is the time between calls to
     * {@link #scanForMatches()}.
     * 
     * @return The scan interval
     */
    public long getScanInterval() {
        return scanInterval;
    }

    /**
     * Change the scan interval, in milliseconds. This is the time between calls
     * to {@link #scanForMatches()}. Even if this function is called while the
     * thread is running after the thread has called Thread.sleep() for the
     * first time, the interval will change.
     * 
     * @param interval The interval to change to
     */
    public void setScanInterval(long interval) {
        // The new value is read at the next sleep, so it applies from the next pause.
        this.scanInterval = interval;
    }

    /**
     * Stop the thread. It may take up to
     * {@link #getScanInterval() whatever-the-scan-interval-is-at-the-time}
     * milliseconds for the thread to actually stop.
     */
    public void stopThread() {
        // The loop checks this flag only between scans, so the current scan and its sleep finish
        // first.
        this.running = false;
    }

    public void addDirectoryChangeListener(DirectoryChangeListener listener) {
        synchronized (directoryChangeListeners) {
            // A listener already registered, by equals, is not added again.
            if (!directoryChangeListeners.contains(listener))
                directoryChangeListeners.add(listener);
        }
    }

    public void removeDirectoryChangeListener(DirectoryChangeListener listener) {
        synchronized (directoryChangeListeners) {
            directoryChangeListeners.remove(listener);
        }
    }

    protected void fireDirectoryChanged(File file,
            DirectoryChangeType changeType) {
        List<DirectoryChangeListener> listeners;

        // Make a copy so that listeners can remove themselves when notified
        // without causing an Iterator failure
        synchronized (directoryChangeListeners) {
            listeners =
                    new LinkedList<DirectoryChangeListener>(directoryChangeListeners);
        }

        // A new event is built for each listener. Throwable is caught so one failing listener
        // neither skips the rest nor ends the watcher thread.
        for (DirectoryChangeListener listener : listeners) {
            try {
                listener.directoryChanged(new DirectoryChangeEvent(this, file,
                        changeType));
            }
            catch (Throwable t) {
                logger.error("Error calling DirectoryChangeListener.directoryChanged",
                        t);
            }
        }
    }

    protected void fireDirectoryScanned() {
        List<DirectoryChangeListener> listeners;

        synchronized (directoryChangeListeners) {
            listeners =
                    new LinkedList<DirectoryChangeListener>(directoryChangeListeners);
        }

        for (DirectoryChangeListener listener : listeners) {
            try {
                listener.directoryScanned(this);
            }
            catch (Throwable t) {
                logger.error(t);
            }
        }
    }

    @Override
    public void run() {
        // Setting the flag here means a stopThread() call made before the thread starts is
        // overridden.
        this.running = true;
        try {
            while (this.running) {
                // Events fire as created, then deleted, then changed, all compared against the
                // previous cache. The cache is replaced only afterwards, so the first scan reports
                // every matching file as created.
                Set<FileEntry> files = scanForMatches();
                Set<FileEntry> newFiles = findNewFiles(files);

                for (FileEntry file : newFiles) {
                    fireDirectoryChanged(file.file,
                            DirectoryChangeType.FileCreated);
                }

                Set<FileEntry> deleted = findDeletedFiles(files);
                for (FileEntry file : deleted) {
                    fireDirectoryChanged(file.file,
                            DirectoryChangeType.FileDeleted);
                }

                Set<FileEntry> changed = findChangedFiles(files);
                for (FileEntry file : changed) {
                    fireDirectoryChanged(file.file,
                            DirectoryChangeType.FileChanged);
                }

                // Got them all, make it official
                updateFileCache(files);

                fireDirectoryScanned();

                // Sleep until next time
                Utils.sleep(getScanInterval());
            }
        }
        finally {
            // The flag is cleared even when run ends by an exception.
            this.running = false;
        }
    }

    public static interface DirectoryChangeListener {
        public void directoryChanged(DirectoryChangeEvent event);

        public void directoryScanned(DirectoryWatcher source);
    }

    public static class DirectoryChangeEvent {
        private DirectoryWatcher source;
        private File changedFile;
        private DirectoryChangeType changeType;

        protected DirectoryChangeEvent(DirectoryWatcher source,
                File changedFile, DirectoryChangeType changeType) {
            super();
            this.source = source;
            this.changedFile = changedFile;
            this.changeType = changeType;
        }

        public DirectoryWatcher getSource() {
            return source;
        }

        public File getChangedFile() {
            return changedFile;
        }

        public DirectoryChangeType getChangeType() {
            return changeType;
        }
    }
}
