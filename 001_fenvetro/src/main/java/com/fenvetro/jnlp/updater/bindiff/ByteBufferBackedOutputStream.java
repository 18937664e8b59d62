/*
 * Exposes a ByteBuffer as an OutputStream that writes from index 0 onward, overwriting and
 * advancing the buffer's position. Writing past the limit fails in ByteBuffer.put with
 * BufferOverflowException, and after close every write throws IOException.
 */
package com.fenvetro.jnlp.updater.bindiff;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

import org.jetbrains.annotations.NotNull;

public class ByteBufferBackedOutputStream extends OutputStream {

    private ByteBuffer buf;

    public ByteBufferBackedOutputStream(@NotNull ByteBuffer buf) {
        this.buf = buf;
        buf.position(0);
    }

    public void write(int b) throws IOException {
        checkBuffer();
        buf.put((byte) b);
    }

    public void write(byte[] bytes, int off, int len) throws IOException {
        checkBuffer();
        buf.put(bytes, off, len);
    }

    public void close() {
        buf = null;
    }

    private void checkBuffer() throws IOException {
        if (buf == null) throw new IOException("Stream is closed");
    }
}
