/*
 * Tracks, per thread, a set of marked call-frame indices and uses it to decide which call-tree
 * nodes can be collapsed or expanded along reference chains. Each public static method takes a
 * CallTreeModel and a TreeNode and reads the node's CallFrame; nodes without a non-root CallFrame
 * give a neutral result. Some of these methods only test a frame (hasStrongRef, countReferences).
 * Others collect frames into a MarkTracker and push it onto the ChainRegistry from
 * model.getSorter(), to be applied later through popPending. The ref-page helpers clear a
 * TreeTable and then expand or select the node for a thread and frame.
 */
package com.alvero.calltree;

import com.alvero.ak.table.AutoExpandListener;
import com.alvero.ak.table.NodeVisitor;
import com.alvero.ak.table.TreeModel2;
import com.alvero.ak.table.TreeTable;
import com.alvero.snapshot2.CallFrame;
import com.alvero.snapshot2.Metric;
import com.alvero.snapshot2.ObjectKey;
import com.alvero.snapshot2.ProfiledThread;
import com.alvero.snapshot2.SnapshotDatabase;
import com.alvero.ui.SwingUtils;
import com.alvero.ui.FilterManager;
import com.alvero.ui.FrameNavigator;
import com.alvero.util.Holder;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ReferenceChains {
    /**
     * Stays null until the first collection calls ensureMarks; isIndexMarked treats null as
     * "nothing marked".
     */
    ObjectKey marks;

    // --- static helpers ---

    private static boolean shouldVisit(@NotNull SnapshotDatabase db, @Nullable ProfiledThread thread, int frame,
                                       @NotNull Metric[] traits, @NotNull ChainRegistry registry) {

        if (!CallFrame.isNonRoot(frame)) return false;
        FilterManager filter = db.getSource();
        if (!filter.collapse) return false;
        ObjectKey included = filter.getIncludedMarks(db);
        if (!included.isSet(frame)) return false;
        // True only when the frame is non-root, collapsing is on, the frame is in the included
        // set, this thread has not marked it yet, and at least one related frame is both included
        // and has a non-zero trait value.
        return !isMarked(registry.findAnalyzer(thread), frame) && hasRefTo(db, traits, included, thread, frame);
    }

    private static void collectRefs(boolean exact, @NotNull SnapshotDatabase db, @Nullable ProfiledThread thread, int frame,
                                    @NotNull Metric[] traits, @NotNull ChainRegistry registry) {

        ReferenceChains analyzer = registry.getOrCreateAnalyzer(thread);
        // Exact mode follows every related frame recursively. Otherwise only a single chain is
        // followed, and it continues only while each frame has exactly one related frame with a
        // non-zero value.
        MarkTracker tracker = exact ? analyzer.collectChain(db, thread, frame) : analyzer.collectAllRefs(db, traits, thread, frame);
        registry.pushPending(tracker);
    }

    // --- ref page ops ---

    static void addReference(@NotNull TreeTable<?> page, @Nullable ProfiledThread thread, int frame) {
        // The model is cleared before searching, so the search runs against the model as the table
        // rebuilds it.
        page.clearModel();
        TreeTable treeTable = page;
        TreeNode node = findRefHandle(thread, frame, treeTable.getTreeModel());
        if (node == null) return;
        treeTable.expandObject(node);
        SwingUtils.refreshTable(treeTable);
    }

    /**
     * Finds the tree node for a frame on a thread. Threads are compared by reference, and frames
     * by CallFrame index. The holder carries the match out of the anonymous visitor; if no node
     * matches, it stays empty and null is returned.
     */
    private static <T extends TreeValue> @Nullable TreeNode findRefHandle(@Nullable ProfiledThread thread, int frame, @NotNull TreeModel2<T> model) {
        Holder<TreeNode> holder = new Holder<TreeNode>();
        new NodeVisitor<T>(model) {
            protected boolean visitNode(@NotNull TreeValue node) {
                if (!(node instanceof TreeNode)) return true;
                TreeNode treeNode = (TreeNode) node;
                if (treeNode.thread != thread) return true;
                Object val = treeNode.userObject;
                if (!(val instanceof CallFrame)) return true;
                CallFrame ref = (CallFrame) val;
                if (ref.getIndex() == frame) {
                    holder.set(treeNode);
                    return false;
                }
                return true;
            }

            @Override
            protected boolean accept(@NotNull Object o) {
                // Every visited object is assumed to be a TreeValue. Any other type fails the
                // cast.
                return visitNode((TreeValue) o);
            }
        }.visit();
        return (TreeNode) holder.get();
    }

    private MarkTracker collectAllRefs(@NotNull SnapshotDatabase db, @NotNull Metric[] traits, @Nullable ProfiledThread thread, int frame) {
        ObjectKey marks = ensureMarks(db);
        MarkTracker tracker = new MarkTracker(thread);
        tracker.markIndex(marks, frame);
        FilterManager filter = db.getSource();
        int refFrame = findUniqueRef(db, traits, thread, frame);
        int depth = 0;
        // With a limit of 3, the start frame plus at most three further frames are marked. The
        // walk also stops at a root frame, or at a method the filter does not include.
        int limit = AutoExpandListener.AUTO_EXPAND_DEPTH - 1;
        while (depth < limit && CallFrame.isNonRoot(refFrame) && filter.matchesIncluded(db.getMethodChecked(refFrame))) {
            tracker.markIndex(marks, refFrame);
            refFrame = findUniqueRef(db, traits, thread, refFrame);
            depth++;
        }
        return tracker;
    }

    private MarkTracker collectChain(@NotNull SnapshotDatabase db, @Nullable ProfiledThread thread, int frame) {
        ObjectKey marks = ensureMarks(db);
        MarkTracker tracker = new MarkTracker(thread);
        tracker.markIndex(marks, frame);
        FilterManager filter = db.getSource();
        int max = AutoExpandListener.AUTO_EXPAND_DEPTH - 1;
        collectRecursive(db, filter, marks, tracker, frame, max);
        return tracker;
    }

    private static void collectRecursive(@NotNull SnapshotDatabase db, FilterManager filter, @NotNull ObjectKey marks,
                                         @NotNull MarkTracker tracker, int frame, int maxDepth) {

        // Frames that fail the filter are not marked, but their own related frames are still
        // explored, so a chain can pass through an excluded method.
        int[] parents = FrameNavigator.getRelatedFrames(frame, db, null);
        for (int parent : parents) {
            if (CallFrame.isNonRoot(parent)) {
                if (filter.matchesIncluded(db.getMethodChecked(parent))) {
                    tracker.markIndex(marks, parent);
                }
                // With maxDepth 0 this level marks only the direct related frames. collectChain
                // starts at AUTO_EXPAND_DEPTH - 1, so it reaches AUTO_EXPAND_DEPTH levels in
                // total. A frame reachable by several paths is visited once per path.
                if (maxDepth > 0) {
                    collectRecursive(db, filter, marks, tracker, parent, maxDepth - 1);
                }
            }
        }
    }

    /**
     * Returns 0 for root frames, when collapsing is off, or when the frame itself is included.
     * Otherwise it counts ancestors that pass isExcludedMark, starting from -1. For example, if
     * the parent and grandparent pass and the great-grandparent does not, the result is 1. If only
     * the parent passes, the result is 0, and if none pass, it is -1.
     */
    private static int countDepth(@NotNull SnapshotDatabase db, @Nullable ProfiledThread thread, int frame, @NotNull ChainRegistry registry) {

        if (!CallFrame.isNonRoot(frame)) return 0;
        FilterManager filter = db.getSource();
        if (!filter.collapse) return 0;
        ObjectKey included = filter.getIncludedMarks(db);
        if (included.isSet(frame)) return 0;
        int depth = -1;
        ReferenceChains analyzer = registry.findAnalyzer(thread);
        int current = db.getFrameParent(frame);
        while (CallFrame.isNonRoot(current) && FilterManager.isExcludedMark(included, analyzer, current)) {
            depth++;
            current = db.getFrameParent(current);
        }
        return depth;
    }

    private static void collectDown(@NotNull SnapshotDatabase db, @Nullable ProfiledThread thread, int frame, @NotNull ChainRegistry registry) {
        ReferenceChains analyzer = registry.getOrCreateAnalyzer(thread);
        ObjectKey marks = analyzer.ensureMarks(db);
        MarkTracker tracker = new MarkTracker(thread);
        ObjectKey included = db.getSource().getIncludedMarks(db);
        // Walking starts at the parent, so the frame itself is never marked here. Each unmarked
        // ancestor is marked until a root frame, or a frame isUnmarkedMark rejects, is reached.
        int current = db.getFrameParent(frame);
        while (CallFrame.isNonRoot(current) && FilterManager.isUnmarkedMark(included, marks, current)) {
            tracker.markIndex(marks, current);
            current = db.getFrameParent(current);
        }
        registry.pushPending(tracker);
    }

    private static void removeReference(@NotNull TreeTable<?> page, @Nullable ProfiledThread thread, int frame) {
        page.clearModel();
        TreeTable treeTable = page;
        TreeNode node = findRefHandle(thread, frame, treeTable.getTreeModel());
        if (node == null) return;
        // Unlike addReference, which expands the found node, this only selects it.
        treeTable.selectObject(node);
        SwingUtils.refreshTable(treeTable);
    }

    // Grows the mark set to the current frame count, carrying over existing marks.
    @NotNull
    private ObjectKey ensureMarks(@NotNull SnapshotDatabase db) {

        ObjectKey marks = this.marks;
        if (marks == null || marks.getCapacity() < db.getFrameCount()) {
            // The replacement set comes from db.getCursor(). The copy loop starts at index 1, so
            // index 0 is never carried over.
            ObjectKey next = db.getCursor();
            if (marks != null) {
                int old = marks.getCapacity();
                for (int i = 1; i < old; i++) {
                    if (marks.isSet(i)) {
                        next.mark(i);
                    }
                }
            }
            marks = next;
            this.marks = next;
        }
        return marks;
    }

    // Returns the only related frame with a non-zero value, or 0 if there is none or more than one.
    private static int findUniqueRef(@NotNull SnapshotDatabase db, @NotNull Metric[] traits, @Nullable ProfiledThread thread, int frame) {
        int[] parents = FrameNavigator.getRelatedFrames(frame, db, null);
        int found = 0;
        for (int parent : parents) {
            if (RowFilter.hasNonZeroValueAt(thread, parent, traits)) {
                // A second qualifying frame ends the search at once with 0. The result is
                // therefore a frame only when exactly one related frame qualifies.
                if (found != 0) {
                    return 0;
                }
                found = parent;
            }
        }
        return found;
    }

    private static boolean hasRefTo(@NotNull SnapshotDatabase db, @NotNull Metric[] traits, @NotNull ObjectKey marks, @Nullable ProfiledThread thread, int frame) {

        int[] parents = FrameNavigator.getRelatedFrames(frame, db, null);
        for (int parent : parents) {
            // The frame must pass both tests: a non-zero trait value and membership in the given
            // set.
            if (RowFilter.hasNonZeroValueAt(thread, parent, traits) && marks.isSet(parent)) {
                return true;
            }
        }
        return false;
    }

    private boolean isIndexMarked(int frame) {
        ObjectKey marks = this.marks;
        // isSetSafe is used rather than isSet, because a frame index can exceed the capacity of a
        // set created before more frames existed.
        return marks != null && marks.isSetSafe(frame);
    }

    public static boolean isMarked(@Nullable ReferenceChains analyzer, int frame) {
        return analyzer != null && analyzer.isIndexMarked(frame);
    }

    // --- public static methods ---

    public static boolean hasReferences(@NotNull CallTreeModel model, @NotNull TreeNode node) {
        // countReferences contributes only when it exceeds 0, which needs at least two consecutive
        // ancestors that pass isExcludedMark.
        return hasStrongRef(model, node) || countReferences(model, node) > 0;
    }

    public static boolean hasStrongRef(@NotNull CallTreeModel model, @NotNull TreeNode node) {
        CallFrame ref = getRefHandle(node);
        if (ref == null) return false;
        return shouldVisit(model.getDb(), node.thread, ref.getIndex(), model.measures, model.getSorter());
    }

    public static void updateRef(boolean exact, @NotNull CallTreeModel model, @NotNull TreeNode node) {
        CallFrame ref = getRefHandle(node);
        if (ref == null) return;
        collectRefs(exact, model.getDb(), node.thread, ref.getIndex(), model.measures, model.getSorter());
    }

    public static void addRef(@NotNull CallTreeModel model, @NotNull TreeNode node, @NotNull TreeTable<?> page) {
        CallFrame ref = getRefHandle(node);
        if (ref == null) return;
        // Non-exact collection is used, and the resulting tracker is only pushed, not applied,
        // before the page is expanded.
        updateRef(false, model, node);
        addReference(page, node.thread, ref.getIndex());
    }

    public static int countReferences(@NotNull CallTreeModel model, @NotNull TreeNode node) {
        CallFrame ref = getRefHandle(node);
        if (ref == null) return 0;
        return countDepth(model.getDb(), node.thread, ref.getIndex(), model.getSorter());
    }

    public static void dropRef(@NotNull CallTreeModel model, @NotNull TreeNode node) {
        CallFrame ref = getRefHandle(node);
        if (ref == null) return;
        collectDown(model.getDb(), node.thread, ref.getIndex(), model.getSorter());
    }

    public static void removeRefFromModel(@NotNull CallTreeModel model, @NotNull TreeNode node, @NotNull TreeTable<?> page) {
        CallFrame ref = getRefHandle(node);
        if (ref == null) return;
        // Marks the frame's ancestors into a pending tracker first, then selects the frame's node
        // on the page.
        dropRef(model, node);
        removeReference(page, node.thread, ref.getIndex());
    }

    public static @Nullable TreeNode findReference(@NotNull CallTreeModel model, @NotNull TreeNode node) {
        CallFrame ref = getRefHandle(node);
        if (ref == null) return null;
        return findRefHandle(node.thread, ref.getIndex(), model);
    }

    private static @Nullable CallFrame getRefHandle(@NotNull TreeNode node) {
        Object val = node.userObject;
        if (!(val instanceof CallFrame)) return null;
        CallFrame ref = (CallFrame) val;
        // Root frames are treated like nodes without a CallFrame, so every public method returns
        // early for them.
        if (!CallFrame.isNonRoot(ref.getIndex())) return null;
        return ref;
    }
}
