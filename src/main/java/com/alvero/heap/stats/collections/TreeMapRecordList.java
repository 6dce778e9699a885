/*
 * Enumerates the entries of a tree map instance in key order by walking its node tree in the heap
 * snapshot. The map's root and size fields are resolved in the constructor. The node class's
 * parent, left, right, key and value offsets are resolved lazily, once, from the node class the
 * snapshot contains, and every cursor uses them. The cursor starts at the leftmost node and then
 * steps to each in-order successor through parent links, so it keeps no stack.
 */
package com.alvero.heap.stats.collections;

import com.alvero.heap.stats.ClassInfo;
import com.alvero.heap.stats.HeapSnapshot;

import org.jetbrains.annotations.NotNull;

public class TreeMapRecordList extends KeyedRecordList {

    private final int rootOffset;

    /**
     * Node-class offsets, filled by resolveOffsets; they stay -1 if neither node class is found.
     */
    private int parentOffset = -1;

    private int leftOffset = -1;

    private int rightOffset = -1;

    private int keyOffset = -1;

    private int valueOffset = -1;

    private final int sizeOffset;

    private boolean initialized;

    public TreeMapRecordList(@NotNull final ClassInfo relatedMyClass) {
        rootOffset = relatedMyClass.indexOfInstanceField("root");
        sizeOffset = relatedMyClass.indexOfPrimitiveField("size");
    }

    @Override
    public int sizeOf(@NotNull final HeapSnapshot snapshot, final int instanceId) {
        return sizeOffset < 0 ? -1 : (int) snapshot.readPrimitiveAt(instanceId, sizeOffset);
    }

    private void resolveOffsets(@NotNull final HeapSnapshot snapshot) {
        if (initialized) {
            return;
        }
        // Set before the lookups, so a snapshot without either node class keeps the offsets at -1
        // and entries() returns no entries on every call.
        initialized = true;
        final int entry = snapshot.findClassId("java.util.TreeMap$Entry");
        final int node = snapshot.findClassId("java.util.TreeMap$Node");
        // The Entry class is used when both names are present.
        final int myclassId = entry != 0 ? entry : node;
        if (myclassId == 0) {
            return;
        }
        final ClassInfo my = snapshot.getClassInfo(myclassId);
        parentOffset = my.indexOfInstanceField("parent");
        leftOffset = my.indexOfInstanceField("left");
        rightOffset = my.indexOfInstanceField("right");
        keyOffset = my.indexOfInstanceField("key");
        valueOffset = my.indexOfInstanceField("value");
    }

    /**
     * Follows left links down to the smallest node, returning treeRoot itself if it has no left
     * child.
     */
    private int leftmost(@NotNull final HeapSnapshot snapshot, final int treeRoot) {
        int leftId = treeRoot;
        while (true) {
            final int nextleftId = snapshot.referenceAt(leftId, leftOffset + 1);
            if (nextleftId == 0) {
                return leftId;
            }
            leftId = nextleftId;
        }
    }

    @NotNull
    @Override
    public final KeyValueIterator entries(@NotNull final HeapSnapshot snapshot, final int instanceId) {

        resolveOffsets(snapshot);

        // The root and every node offset are required; any missing one yields no entries.
        if (rootOffset < 0 || parentOffset < 0 || leftOffset < 0 || rightOffset < 0 || keyOffset < 0 || valueOffset < 0) {
            return emptyEntries;
        }

        final int rootNode = snapshot.referenceAt(instanceId, rootOffset + 1);

        if (rootNode == 0) {
            return emptyEntries;
        }

        // in-order walk over the red-black tree
        return new KeyValueCursor() {

            int current = -1;

            @Override
            public boolean advance() {

                if (current == -1) {
                    current = leftmost(snapshot, rootNode);
                } else {
                    // With a right subtree, the successor is that subtree's leftmost node.
                    final int maybeRight = snapshot.referenceAt(current, rightOffset + 1);
                    if (maybeRight != 0) {
                        int right = maybeRight;
                        while (true) {
                            final int nextRight = snapshot.referenceAt(right, leftOffset + 1);
                            if (nextRight != 0) {
                                right = nextRight;
                            } else {
                                current = right;
                                break;
                            }
                        }
                    } else {
                        // Without a right child, climb until arriving from a left child; that
                        // parent is the successor. Example: in tree 2 with children 1 and 3, from
                        // 1 the climb reaches 2 from the left and returns 2; from 3 it reaches 2
                        // from the right, then a null parent, so current becomes 0 and the walk
                        // ends.
                        int y;
                        int x = current;
                        do {
                            y = x;
                            x = snapshot.referenceAt(x, parentOffset + 1);
                            if (x == 0) {
                                break;
                            }
                        } while (y == snapshot.referenceAt(x, rightOffset + 1));
                        current = x;
                    }
                }

                // A 0 left by the climb marks the end of the walk.
                return current > 0;
            }

            @Override
            public int currentId() {
                return current;
            }

            @Override
            public int getKey() {
                return snapshot.referenceAt(current, keyOffset + 1);
            }

            @Override
            public int getValue() {
                return snapshot.referenceAt(current, valueOffset + 1);
            }
        };
    }

    @NotNull
    @Override
    public IntMarkSet records(@NotNull final HeapSnapshot snapshot, final int instanceId) {
        return entries(snapshot, instanceId);
    }
}
