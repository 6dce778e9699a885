/*
 * Splits the object-id range of an ObjectNode into chunks, submits one TaskBatch task per chunk,
 * and calls the subclass's visit for each id that the chunk's BitMarkerIterator yields. When any
 * visit returns false, the shared cancelled flag is set, and every task stops after its current
 * visit. runInChunks resets the flag, so one instance must not run two scans at the same time.
 */
package com.alvero.snapshot2;

import com.alvero.ak.diff.view.ParallelExecutor;
import com.alvero.ak.diff.view.TaskBatch;
import com.alvero.heap.stats.ObjectNode;

import org.jetbrains.annotations.NotNull;

public abstract class ChunkedScan {

    volatile boolean cancelled;

    protected abstract boolean visit(int value);

    /**
     * Returns only after awaitAll on the batch. Below 100,000 ids, fraction equals oidCount, so a
     * single chunk starting at id 1 covers everything. Suppose there are 200,000 ids and a pool
     * size of 8: fraction is 25,000, the first chunk ends at 25,001 & ~31 = 24,992, and the next
     * chunk starts there.
     */
    public final void runInChunks(@NotNull ObjectNode instances) {
        cancelled = false;
        final int oidCount = instances.getCapacity();
        final TaskBatch executor = new TaskBatch();
        final int fraction = oidCount >= 100_000 ? oidCount / ParallelExecutor.poolSize : oidCount;
        int chunkEnd = -1;
        while (chunkEnd != oidCount) {
            // Chunks abut: each chunk starts at the previous chunkEnd, and the first starts at 1,
            // so id 0 is never handed to an iterator.
            int chunkStart = chunkEnd == -1 ? 1 : chunkEnd;
            chunkEnd = chunkStart + fraction;
            if (chunkEnd >= oidCount) {
                chunkEnd = oidCount;
            }
            else {
                // align the chunk boundary to a multiple of 32
                chunkEnd &= ~31;
            }
            // a short tail is merged into the current chunk
            if (oidCount - chunkEnd < fraction / 3) {
                chunkEnd = oidCount;
            }
            BitMarkerIterator markerIterator = new BitMarkerIterator(instances, chunkStart, chunkEnd);
            executor.submit(() -> {
                while (markerIterator.advance()) {
                    if (!visit(markerIterator.getMyValue())) {
                        cancelled = true;
                        break;
                    }
                    if (cancelled) break;
                }
            });
        }

        executor.awaitAll();
    }

}
