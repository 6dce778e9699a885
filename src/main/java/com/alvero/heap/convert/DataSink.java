package com.alvero.heap.convert;

import com.alvero.util.ByteConsumer;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Only skip declares IOException. readFully, readLong, readInt and getPosition declare no
 * checked exceptions.
 */
public interface DataSink {
    @NotNull
    ContentKind readArray(@Nullable Runnable progressTask, @NotNull ByteConsumer consumer, long count, int elementSize);

    void readFully(byte[] bytes, int length);

    long readLong();

    int readInt();

    long getPosition();

    void skip(long value) throws IOException;
}
