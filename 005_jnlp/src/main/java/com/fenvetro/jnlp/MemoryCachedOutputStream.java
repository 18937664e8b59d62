package com.fenvetro.jnlp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes to the target stream and keeps a copy of everything written in memory
 */
public class MemoryCachedOutputStream extends OutputStream {
    private final OutputStream out;
    private final ByteArrayOutputStream cache;

    public MemoryCachedOutputStream(OutputStream out, ByteArrayOutputStream cache) {
        this.out = out;
        this.cache = cache;
    }

    @Override
    public void write(int b) throws IOException {
        out.write(b);
        cache.write(b);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        out.write(b, off, len);
        cache.write(b, off, len);
    }

    @Override
    public void flush() throws IOException {
        out.flush();
    }

    @Override
    public void close() throws IOException {
        out.close();
    }
}
