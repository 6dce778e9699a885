/*
 * Encodes bytes, ints, longs and length-prefixed UTF-8 strings in little-endian order into a fixed
 * 10240-byte buffer, and leaves it to subclasses to decide where flush sends the pending bytes. A
 * subclass's flush consumes buffer[0..position) and resets position to 0, and close flushes so
 * pending bytes are not lost.
 */
package com.alvero.snapshot2.io;

import com.alvero.util.StringUtils;

import java.io.Closeable;
import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class BufferedOutput implements Closeable {
    protected final byte[] buffer = new byte[10240];
    protected int position;

    public final void writeByte(int b) throws IOException {
        // Flushes once position reaches 10239, so at most 10239 bytes are pending between flushes.
        if (position == buffer.length - 1) {
            flush();
        }

        buffer[position++] = (byte) b;
    }

    public abstract void flush() throws IOException;

    // little-endian
    public final void writeInt(int i) throws IOException {
        // The (byte) cast in writeByte keeps the low 8 bits, so 0x01020304 is written as 04 03 02
        // 01.
        writeByte(i);
        writeByte(i >> 8);
        writeByte(i >> 16);
        writeByte(i >> 24);
    }

    public final void writeLong(long l) throws IOException {
        // The low 32 bits are written first, then the high 32 bits, each in the same byte order as
        // writeInt.
        int i = (int) l;
        writeByte(i);
        writeByte(i >> 8);
        writeByte(i >> 16);
        writeByte(i >> 24);
        i = (int) (l >> 32);
        writeByte(i);
        writeByte(i >> 8);
        writeByte(i >> 16);
        writeByte(i >> 24);
    }

    public final void writeString(@NotNull String s) throws IOException {
        if (s == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        byte[] utf8 = StringUtils.toUtf8Bytes(s);
        // The prefix is the UTF-8 byte count, not the char count; for example, "é" writes length
        // 2.
        writeInt(utf8.length);

        for (byte b : utf8) {
            writeByte(b);
        }
    }

    public final void writeNullableString(@Nullable String s) throws IOException {
        if (s != null) {
            writeString(s);
        } else {
            // -1 marks null, a value that no real byte count can take.
            writeInt(-1);
        }
    }

    @Override
    public void close() throws IOException {
        flush();
    }
}
