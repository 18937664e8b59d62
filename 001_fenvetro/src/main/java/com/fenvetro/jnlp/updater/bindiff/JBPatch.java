/*
 * Rebuilds a new file from an old file and a patch that starts with four big-endian longs: magic,
 * control block length, diff block length and new size. The control block follows uncompressed,
 * and the diff and extra blocks after it are gzip-compressed. The patch is opened three times
 * through a supplier, so control, diff and extra data are read from independent streams in step.
 * Both files are held whole in byte arrays.
 */
package com.fenvetro.jnlp.updater.bindiff;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.function.Supplier;
import java.util.zip.GZIPInputStream;

/**
 * Applies bsdiff-style binary patches in the "jbdiff40" format.
 * The whole old file and the whole new file are kept in memory.
 */
public class JBPatch {

    public static final int INT = 0xff;
    private static final byte[] HEADER_AS_BYTES = "jbdiff40".getBytes();
    private static final long HEADER_MAGIC = byteArrayToLong(HEADER_AS_BYTES);

    /**
     * Packs eight bytes big-endian, the order DataInputStream.readLong uses, so the result
     * compares directly with the header. Masking with INT stops negative bytes from
     * sign-extending.
     */
    private static long byteArrayToLong(byte[] bytes) {
        long result = 0;
        for (int i = 0; i < 8; i++) {
            result <<= 8;
            result |= (bytes[i] & INT);
        }
        return result;
    }


    private JBPatch() {
    }

    /**
     * Applies the diff file to the old file and writes the result to the new file.
     */
    public static void bspatch(File oldFile, File newFile, File diff) throws IOException {
        try (InputStream oldStream = new BufferedInputStream(new FileInputStream(oldFile));
             OutputStream newStream = new BufferedOutputStream(new FileOutputStream(newFile))) {
            // Each call opens a fresh stream on the patch file. FileNotFoundException is wrapped
            // because Supplier.get cannot throw checked exceptions.
            Supplier<InputStream> diffStreamGetter = () -> {
                try {
                    return new BufferedInputStream(new FileInputStream(diff));
                } catch (FileNotFoundException e) {
                    throw new RuntimeException(e);
                }
            };
            bspatch(oldStream, oldFile.length(), newStream, diffStreamGetter);
        }
    }

    public static void bspatch(InputStream oldStream, long oldSizeLong,
                               OutputStream newStream, Supplier<InputStream> diffStreamGetter)
        throws IOException {
        // The whole old file must fit in one byte array.
        if (oldSizeLong > Integer.MAX_VALUE) {
            throw new IllegalArgumentException(
                String.format("File sizes don't fit in buffer, old file size is %d", oldSizeLong));
        }
        final int oldSize = (int) oldSizeLong;

        try (DataInputStream diffIn = new DataInputStream(diffStreamGetter.get())) {

            /* Read lengths from header */
            long magic = diffIn.readLong();
            if (magic != HEADER_MAGIC) {
                throw new RuntimeException("Header magic differ from expected jbdiff40");
            }

            long ctrlBlockLen = diffIn.readLong();
            long diffBlockLen = diffIn.readLong();
            long newSizeLong = diffIn.readLong();
            // Staying below Integer.MAX_VALUE leaves room for the spare byte in newBuffer.
            if (newSizeLong < 0 || newSizeLong >= Integer.MAX_VALUE) {
                throw new RuntimeException(
                    String.format("Corrupt patch, new file size is %d", newSizeLong));
            }
            int newSize = (int) newSizeLong;

            // Each gzip stream skips the 32-byte header and the blocks before its own. With a
            // 100-byte control block and a 400-byte diff block, the extra block starts at byte
            // 532.
            try (InputStream diffBlockIn = skipBytesAndGetGzipped(diffStreamGetter, 32 + ctrlBlockLen);
                 InputStream extraBlockIn = skipBytesAndGetGzipped(diffStreamGetter, 32 + ctrlBlockLen + diffBlockLen)) {
                /* Read whole old file */
                byte[] oldBuffer = new byte[oldSize + 1];
                readFromStream(oldStream, oldBuffer, 0, oldSize);
                oldStream.close();
                // Both buffers carry one spare byte, and the final write leaves it out, so exactly
                // newSize bytes are written.
                byte[] newBuffer = new byte[newSize + 1];

                int oldPos = 0;
                int newPos = 0;
                int[] ctrl = new int[3];
                // Each pass applies one control triple. ctrl[0] diff bytes are added to old bytes,
                // ctrl[1] extra bytes are copied unchanged, and ctrl[2] then moves oldPos,
                // possibly backward. For {3, 2, -1} at positions 10, new bytes 10..12 are diff
                // plus old 10..12 and bytes 13..14 come from extra; newPos ends at 15 and oldPos
                // at 12.
                while (newPos < newSize) {

                    /* Read control data */
                    for (int i = 0; i <= 2; i++) {
                        ctrl[i] = diffIn.readInt();
                    }

                    /* Sanity-check */
                    if (ctrl[0] < 0 || ctrl[0] > newSize - newPos) {
                        // Thrown when a count is negative or would run past newSize, which keeps
                        // the writes into newBuffer in bounds.
                        throw new RuntimeException(
                            String.format(
                                "Corrupt patch, new position is %1$d, size is %2$d", newPos
                                                                                     + ctrl[0],
                                                                                     newSize));
                    }

                    /* Read diff string */
                    readFromStream(diffBlockIn, newBuffer, newPos, ctrl[0]);

                    /* Add old data to diff string */
                    for (int i = 0; i < ctrl[0]; i++) {
                        // Old positions outside 0..oldSize-1 add nothing, and byte addition wraps
                        // modulo 256.
                        if (((oldPos + i >= 0) && (oldPos + i < oldSize))) {
                            newBuffer[newPos + i] += oldBuffer[oldPos + i];
                        }
                    }

                    /* Adjust pointers */
                    newPos += ctrl[0];
                    oldPos += ctrl[0];

                    /* Sanity-check */
                    if (ctrl[1] < 0 || ctrl[1] > newSize - newPos) {
                        throw new RuntimeException(
                            String.format(
                                "Corrupt patch, new position is %1$d, size is %2$d", newPos
                                                                                     + ctrl[1],
                                                                                     newSize));
                    }

                    /* Read extra string */
                    readFromStream(extraBlockIn, newBuffer, newPos, ctrl[1]);

                    /* Adjust pointers */
                    newPos += ctrl[1];
                    oldPos += ctrl[2];
                }
                newStream.write(newBuffer, 0, newBuffer.length - 1);
            }
        }
    }

    /**
     * GZIPInputStream reads the gzip header on construction, so bad data fails here.
     */
    private static InputStream skipBytesAndGetGzipped(Supplier<InputStream> getter, long bytesToSkip)
        throws IOException {
        InputStream in = new DataInputStream(getter.get());
        in.skip(bytesToSkip);
        return new GZIPInputStream(in);
    }

    /**
     * Loops because one read may return fewer bytes than asked for. Reaching end of stream first
     * throws, with the count read so far in the message.
     */
    private static void readFromStream(InputStream oldStream,
                                       byte[] newBuffer, int off, int length)
        throws IOException {
        int totalBytesRead = 0;
        while (totalBytesRead < length) {
            int bytesRead = oldStream.read(newBuffer, off + totalBytesRead, length - totalBytesRead);
            if (bytesRead >= 0) {
                totalBytesRead += bytesRead;
            } else {
                throw new RuntimeException(
                    String.format("Returned prematurely. Read %d bytes", totalBytesRead));
            }
        }
    }
}
