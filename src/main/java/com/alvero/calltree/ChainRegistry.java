/*
 * Keeps one ReferenceChains analyzer per profiled thread and a stack of MarkTracker objects
 * waiting to be applied. Collection code pushes a tracker after marking frames. popPending later
 * takes the newest tracker, finds the analyzer for that tracker's thread and passes the analyzer's
 * marks to it. Popping therefore needs a pending tracker, and an analyzer with marks for that
 * tracker's thread.
 */
package com.alvero.calltree;

import com.alvero.snapshot2.ObjectKey;
import com.alvero.snapshot2.ProfiledThread;
import com.alvero.ui.ComponentMap;
import com.alvero.util.Checks;

import java.util.ArrayList;
import java.util.HashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ChainRegistry {
    @NotNull
    public static final ComponentMap<ChainRegistry> registry = new ComponentMap<ChainRegistry>();
    @NotNull
    private final HashMap<ProfiledThread, ReferenceChains> analyzers = new HashMap<ProfiledThread, ReferenceChains>();
    @NotNull
    private final ArrayList<MarkTracker> pending = new ArrayList<MarkTracker>();

    // --- methods ---

    public @Nullable ReferenceChains findAnalyzer(@Nullable ProfiledThread thread) {
        return analyzers.get(thread);
    }

    public @NotNull ReferenceChains getOrCreateAnalyzer(@Nullable ProfiledThread thread) {
        ReferenceChains analyzer = analyzers.computeIfAbsent(thread, key -> new ReferenceChains());
        if (analyzer == null) {
            throw new IllegalStateException("Method must not return null");
        }
        return analyzer;
    }

    public void pushPending(@NotNull MarkTracker tracker) {
        pending.add(tracker);
    }

    public boolean hasPending() {
        return !pending.isEmpty();
    }

    /**
     * Calls Checks.fail when the stack is empty, when no analyzer exists for the tracker's thread,
     * or when that analyzer has no marks yet.
     */
    public void popPending() {
        if (!hasPending()) {
            Checks.fail();
        }
        MarkTracker tracker = pending.remove(pending.size() - 1);
        ReferenceChains analyzer = analyzers.get(tracker.thread);
        if (analyzer == null) {
            Checks.fail();
        }
        ObjectKey marks = analyzer.marks;
        if (marks == null) {
            Checks.fail();
        }
        tracker.applyMarks(marks);
    }
}
