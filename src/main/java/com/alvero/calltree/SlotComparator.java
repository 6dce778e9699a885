/*
 * Orders tree values by one long column of TreeNode.values. Any value that is not a TreeNode is
 * treated as Long.MIN_VALUE, the lowest possible long.
 */
package com.alvero.calltree;

import com.alvero.util.Checks;
import com.alvero.util.MathUtil;

import java.util.Comparator;

final class SlotComparator implements Comparator<TreeValue> {
    private final int index;

    public SlotComparator(int index) {
        // Only negative indices are rejected here. An index past the end of a node's values array
        // throws ArrayIndexOutOfBoundsException when compare runs.
        if (index < 0) {
            Checks.fail();
        }
        this.index = index;
    }

    public int compareByIndex(TreeValue first, TreeValue second) {
        long firstValue = first instanceof TreeNode ? ((TreeNode) first).values[this.index] : Long.MIN_VALUE;
        long secondValue = second instanceof TreeNode ? ((TreeNode) second).values[this.index] : Long.MIN_VALUE;
        return MathUtil.compare(firstValue, secondValue);
    }

    @Override
    public int compare(TreeValue object, TreeValue object2) {
        return this.compareByIndex(object, object2);
    }
}
