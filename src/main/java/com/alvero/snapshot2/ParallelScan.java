/*
 * Works like the chunked scan, but each chunk gets its own Result from createResult, and accept
 * fills only that chunk's Result. This way no Result object is shared between tasks. collect
 * returns the per-chunk results that the ParallelExecutor gathers, one per submitted chunk.
 * Setting cancelled stops all tasks early, and collect resets it on entry.
 */
package com.alvero.snapshot2;

import java.util.ArrayList;

import com.alvero.ak.diff.view.ParallelExecutor;
import com.alvero.heap.stats.ObjectNode;

import org.jetbrains.annotations.NotNull;

public abstract class ParallelScan<Result> {

    volatile boolean cancelled;

    public final ArrayList<Result> collect(@NotNull ObjectNode instances) {
        cancelled = false;
        int oidCount = instances.getCapacity();
        ParallelExecutor executor = new ParallelExecutor();
        int fraction = oidCount >= 100_000 ? oidCount / ParallelExecutor.poolSize : oidCount;
        int chunkEnd = -1;
        while (chunkEnd != oidCount) {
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

            // A new Result is created for every chunk before submission, so createResult must
            // return a fresh object each time and never a shared one.
            Result result = createResult();
            BitMarkerIterator markerIterator = new BitMarkerIterator(instances, chunkStart, chunkEnd);
            executor.submitRunnable(() -> {
                while (markerIterator.advance()) {
                    if (!accept(markerIterator.getMyValue(), result)) {
                        cancelled = true;
                        break;
                    }
                    if (cancelled) break;
                }
            }, result);
        }

        return executor.collectResults();
    }

    @NotNull
    protected abstract Result createResult();

    /**
     * Returning false cancels the whole scan, and every task stops after its current element.
     */
    protected abstract boolean accept(int value, @NotNull Result result);

}
