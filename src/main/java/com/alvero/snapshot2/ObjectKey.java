/*
 * Bit marker used as an object key. Its index is the number of set bits, resolution is delegated
 * to the database's acquireCursor, and a null-tolerant isSet treats a missing key as having no
 * bits set.
 */
package com.alvero.snapshot2;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ObjectKey extends BitMarker {
    public ObjectKey(@NotNull String name, int index) {
        super(name, index);
    }
    public final int getIndex(){
        return super.countSet();
    }

    public final ObjectKey resolve(@NotNull SnapshotDatabase db) {
        return db.acquireCursor(this);
    }

    public static boolean isSet(@Nullable ObjectKey key, int index){
        if( key == null) return false;
        return key.isSet(index);
    }
}
