/*
 * Describes a non-total pool covering kinds 2 through 3 under the name "All Pools". Its total size
 * is read from the snapshot database's property 1 on every call, so nothing is cached. Equality
 * and hash depend only on the database, so any two instances over equal databases are
 * interchangeable.
 */
package com.alvero.snapshot2;

import org.jetbrains.annotations.NotNull;

public final class AllPoolsAltDescriptor implements PoolDescriptor  {
    @NotNull private final SnapshotDatabase myDb;

    public AllPoolsAltDescriptor(@NotNull SnapshotDatabase d) {
        if(d == null) throw new IllegalArgumentException("Parameter 1 must not be null");

        myDb = d;
    }

    @Override
    public boolean isTotal() { return false; }

    @Override
    @NotNull public String getName() { return "All Pools"; }

    @Override
    public int getKindLow() { return 2; }

    @Override
    public int getKindHigh() { return 3; }

    @Override
    public long getTotalSize() { return myDb.getPropertyValue(1); }

    @Override
    public String toString() { return getName(); }

    @Override
    public boolean equals(Object o) {
        if(this == o) return true;
        if(!(o instanceof AllPoolsAltDescriptor)) return false;

        AllPoolsAltDescriptor that = (AllPoolsAltDescriptor) o;

        if(!myDb.equals(that.myDb)) return false;

        return true;
    }

    @Override
    public int hashCode() { return myDb.hashCode(); }
}
