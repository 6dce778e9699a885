package com.alvero.heap.convert;

import com.alvero.util.ElementOffsets;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Only writeLong declares IOException. write, getOffset, getCapacity and getTimestamp declare no
 * checked exceptions.
 */
public interface DataSink {
    @NotNull
    ContentKind allocate(@Nullable Runnable reallocationCallback, @NotNull ElementOffsets elementOffsets, long start, int stack);

    void write(byte[] bytes, int length);

    long getOffset();

    int getCapacity();

    long getTimestamp();

    void writeLong(long value) throws IOException;
}
