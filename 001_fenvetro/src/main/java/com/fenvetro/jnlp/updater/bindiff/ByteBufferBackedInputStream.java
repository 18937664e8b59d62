/*
 * Exposes a ByteBuffer as an InputStream that reads from index 0 up to the buffer's limit and
 * advances the buffer's own position. Once close drops the buffer, every read, skip and available
 * call throws IOException.
 */
package com.fenvetro.jnlp.updater.bindiff;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

import org.jetbrains.annotations.NotNull;

public class ByteBufferBackedInputStream extends InputStream {

    private ByteBuffer buf;

    public ByteBufferBackedInputStream(@NotNull ByteBuffer buf) {
        this.buf = buf;
        buf.position(0);
    }

    public int read() throws IOException {
        checkBuffer();
        if (available() == 0) return -1;
        return buf.get() & 0xff;
    }

    public int read(byte[] bytes, int off, int len) throws IOException {
        checkBuffer();
        int available = available();
        // A zero-length request still returns -1 at end of data. Otherwise len is clamped to what
        // remains, so asking for 10 bytes with 4 left returns 4.
        if (available == 0) return -1;
        len = Math.min(len, available);
        buf.get(bytes, off, len);
        return len;
    }

    public long skip(long n) throws IOException {
        checkBuffer();
        // Negative counts skip nothing, and larger counts are clamped to the remaining bytes.
        if (n < 0) return 0;
        if (n > available()) n = available();
        skipInternal((int) n);
        return n;
    }

    protected void skipInternal(int n) {
        buf.position(buf.position() + n);
    }

    public int available() throws IOException {
        checkBuffer();
        return buf.remaining();
    }

    public void close() {
        buf = null;
    }

    /**
     * The duplicate shares the bytes but keeps its own position, which the constructor resets to
     * 0. The copy therefore starts from the beginning, not from where this stream stands.
     */
    public ByteBufferBackedInputStream getCopy() {
        if (buf == null) throw new RuntimeException("Stream is closed");
        return new ByteBufferBackedInputStream(buf.duplicate());
    }

    private void checkBuffer() throws IOException {
        if (buf == null) throw new IOException("Stream is closed");
    }
}
