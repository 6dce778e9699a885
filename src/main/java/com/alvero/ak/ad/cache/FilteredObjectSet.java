/*
 * Keeps a table of ThreadRow items keyed by an int and fills it lazily through getOrCreateItem
 * from two sources: snapshot deltas read by refreshDatabase and scope rows scanned by
 * refreshMatches. Filter and sorter setters invalidate the rows' caches and then tell listeners
 * FILTER_UPDATE. onStateChanged compares two CacheKeys to choose which refresh to run and sends
 * DATABASE_UPDATE when the scope or time differs. Both refreshes use each row's highlighted flag
 * as a three-phase mark: it is set on every existing row, set on rows first touched during the
 * scan, and cleared once each row has been notified. The flag must therefore be false between
 * calls.
 */
package com.alvero.ak.ad.cache;

import com.alvero.ak.ad.model.Axis;
import com.alvero.ak.ad.model.HoverResult;
import com.alvero.ak.ad.model.RadioOption;
import com.alvero.ak.ad.model.RangeModel;
import com.alvero.ui.telemetry.model.ScaleMode;
import com.alvero.ak.ad.model.SelectionModel;
import com.alvero.ak.alarms.ColorPolicy;
import com.alvero.ak.alarms.ViewMode;
import com.alvero.ak.telemetry.DeltaReader;
import com.alvero.ak.telemetry.TimelineUtil;
import com.alvero.component.SessionComponent;
import com.alvero.snapshot2.AbstractObjectFilter;
import com.alvero.snapshot2.CallSite;
import com.alvero.snapshot2.EventTable;
import com.alvero.snapshot2.SnapshotDatabase;
import com.alvero.snapshot2.SnapshotIterator;
import com.alvero.snapshot2.ThreadSnapshot;
import com.alvero.collections.primitive.IndexMap;
import com.alvero.collections.primitive.IntKeyedMap;
import com.alvero.collections.primitive.ValueVisitor;
import com.alvero.collections.primitive.AbstractVisitor;
import com.alvero.util.Assertions;
import com.alvero.util.BoolFlag;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class FilteredObjectSet {
    @NotNull
    private final ArrayList<ChangeListener2> listeners = new ArrayList<>(2);
    @NotNull
    protected final SessionComponent session;
    @NotNull
    final SnapshotDatabase myDb;
    @Nullable
    private final AbstractObjectFilter scope;

    @NotNull
    final ColorPolicy visibility;

    @NotNull
    final Axis budget = new Axis();

    @NotNull
    final SelectionModel staticRefs = new SelectionModel();
    @NotNull
    final SelectionModel pendingRefs = new SelectionModel();
    @NotNull
    final RangeModel linkIndex = new RangeModel();

    //
    // User controls, table configuration & state
    //
    @NotNull
    final Columns filterState = new Columns();
    /**
     * -1 means nothing is selected.
     */
    private int selectedIndex = -1;

    //
    // Display
    //
    @NotNull
    private final IntKeyedMap<ThreadRow> items = new IntKeyedMap<>();
    @Nullable
    private NamedComparator sorter;
    private boolean filterEnabled = true;
    @Nullable
    private ThreadFilter columnFilter;
    @Nullable
    private PatternFilter patternFilter;
    /**
     * When false, refreshMatches only resets and re-notifies the existing rows, without scanning
     * the scope.
     */
    private boolean fullScan = true;

    //
    // Internals
    //
    @NotNull
    private final DeltaReader dbSync;

    //
    // Signalling
    //

    interface ChangeListener2 {
        /**
         * The default only rejects null, so implementors that care override it.
         */
        default void onUpdate(@NotNull final UpdateKind kind) {
            if (kind == null) {
                throw new IllegalArgumentException("Parameter 1 must not be null");
            }
        }

        default void onSelectionChanged(final int now, final int before) {
        }
    }

    /**
     * FILTER_UPDATE comes from setters and non-silent refreshes, and DATABASE_UPDATE only from
     * onStateChanged.
     */
    enum UpdateKind { FILTER_UPDATE, DATABASE_UPDATE }

    //
    // Table API
    //

    public FilteredObjectSet(@NotNull final SessionComponent session, @NotNull final SnapshotDatabase database) {
        if (session == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        if (database == null) {
            throw new IllegalArgumentException("Parameter 2 must not be null");
        }
        this.session = session;
        this.myDb = database;
        // The scope stays null, so every getIndices call here is made with a null filter.
        scope = null;
        visibility = new ColorPolicy(database, ViewMode.DEFAULT2);
        // Any visibility change re-runs the match pass non-silently, so listeners receive
        // FILTER_UPDATE.
        visibility.addListener(() -> refreshMatches(false));

        // Some initial settings
        final RadioOption option = database.getRadioOption();
        // STATIC mode takes the database converter and marks the size as -1. Every other mode uses
        // a fixed size of 100.
        if (option.getMode() == ScaleMode.STATIC) {
            budget.setConverter(option.getConverter());
            budget.setSize(-1);
        } else {
            budget.setSize(100);
        }

        dbSync = new DeltaReader(database);
    }

    final int getSelectedIndex() {
        return ( selectedIndex );
    }

    final void setSelectedIndex(final int index) {
        // Setting the same index twice notifies only once. For example, setting 3 then 3 from -1
        // gives one callback, (3, -1).
        int previous = selectedIndex;
        if (previous == index) {
            return;
        }
        selectedIndex = index;
        notifySelectionChanged(index, previous);
    }

    private void notifySelectionChanged(final int now, final int before) {
        for (ChangeListener2 listener : listeners) {
            listener.onSelectionChanged(now, before);
        }
    }

    final void addListener(@NotNull final ChangeListener2 listener) {
        if (listener == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        listeners.add(listener);
    }

    /**
     * Drops each row's cached filter and state data so the next evaluation recomputes it under the
     * new settings.
     */
    private void invalidateItems() {
        visitItems(new AbstractVisitor<>() {
            @Override
            protected void visit(@NotNull final ThreadRow item) {
                if (item == null) {
                    throw new IllegalArgumentException("Parameter 1 must not be null");
                }
                item.info.invalidateCaches();
                item.threadState.invalidate();
            }
        });
    }

    private void notifyListeners(@NotNull final UpdateKind kind) {
        if (kind == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        listeners.forEach(listener -> listener.onUpdate(kind));
    }

    final int getItemCount() {
        return ( items.size() );
    }

    void visitItems(@NotNull final ValueVisitor<ThreadRow> visitor) {
        if (visitor == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        items.forEachValue(visitor);
    }

    @NotNull
    final ArrayList<ThreadRow> getFilteredItems() {
        // Sized for every item, but only rows whose matchesFilters is true are added.
        final ArrayList<ThreadRow> result = new ArrayList<>(items.size());

        visitItems(new AbstractVisitor<>() {
            @Override
            protected void visit(@NotNull final ThreadRow item) {
                if (item == null) {
                    throw new IllegalArgumentException("Parameter 1 must not be null");
                }
                if (item.matchesFilters()) {
                    result.add(item);
                }
            }
        });

        // Without a sorter, the order is whatever IntKeyedMap iteration yields.
        if (sorter != null) {
            result.sort((item1, item2) -> sorter.compare(item1, item2));
        }

        return result;
    }

    @NotNull
    final ThreadRow getItem(final int index) {
        // The index is the map key used by getOrCreateItem, not a position in the list returned by
        // getFilteredItems.
        return items.get(index);
    }

    final boolean isFilterEnabled() {
        return filterEnabled;
    }

    final void setFilterEnabled(final boolean enable) {
        this.filterEnabled = enable;
        invalidateItems();
        notifyListeners(UpdateKind.FILTER_UPDATE);
    }

    final void setSorter(@Nullable final NamedComparator comparator) {
        // Sorting does not change which rows match, so no invalidation is needed before notifying.
        this.sorter = comparator;
        notifyListeners(UpdateKind.FILTER_UPDATE);
    }

    @Nullable
    final ThreadFilter getColumnFilter() {
        return columnFilter;
    }

    final void setColumnFilter(@Nullable final ThreadFilter filter) {
        columnFilter = filter;
        invalidateItems();
        notifyListeners(UpdateKind.FILTER_UPDATE);
    }

    @Nullable
    final PatternFilter getPatternFilter() {
        return patternFilter;
    }

    final void setPatternFilter(@Nullable final PatternFilter patternFilter) {
        this.patternFilter = patternFilter;
        invalidateItems();
        // The non-silent refresh sends FILTER_UPDATE itself, so no separate notification is made
        // here.
        refreshMatches(false);
    }

    final boolean isFullScan() {
        return fullScan;
    }

    final void setFullScan(final boolean fullScan) {
        this.fullScan = fullScan;
        refreshMatches(false);
    }

    final void updateTimeBudget() {
        // The lower bound is the earlier of the first timestamp and the start of the first scope
        // row, scaled down by 1,000,000 (7,000,000,000 becomes 7,000). With an empty scope, t2
        // stays Long.MAX_VALUE, so the minimum is t1. The upper bound is the current uptime.
        long t1 = TimelineUtil.getFirstTimestamp(myDb, -1);
        long t2 = Long.MAX_VALUE;
        final int[] scopeIndices = AbstractObjectFilter.getIndices(myDb, scope);
        if (scopeIndices.length != 0) {
            final IndexMap index = myDb.rowIndex;
            final int first = index.get(scopeIndices[0]);
            final EventTable table = myDb.getTableOrFail(first);
            t2 = table.getStartTime(first) / 1000000L;
        }

        long t = Math.min(t1, t2);
        long current = myDb.getUptimeMs();
        budget.setBounds(new HoverResult(t, current));
    }

    /**
     * A single instance is reused for the whole scan, and its index is rewritten before each
     * snapshot is visited.
     */
    private static final class ApplyStartVisitor extends AbstractVisitor<ThreadRow> {
        int index;

        @Override
        protected void visit(@NotNull final ThreadRow row) {
            if (row == null) {
                throw new IllegalArgumentException("Parameter 1 must not be null");
            }
            row.info.addDisabled(index);
        }
    }

    private static final class ApplyEndVisitor extends AbstractVisitor<ThreadRow> {
        int index;

        @Override
        protected void visit(@NotNull final ThreadRow row) {
            if (row == null) {
                throw new IllegalArgumentException("Parameter 1 must not be null");
            }
            row.info.applyEnd(index);
        }
    }

    /**
     * Three phases: mark every row and reset its stale checks, replay each new snapshot index into
     * the rows, then notify and unmark every row.
     */
    private void refreshDatabase(final boolean silent) {
        // Clear
        final ApplyStartVisitor startVisitor = new ApplyStartVisitor();
        final ApplyEndVisitor endVisitor = new ApplyEndVisitor();
        final BoolFlag boolFlag = new BoolFlag();
        // When the reader sets the flag, every row's samples are cleared before the new snapshots
        // are replayed.
        final SnapshotIterator iterator = dbSync.readDelta(boolFlag);
        visitItems(new AbstractVisitor<>() {
            @Override
            protected void visit(@NotNull final ThreadRow item) {
                if (item == null) {
                    throw new IllegalArgumentException("Parameter 1 must not be null");
                }
                // A row already highlighted on entry means an earlier pass did not finish its
                // unmark phase.
                if (item.highlighted) {
                    Assertions.fail();
                }
                if (boolFlag.isSet()) {
                    item.info.clearSamples();
                }
                item.info.invalidateStaleChecks();
                item.highlighted = true;
            }
        });

        // Scan
        while (iterator.hasNext()) {
            final int snapshotIndex = iterator.nextIndex();
            startVisitor.index = snapshotIndex;
            endVisitor.index = snapshotIndex;

            final ThreadSnapshot snapshot = myDb.telemetry.get(snapshotIndex);
            final CallSite[] sites = snapshot.entries;
            // A snapshot with capacity adds one sample per call site to the row keyed by that
            // site's lineNumber, with k as the site's position in the snapshot.
            if (snapshot.hasCapacity) {
                // Entries are walked from the last one to the first
                for (int k = sites.length - 1; k >= 0; k--) {
                    final ThreadRow item = getOrCreateItem(sites[k].lineNumber);
                    // Rows created during the scan missed the first phase, so they get the same
                    // stale-check reset and mark here. This keeps the final pass's invariant that
                    // every row is marked.
                    if (!item.highlighted) {
                        item.info.invalidateStaleChecks();
                        item.highlighted = true;
                    }
                    item.info.addSample(snapshotIndex, k);
                }
            } else {
                // Should be empty
                if (sites.length != 0) {
                    Assertions.fail();
                }

                // This gives step for ALL displayed items
                visitItems(startVisitor);
            }

            // Runs for every snapshot after either branch, so each row sees applyEnd once per
            // snapshot index, in iteration order.
            visitItems(endVisitor);
        }

        // Every row must be marked by now. Each row is notified exactly once and then unmarked for
        // the next pass.
        visitItems(new AbstractVisitor<>() {
            @Override
            protected void visit(@NotNull final ThreadRow item) {
                if (item == null) {
                    throw new IllegalArgumentException("Parameter 1 must not be null");
                }
                if (!item.highlighted) {
                    Assertions.fail();
                }
                item.info.notifyChanged();
                item.highlighted = false;
            }
        });
        // onStateChanged passes true here and sends a single DATABASE_UPDATE afterward instead.
        if (!silent) {
            notifyListeners(UpdateKind.FILTER_UPDATE);
        }
    }

    private void refreshMatches(final boolean silent) {
        // Clear
        visitItems(new AbstractVisitor<>() {
            @Override
            protected void visit(@NotNull final ThreadRow item) {
                if (item == null) {
                    throw new IllegalArgumentException("Parameter 1 must not be null");
                }
                if (item.highlighted) {
                    Assertions.fail();
                }
                item.threadState.reset();
                item.highlighted = true;
            }
        });
        // With fullScan off, rows only go through the reset and notify phases and end with a
        // freshly reset state.
        if (isFullScan()) {
            final boolean[] visibility = this.visibility.getVisibilityMask();
            final int[] indices = AbstractObjectFilter.getIndices(myDb, scope);
            final IndexMap index = myDb.rowIndex;
            for (final int fi : indices) {
                final int first = index.get(fi);
                final EventTable table = myDb.getTableOrFail(first);
                // Rows from tables hidden by the visibility mask are skipped. A row that already
                // exists keeps the reset state set in the first phase.
                if (!visibility[table.myIndex]) {
                    continue;
                }

                // Rows are keyed by the table's primary value for the mapped row, so several scope
                // indices with the same value accumulate into one row through update.
                final int key = table.getPrimaryValue(first);
                final ThreadRow item = getOrCreateItem(key);
                if (!item.highlighted) {
                    item.threadState.reset();
                    item.highlighted = true;
                }

                item.threadState.update(table, fi, first);
            }
        }

        visitItems(new AbstractVisitor<>() {
            @Override
            protected void visit(@NotNull final ThreadRow item) {
                if (item == null) {
                    throw new IllegalArgumentException("Parameter 1 must not be null");
                }
                if (!item.highlighted) {
                    Assertions.fail();
                }
                item.threadState.notifyListeners();
                item.highlighted = false;
            }
        });
        if (!silent) {
            notifyListeners(UpdateKind.FILTER_UPDATE);
        }
    }

    final void onStateChanged(@NotNull final CacheKey before, @NotNull final CacheKey later) {
        if (before == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        if (later == null) {
            throw new IllegalArgumentException("Parameter 2 must not be null");
        }
        // Two independent decisions are made: any data change recomputes the time budget, and each
        // kind of change selects which refreshes run.
        final boolean scopeChanged = SelectionHistory.differsInThread(before, later);
        final boolean timeChanged = SelectionHistory.differsInKind(before, later);
        final boolean dataChanged = scopeChanged || timeChanged;

        final boolean patternChanged = SelectionHistory.differsInFilter(before, later);

        if (dataChanged) {
            updateTimeBudget();
        }

        // Check if we're in static mode
        if (myDb.getRadioOption().getMode() == ScaleMode.STATIC && patternChanged) {
            budget.setSize(-1);
            budget.setConverter(later.info);
        } else if (budget.getSize() < 0) {
            Assertions.fail();
        }

        // Both refreshes run silently, match pass first. A change in scope or time then yields one
        // DATABASE_UPDATE, while a pattern-only change sends no update kind to listeners.
        if (scopeChanged || patternChanged) {
            refreshMatches(true);
        }

        if (timeChanged) {
            refreshDatabase(true);
        }

        if (scopeChanged || timeChanged) {
            notifyListeners(UpdateKind.DATABASE_UPDATE);
        }
    }

    /**
     * Creates the row on first lookup and stores it under the same key, so later calls for that
     * key return the same instance.
     */
    @NotNull
    private ThreadRow getOrCreateItem(final int lineNumber) {
        ThreadRow result = items.get(lineNumber);
        if (result == null) {
            result = new ThreadRow(session, this, lineNumber);
            items.put(lineNumber, result);
        }
        return ( result );
    }
}
