/*
 * Describes the total pool covering kinds 0 through 1 under the name "All Pools", the same name as
 * the alternative descriptor, so toString alone cannot tell them apart. Its total size is property
 * 6 of the snapshot database, read on each call. Equality checks this exact class and the
 * database, so it never equals an AllPoolsAltDescriptor.
 */
package com.alvero.snapshot2;

import org.jetbrains.annotations.NotNull;

public final class AllPoolsDescriptor implements PoolDescriptor {
    @NotNull private final SnapshotDatabase myDb;

    public AllPoolsDescriptor(@NotNull SnapshotDatabase d) {
        if(d == null) throw new IllegalArgumentException("Parameter 1 must not be null");

        myDb = d;
    }

    @Override
    public boolean isTotal() { return true; }

    @Override
    @NotNull public String getName() { return "All Pools"; }

    @Override
    public int getKindLow() { return 0; }

    @Override
    public int getKindHigh() { return 1; }

    @Override
    public long getTotalSize() { return myDb.getPropertyValue(6); }

    @Override
    public String toString() { return getName(); }

    @Override
    public boolean equals(Object o) {
        if(this == o) return true;
        if(!(o instanceof AllPoolsDescriptor)) return false;

        AllPoolsDescriptor that = (AllPoolsDescriptor) o;

        if(!myDb.equals(that.myDb)) return false;

        return true;
    }

    @Override
    public int hashCode() { return myDb.hashCode(); }
}
