/*
 * Describes a pool by whether it is total, its name, its kind bounds and its total size; the
 * maximum size defaults to -1.
 */
package com.alvero.snapshot2;

import org.jetbrains.annotations.NotNull;

public interface PoolDescriptor {

    boolean isTotal();

    @NotNull
    String getName();

    int getKindLow();

    int getKindHigh();

    default long getMaxSize() {
        return -1L;
    }

    long getTotalSize();
}
