/*
 * Keeps a static map from components to their registered updatables and drives the EDT half of a
 * database update. collectUpdatables gathers the lists of every component that
 * SwingUtils.forEachComponent visits, and combineFlags ORs their table flags. prepareProfiling
 * loads tables, clears caches and recomputes the call-time observer when needed, then refreshes
 * each updatable with the request reasons.
 */
package com.alvero.dbrefresh;

import com.alvero.controller.FlagNames;
import com.alvero.i.callstats.CallTimes;
import com.alvero.snapshot2.SnapshotDatabase;
import com.alvero.ui.ComponentMap;
import com.alvero.ui.SwingUtils;
import com.alvero.util.Checks;

import java.awt.EventQueue;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class UpdateListeners {
    @NotNull
    private static final ComponentMap<ArrayList<Updatable>> listenersByComponent = new ComponentMap<>();

    @NotNull
    public static ArrayList<Updatable> collectUpdatables(@NotNull final JComponent component) {
        final ArrayList<Updatable> result = new ArrayList<>();
        SwingUtils.forEachComponent(component, child -> {
            // Children that are not JComponents, and components without a list, contribute
            // nothing.
            final ArrayList<Updatable> listeners = child instanceof JComponent ? getUpdatables((JComponent) child) : null;
            if (listeners != null) {
                final int count = listeners.size();
                for (int i = 0; i < count; i++) {
                    result.add(listeners.get(i));
                }
            }
        });
        return result;
    }

    public static void updateAll(@NotNull final JComponent component) {
        // Including UNCONDITIONAL makes hidden components update as well.
        final Set<UpdateReason> reasons = Set.of(UpdateReason.INITIATED_BY_TIMER, UpdateReason.UNCONDITIONAL);
        for (final Updatable updatable : collectUpdatables(component)) {
            updatable.refresh(reasons);
        }
    }

    public static int combineFlags(@NotNull final List<? extends Updatable> updatables,
            @NotNull final Set<? extends UpdateReason> requestReasons) {
        // An empty list yields 0.
        int result = 0;
        for (final Updatable updatable : updatables) {
            result = result | updatable.getFlags(requestReasons);
        }
        return result;
    }

    public static void prepareProfiling(@NotNull final SnapshotDatabase db, @NotNull final int[] tableCounts,
            @NotNull final Set<? extends UpdateReason> requestReasons,
            @NotNull final Collection<? extends Updatable> updatables) {
        // Must run on the event dispatch thread.
        if (!EventQueue.isDispatchThread()) Checks.fail();

        db.loadTables(tableCounts);

        db.getSource().clearCaches(db);

        final CallTimes observer = db.getObserver();
        final long flags = db.getController().getCachedStatus();
        final boolean isCallCounting = FlagNames.isCallCounting(flags);
        // The observer is recomputed only if the database has one and the controller's cached
        // status shows CPU profiling without call counting.
        if (observer != null && FlagNames.isCpuProfiling(flags) && !isCallCounting) {
            observer.recompute(null, null);
        }

        // Updatables are refreshed after loading and cache clearing, so they work from the newly
        // loaded tables.
        for (final Updatable updatable : updatables) {
            updatable.refresh(requestReasons);
        }
    }

    @Nullable
    public static ArrayList<Updatable> getUpdatables(@NotNull final JComponent component) {
        return listenersByComponent.get(component);
    }

    public static void setUpdatables(@NotNull final JComponent component, @Nullable final ArrayList<Updatable> listeners) {
        listenersByComponent.put(component, listeners);
    }

    public static void addUpdatable(@NotNull final JComponent component, @NotNull final Updatable updatable) {
        ArrayList<Updatable> listeners = getUpdatables(component);
        // The list is created on first registration, and the same updatable added twice is held
        // twice.
        if (listeners == null) {
            listeners = new ArrayList<>();
            setUpdatables(component, listeners);
        }
        listeners.add(updatable);
    }
}
