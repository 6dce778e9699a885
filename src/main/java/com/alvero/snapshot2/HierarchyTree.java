/*
 * Arranges the database's event tables into a forest by each table's parent table, built once in
 * the constructor, and walks it bottom-up. accept visits every child subtree before its parent, so
 * a visitor sees each table only after all of its descendants. A static helper follows foreign
 * keys upward from a single row and collects the row key of each ancestor row.
 */
package com.alvero.snapshot2;

import com.alvero.collections.primitive.IntSet;
import com.alvero.util.CollectionUtils;
import com.alvero.util.ObjectUtil;

import java.util.ArrayList;
import java.util.HashMap;

import org.jetbrains.annotations.NotNull;

public final class HierarchyTree  {

    private final ArrayList<EventTable> roots;
    /**
     * Maps a parent table to its direct children, in the order db.getTables() lists them; leaf
     * tables have no entry.
     */
    private final HashMap<EventTable, ArrayList<EventTable>> children;

    public interface Visitor{
        /**
         * Called for a table after all of its child tables have been visited.
         * @param eventTable visited table
         * @param relatedTables child tables of the visited table
         */
        void visit(EventTable eventTable, ArrayList<EventTable> relatedTables);
    }

    public HierarchyTree(@NotNull  SnapshotDatabase db){
        this.roots = new ArrayList<>();
        this.children = new HashMap<>();
        for (EventTable et : db.getTables()) {
            EventTable parent = et.getParentTable();
            if (parent != null) {
                CollectionUtils.getOrCreateListForKey(children, parent).add(et);
            } else {
                roots.add(et);
            }
        }
    }

    public ArrayList<EventTable> getRoots() {
        return roots;
    }

    @NotNull
    public ArrayList<EventTable> getChildren(EventTable parent) {
        // Tables without children get the one shared EMPTY_LIST instance rather than a new list.
        return ObjectUtil.orDefault(children.get(parent), EMPTY_LIST);

    }

    public void accept(Visitor visitor) {
        for (EventTable root : roots) {
            visitNode(root, visitor);
        }
    }

    /**
     * Post-order recursion, so its depth is bounded by the height of the table hierarchy.
     */
    private void visitNode(EventTable current, Visitor visitor) {
        ArrayList<EventTable> children = getChildren(current);
        for (EventTable child : children) {
            visitNode(child, visitor);
        }
        visitor.visit(current, children);
    }

    // follows the foreign keys from the given row up to a root table, adding each reached row's key to result
    public static void walkForeignKeys(@NotNull SnapshotDatabase db, @NotNull EventTable et, int rowIdx,
                                       @NotNull IntSet result) {
        while (true) {
            // The loop ends at the first table with no parent foreign key, and only ancestor rows
            // are added, not the starting row. For a chain C to B to A that starts in C, the keys
            // of the B row and the A row are added.
            ForeignKeyField parent = et.getParent();
            if (parent == null) {
                break;
            }
            EventTable parentTable = db.getTable(parent.getTargetIndex());
            rowIdx = parent.resolveRow(rowIdx);
            result.add(db.getRowKey(rowIdx));
            et = parentTable;
        }
    }

    private static final ArrayList<EventTable> EMPTY_LIST = new ArrayList<>();
}
