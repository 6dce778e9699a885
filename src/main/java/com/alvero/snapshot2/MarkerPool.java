/*
 * Hands out markers of one type, recycling released ones through a list of soft references so the
 * garbage collector can still reclaim idle markers. Recycling happens only when the database has a
 * snapshot file. Otherwise the list is null, each acquire creates a new marker, and release only
 * checks the identifier. Every marker handled must carry the pool's identifier. Access to the list
 * is synchronized on the pool, while clearing or copying the chosen marker happens outside the
 * lock.
 */
package com.alvero.snapshot2;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class MarkerPool<T extends BitMarker> {

    @Nullable
    private final ArrayList<SoftReference<T>> freeMarkers;

    protected final @NotNull String identifier;

    public MarkerPool(@NotNull SnapshotDatabase d) {
        if(d == null) throw new IllegalArgumentException("Parameter 1 must not be null");

        freeMarkers = d.getSnapshotFile() == null? null : new ArrayList<SoftReference<T>>();

        // Built from the pool's hash code and the database text, so createMarker must give markers
        // exactly this identifier or acquire rejects them.
        identifier = hashCode() + "; " + d.toString();
    }

    @NotNull
    protected abstract T createMarker();

    protected abstract boolean acceptsCapacity(int capacity);

    /**
     * Acquired markers are cleared.
     */
    @NotNull
    public final T acquire() {
        T m = null;

        if (freeMarkers != null) {
            synchronized (this) {
                int N = freeMarkers.size();
                // Scans from the newest entry and removes every entry it passes, so cleared
                // references and markers whose capacity acceptsCapacity rejects are dropped for
                // good rather than kept.
                for (int i = N - 1; i >= 0; --i) {
                    T t = freeMarkers.remove(i).get();
                    if (t != null && acceptsCapacity(t.getCapacity())) {
                        m = t;
                        break;
                    }
                }
            }
            if (m != null) {
                // Reused markers may hold old bits, so they are cleared; fresh ones come from
                // createMarker.
                m.clear();
                return m;
            }
        }

        m = createMarker();
        checkIdentifier(m);
        return m;
    }

    @NotNull
    public final T acquireComplementOf(@NotNull T other) {
        if(other == null) throw new IllegalArgumentException("Parameter 1 must not be null");

        checkIdentifier(other);

        T m = null;

        if (freeMarkers != null) {
            synchronized (this) {
                int N = freeMarkers.size();
                for (int i = N - 1; i >= 0; --i) {
                    T t = freeMarkers.remove(i).get();
                    if (t != null && acceptsCapacity(t.getCapacity())) {
                        m = t;
                        break;
                    }
                }
            }
            if (m != null) {
                m.setToComplementOf(other);
                return m;
            }
        }

        m = createMarker();
        // The new marker's identifier is not checked directly, but setToComplementOf throws if its
        // identifier or capacity differs from other's.
        m.setToComplementOf(other);
        return m;
    }

    @NotNull
    public final T acquireCopyOf(@NotNull T other) {
        if(other == null) throw new IllegalArgumentException("Parameter 1 must not be null");

        checkIdentifier(other);

        T m = null;

        if (freeMarkers != null) {
            synchronized (this) {
                int N = freeMarkers.size();
                for (int i = N - 1; i >= 0; --i) {
                    T t = freeMarkers.remove(i).get();
                    if (t != null && acceptsCapacity(t.getCapacity())) {
                        m = t;
                        break;
                    }
                }
            }
            if (m != null) {
                m.copyFrom(other);
                return m;
            }
        }

        m = createMarker();
        m.copyFrom(other);

        return m;
    }

    public final void release(@NotNull T m) {
        if(m == null) throw new IllegalArgumentException("Parameter 1 must not be null");

        checkIdentifier(m);
        if(freeMarkers == null) {
            return;
        }

        synchronized (this) {
            // Catches a second release only while the first is still in the list and has not been
            // reclaimed.
            for(SoftReference<T> t : freeMarkers) {
                if(m == t.get()) {
                    throw new IllegalArgumentException("attempt to release marker twice");
                }
            }
            freeMarkers.add(new SoftReference<T>(m));
        }
    }

    private void checkIdentifier(@NotNull T m) {
        if(m == null) throw new IllegalArgumentException("Parameter 1 must not be null");

        String mi = m.getIdentifier();
        if(!Objects.equals(mi, identifier)) {
            throw new IllegalArgumentException(
                "identifier mismatch: pool identifier: " + identifier + ", marker identifier: " + mi);
        }
    }
}
