/*
 * Gives each class tree node an index in a HeapSnapshot's classRefs registry, registering it on
 * the first call and caching that index in the node.
 */
package com.alvero.heap.stats;

import com.alvero.ak.dominator.RetainedNode;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class ClassTreeNode implements RetainedNode, Comparable<ClassTreeNode> {
    @Nullable
    private Integer cachedHash;

    @Override
    public final int index(@NotNull final HeapSnapshot heapSnapshot) {
        // Once cached, the index is returned even when a different snapshot is passed in.
        if (this.cachedHash != null) {
            return this.cachedHash;
        }
        return this.cachedHash = heapSnapshot.classRefs.register(this);
    }
}
