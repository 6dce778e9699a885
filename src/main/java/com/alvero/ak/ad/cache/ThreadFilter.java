/*
 * A row filter over the database's threads that keeps a row only if it passes, in order, the
 * status filter, the system-thread check and the optional name pattern.
 */
package com.alvero.ak.ad.cache;

import com.alvero.snapshot2.SnapshotDatabase;
import com.alvero.snapshot2.ProfiledThread;
import com.alvero.ui.RowFilter;

import java.util.regex.Matcher;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ThreadFilter extends RowFilter {
    @NotNull private final SnapshotDatabase myDb;
    @Nullable private final Matcher nameMatcher;
    private final boolean includeSystem;
    private final ThreadListFilter statusFilter;

    public ThreadFilter(@NotNull SnapshotDatabase myDb, @Nullable Matcher nameMatcher, boolean showSystemThreads, @NotNull ThreadListFilter liveThreadsOnly) {
        this.myDb = myDb;
        this.nameMatcher = nameMatcher;
        this.includeSystem = showSystemThreads;
        this.statusFilter = liveThreadsOnly;
    }

    @Override
    public boolean isMatched(int row) {
        ProfiledThread state = myDb.getThread(row);
        boolean live = state.isIdle();
        // LIVE keeps threads whose isIdle() is true, and FINISHED keeps those where it is false;
        // any other status value keeps both.
        if (statusFilter == ThreadListFilter.LIVE && !live || statusFilter == ThreadListFilter.FINISHED && live)
            return false;
        String name = state.getName();
        if (!includeSystem && ProfiledThread.isInternalThread(name))
            return false;
        // A null matcher accepts any name; find() accepts a match anywhere in the name, and reset
        // reuses the one stateful Matcher for each row.
        return nameMatcher == null || nameMatcher.reset(name).find();
    }

    @Nullable
    public Matcher getNameMatcher() {
        return nameMatcher;
    }
}
