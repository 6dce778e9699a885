/*
 * Base for nodes shown in TreeNodeModel's name column: subclasses must render themselves and may
 * override ordering, rank, children and a selection hook. By default every node compares as equal,
 * has rank 0, is a leaf and ignores selection. compareTo delegates to compareNodes, so ordering is
 * changed by overriding compareNodes.
 */
package com.alvero.ak.ad.cache;

import com.alvero.ui.TextBuilder;

import org.jetbrains.annotations.NotNull;

public abstract class TreeNode implements Comparable {
    static final TreeNode[] EMPTY = new TreeNode[0];

    public abstract void render(@NotNull TextBuilder cell);

    public int compareNodes(@NotNull TreeNode other) {
        if (other == null) throw new IllegalArgumentException("Parameter 1 must not be null");
        return 0;
    }

    public int getRank() {
        return 0;
    }

    @NotNull
    public TreeNode[] getChildren(@NotNull TreeNodeModel model) {
        if (model == null) throw new IllegalArgumentException("Parameter 1 must not be null");
        TreeNode[] arr = TreeNode.EMPTY;
        if (arr == null) throw new IllegalStateException("Method must not return null");
        return arr;
    }

    public void onSelect() {
    }

    @Override
    public int compareTo(@NotNull Object other) {
        if (other == null) throw new IllegalArgumentException("Parameter 1 must not be null");
        return compareNodes((TreeNode) other);
    }

}
