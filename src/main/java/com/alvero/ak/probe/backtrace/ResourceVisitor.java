/*
 * Walks every row of one named child table under a resource table and hands each row, with the
 * parent resource it resolves to, to visitResource. All the work happens inside the constructor,
 * so creating an instance, here an anonymous subclass, is the whole call. If either table is
 * missing, nothing is visited.
 */
package com.alvero.ak.probe.backtrace;

import com.alvero.snapshot2.EventTable;
import com.alvero.snapshot2.ForeignKeyField;
import com.alvero.snapshot2.IndexCursor;
import com.alvero.snapshot2.SnapshotDatabase;
import com.alvero.util.Logger2;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Visits every event of the named child table of a resource table,
 * together with the resource row the event belongs to.
 */
public abstract class ResourceVisitor {

    public ResourceVisitor(@NotNull SnapshotDatabase db,
                           @NotNull String resourceTypeName, @NotNull String closeTypeName)
    {
        EventTable resourceTable = db.findTable(resourceTypeName);
        if (resourceTable == null) {
            return;
        }
        EventTable closeTable = findChildResource(resourceTable, closeTypeName);
        if (closeTable == null) {
            return;
        }
        // The child row's parent key gives the resource row. Zero means it could not be resolved,
        // and such rows are logged and skipped.
        ForeignKeyField resourceField = closeTable.requireParent();
        IndexCursor cursor = db.getRowIterator(closeTable);
        while (cursor.hasNext()) {
            int closeEventId = cursor.next();
            int resourceId = resourceField.resolveRow(closeEventId);
            if (resourceId == 0) {
                Logger2.Log.warn("no resource for " + closeTable.getFullName() + " " + closeTable.getParentIndex(closeEventId));
                continue;
            }
            // This runs from the superclass constructor, so any field initializers of a subclass
            // have not yet run when visitResource is called.
            visitResource(resourceTable, closeTable, resourceId, closeEventId);
        }
    }

    protected abstract void visitResource(@NotNull EventTable resourceTable, @NotNull EventTable closeTable,
                                          int resourceEventId, int closeEventId);

    @Nullable
    protected EventTable findChildResource(@NotNull EventTable resourceTable, @NotNull String typeName) {
        SnapshotDatabase db = resourceTable.myDb;
        for (EventTable curr : db.getTables()) {
            if (resourceTable.equals(curr.getParentTable()) && curr.getName().equals(typeName)) {
                return curr;
            }
        }
        return null;
    }
}
