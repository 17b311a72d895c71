package com.evrerix.server;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * A {@link DataSource} serving a buffer held in memory.
 */
public class BufferDataSource extends DataSource {
    private final byte[] data;

    public BufferDataSource(String path, byte[] data) {
        super(path);
        this.data = data;
    }

    @Override
    public InputStream getInputStream() {
        return new ByteArrayInputStream(data);
    }

    @Override
    public int getSize() {
        return data.length;
    }
}
