/*
 * Works out which thread and which set of marked snapshot objects a data context points at. A
 * call-frame node takes precedence: the snapshot cursor is marked at the node's index and then
 * widened to everything reachable from it, and the thread is read if present. Failing that, a
 * method's nodes are collected and widened the same way, with no thread. Otherwise the context
 * must carry a thread, and nothing is marked.
 */
package com.alvero.ui;

import com.alvero.ak.context.DataAccessors;
import com.alvero.ak.context.DataContext;
import com.alvero.ak.context.DataKeys;
import com.alvero.snapshot2.CallFrame;
import com.alvero.snapshot2.GraphUtils;
import com.alvero.snapshot2.MethodInfo;
import com.alvero.snapshot2.ObjectKey;
import com.alvero.snapshot2.ProfiledThread;
import com.alvero.snapshot2.SnapshotDatabase;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Resolves the ProfiledThread and the marked ObjectKey for a data context.
 */
public final class BindingSlot {

    private final @Nullable ProfiledThread descriptor;
    private final @Nullable ObjectKey marks;

    public BindingSlot(final DataContext context, final SnapshotDatabase snapshot) {
        final MethodInfo method = DataAccessors.findValue(context);
        final CallFrame node = context.getValue(DataKeys.NodeKey);
        // The node is checked before the method, so a context holding both yields the node-based
        // marks and ignores the method.
        if (node != null) {
            marks = snapshot.getCursor();
            marks.mark(node.getIndex());
            GraphUtils.markReachableFrom(snapshot, marks);
            descriptor = context.getValue(DataKeys.MarkerKey);
        } else if (method != null) {
            marks = GraphUtils.collectMethodNodes(snapshot, method);
            GraphUtils.markReachableFrom(snapshot, marks);
            descriptor = null;
        } else {
            // This is the only branch where the thread is required rather than optional; it is
            // also the only one that leaves marks null.
            descriptor = context.requireValue(DataKeys.MarkerKey);
            marks = null;
        }
    }

    public @Nullable ProfiledThread getDescriptor() {
        return descriptor;
    }

    public @Nullable ObjectKey getMarks() {
        return marks;
    }

    /**
     * Checks only the method and the thread marker, not the call-frame node, so a context with
     * just a node reports false here.
     */
    public static boolean hasBinding(@NotNull final DataContext context) {
        return DataAccessors.findValue(context) != null
                || context.hasValue(DataKeys.MarkerKey);
    }
}
