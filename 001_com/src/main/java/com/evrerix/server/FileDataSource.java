package com.evrerix.server;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A {@link DataSource} serving a file on disk, read anew for each transfer.
 */
public class FileDataSource extends DataSource {
    private final File file;

    public FileDataSource(String path, File file) {
        super(path);
        this.file = file;
    }

    @Override
    public InputStream getInputStream() throws IOException {
        return new FileInputStream(file);
    }

    @Override
    public int getSize() {
        return (int) file.length();
    }
}
