/*
 * A tree node that carries a name, a numeric id, an active flag and an icon kind, and holds a
 * replaceable array of child nodes. render writes the kind's active or inactive icon and then the
 * name. It adds an owner thread's colour icon and name only when getOwnerInfo returns a thread,
 * which in this class it never does. Equality and hashCode rest on id alone, while ordering
 * compares names without regard to case, so two nodes with the same name but different ids sort as
 * equal yet are not equal.
 */
package com.alvero.ak.ad.cache;

import com.alvero.ui.Icons;
import com.alvero.ui.Spacing;
import com.alvero.ui.TextBuilder;
import com.alvero.ak.telemetry.ThreadState;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class LabeledNode extends TreeNode {
    @NotNull
    private final Icons kind;
    @NotNull
    public final String myName;
    private final long id;
    public final boolean isActive;
    @NotNull
    private TreeNode[] children = EMPTY;

    public LabeledNode(@NotNull Icons kind0, @NotNull String name, long id0, boolean active) {
        super();
        kind = kind0;
        myName = name;
        id = id0;
        isActive = active;
    }

    @Override
    public void render(@NotNull TextBuilder cell) {
        if (cell == null) throw new IllegalArgumentException("Parameter 1 must not be null");
        cell.appendIcon(isActive ? kind.activeIcon : kind.inactiveIcon);
        cell.appendGap(Spacing.GAP_SMALL);
        cell.appendText(myName);
        ThreadState threadInfo = getOwnerInfo();
        if (threadInfo != null) {
            cell.appendGap(Spacing.GAP_DOUBLE);
            cell.appendIcon(new ThreadColorProvider(threadInfo));
            cell.appendText(" ").appendText(threadInfo.myName);
        }
    }

    /**
     * Returns null in this class, so render skips the owner part unless a subclass supplies a
     * thread.
     */
    @Nullable
    public ThreadState getOwnerInfo() {
        return null;
    }

    @Override
    public int compareNodes(@NotNull TreeNode other) {
        if (other == null) throw new IllegalArgumentException("Parameter 1 must not be null");
        // Only another LabeledNode is ordered by name, ignoring case, so "alpha" sorts before
        // "Beta"; any other node type compares as 0.
        if (other instanceof LabeledNode) {
            return myName.compareToIgnoreCase(((LabeledNode) other).myName);
        }
        return 0;
    }

    @Override
    @NotNull
    public TreeNode[] getChildren(@NotNull TreeNodeModel model) {
        if (model == null) throw new IllegalArgumentException("Parameter 1 must not be null");
        TreeNode[] arr = children;
        if (arr == null) throw new IllegalStateException("Method must not return null");
        return arr;
    }

    public void setChildren(@NotNull TreeNode[] childItems) {
        if (childItems == null) throw new IllegalArgumentException("Parameter 1 must not be null");
        children = childItems;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof LabeledNode)) return false;
        LabeledNode that = (LabeledNode) other;
        // Only id is compared, so nodes with the same id are equal even if their names or active
        // flags differ; hashCode hashes the same id to stay consistent.
        return id == that.id;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(id);
    }

    @Override
    public int compareTo(@NotNull Object other) {
        if (other == null) throw new IllegalArgumentException("Parameter 1 must not be null");
        return compareNodes((TreeNode) other);
    }

}
