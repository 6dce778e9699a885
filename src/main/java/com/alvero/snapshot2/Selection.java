/*
 * Filters a call tree with two node sets. Each static factory builds a new Selection from an
 * optional previous one, narrows its included or excluded set, and then recomputes its CallTimes
 * against the finished selection. A fresh selection takes two cursors from the database and resets
 * included. A derived one takes both sets from the previous selection through resolve(db). matches
 * caches its answer for each node in two cursors that are created on first use.
 */
package com.alvero.snapshot2;

import com.alvero.i.callstats.CallTimes;
import com.alvero.ak.context.ContextUtil;
import com.alvero.ak.context.DataKeys;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class Selection {

    public final ObjectKey included;
    public final ObjectKey excluded;
    @NotNull
    private final CallTimes callTimes;

    // lazily created cache for matches(): checked nodes and the ones that matched
    private ObjectKey resultTrue;
    private ObjectKey resultChecked;

    private Selection(@NotNull SnapshotDatabase db, @Nullable Selection previous) {
        callTimes = new CallTimes(db);
        if (previous != null) {
            included = previous.included.resolve(db);
            excluded = previous.excluded.resolve(db);
        } else {
            included = db.getCursor();
            excluded = db.getCursor();
            included.reset();

        }
    }

    @NotNull
    public CallTimes getNodeCache() {
        return this.callTimes;
    }

    public static Selection excludeMatching(@Nullable Selection previous, @NotNull SnapshotDatabase db, @NotNull MethodInfo methodInfo) {
        Selection selection = new Selection(db, previous);
        ObjectKey nodes = GraphUtils.collectMethodNodes(db, methodInfo);
        selection.excluded.union(nodes);
        // recompute runs only after the sets are final, so the cached times match this selection.
        selection.callTimes.recompute(null, selection);
        return selection;
    }

    public static Selection includeMatching(@Nullable Selection previous, @NotNull SnapshotDatabase db, @NotNull MethodInfo methodInfo) {
        Selection selection = new Selection(db, previous);
        ObjectKey nodes = GraphUtils.collectMethodNodes(db, methodInfo);
        // The node set is expanded in place before the intersection, so included keeps the
        // method's nodes plus the ones GraphUtils marks as reachable from them.
        GraphUtils.markReachableFrom(db, nodes);
        selection.included.intersect(nodes);
        selection.callTimes.recompute(null, selection);
        return selection;
    }

    public static Selection excludeIndex(@Nullable Selection previous, @NotNull SnapshotDatabase db, @NotNull CallFrame callFrame) {
        Selection selection = new Selection(db, previous);
        // Excludes only this one frame; unlike includeIndex, no reachable nodes are added.
        selection.excluded.mark(callFrame.getIndex());
        selection.callTimes.recompute(null, selection);
        return selection;
    }

    public static Selection includeIndex(@Nullable Selection previous, @NotNull SnapshotDatabase db, @NotNull CallFrame callFrame) {
        Selection selection = new Selection(db, previous);
        // Starts from a fresh cursor holding only this frame, then expands it the same way
        // includeMatching does.
        ObjectKey nodes = db.getCursor();
        nodes.mark(callFrame.getIndex());
        GraphUtils.markReachableFrom(db, nodes);
        selection.included.intersect(nodes);
        selection.callTimes.recompute(null, selection);
        return selection;
    }

    @Nullable
    public static CallTimes nodeCacheOf(CallTimes nodeCache, Selection selection) {
        // With no selection, the given cache is returned unchanged.
        return selection == null ? nodeCache : selection.getNodeCache();
    }

    public static void attach(@NotNull JComponent component, @Nullable Selection selection) {
        if (selection == null) {
            return;
        }
        // With a null selection the component is left as it is. Otherwise a supplier returning
        // this selection is stored under FilterKey.
        ContextUtil.putValue(component, DataKeys.FilterKey, () -> selection);
    }

    public boolean matches(@NotNull SnapshotDatabase db, int index) {
        if (resultTrue == null) {
            resultTrue = db.getCursor();
            resultChecked = db.getCursor();

        }
        if (!resultChecked.isSet(index)) {
            boolean result;
            result = isIncluded(db, index);

            if (result) {
                // A match marks this node and each parent as true and checked, until the index
                // falls to 0 or below. Later queries for those parents then return true without
                // calling isIncluded. For index 0 the loop body never runs, so that node is not
                // cached.
                for (int i = index; i > 0; i = db.getFrameParent(i)) {
                    resultTrue.mark(i);
                    resultChecked.mark(i);
                }
            } else {
                // A miss caches only this node; its ancestors are still evaluated on their own.
                resultChecked.mark(index);
            }
            return result;
        }
        return resultTrue.isSet(index);
    }

    /**
     * Returns true as soon as one direct child is outside included or inside excluded. A frame
     * with no children, where the first child is -1, gives false. For example, with children A
     * (included, not excluded) and B (excluded), the scan returns true at B.
     */
    private boolean isIncluded(@NotNull SnapshotDatabase db, int index) {
        int child = db.getFrameFirstChild(index);
        while (child != -1) {
            if (!included.isSet(child) || excluded.isSet(child)) {
                return true;
            }
            child = db.getFrameNextSibling(child);
        }
        return false;
    }
}
