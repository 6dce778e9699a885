/*
 * Turns a stream of timed events into per-depth pixel ranges on an Axis, then decides which
 * entries get text labels. After reset, update is fed events in start-time order, as its end-time
 * stack and pixel-overlap assertions require. It derives each event's nesting depth and trims or
 * merges neighbours that share a pixel. layout then handles one depth at a time: it labels the
 * longest unlabeled entry in a pixel window and recurses into the entries on either side. The
 * maximum depth and the visibility flag are cached and recomputed lazily.
 */
package com.alvero.ak.ad.cache;

import com.alvero.collections.primitive.IntList;
import com.alvero.collections.primitive.LongList;
import com.alvero.snapshot2.EventTable;
import com.alvero.snapshot2.SnapshotDatabase;
import com.alvero.ui.laf.theme.Theme;
import com.alvero.ak.ad.model.Axis;
import com.alvero.util.Assertions;
import com.alvero.util.CachedBoolean;
import com.alvero.util.CachedInt;

import java.awt.Font;
import java.awt.FontMetrics;
import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;

final class TimelineIndex {
    @NotNull
    final Axis timeScale;

    @NotNull
    final SnapshotDatabase myDb;

    @NotNull
    static final String NOT_AVAILABLE = "Not available";

    final int slot;

    @NotNull
    final FilteredObjectSet owner;

    @NotNull
    private final ArrayList<Listener> listeners;

    /**
     * Counts every update call, including events the pattern filter drops; only reset zeroes it.
     */
    private int updateCount;

    @NotNull
    private final ArrayList<Slot> entries;

    @NotNull
    private final DepthCounter depthCounter;

    /**
     * Stack of end times in nanoseconds for events still open at the current start time. Its size
     * is the depth of the next event.
     */
    @NotNull
    private final LongList endTimes;

    /**
     * For each depth, holds the index in entries of the latest entry at that depth, so the next
     * one can be compared with it pixel by pixel.
     */
    @NotNull
    private final IntList rangeIndex;

    @NotNull
    private final VisibilityCheck visibilityCheck;

    /**
     * Drops only the cached visibility flag; the cached depth is dropped by reset.
     */
    final void invalidate() {
        visibilityCheck.invalidate();
    }

    void addListener(@NotNull Listener listener) {
        listeners.add(listener);
    }

    TimelineIndex(@NotNull FilteredObjectSet owner, int slot) {
        this.listeners = new ArrayList<>(2);
        this.entries = new ArrayList<>();
        this.depthCounter = new DepthCounter();
        this.endTimes = new LongList();
        this.rangeIndex = new IntList();
        this.visibilityCheck = new VisibilityCheck();
        this.owner = owner;
        this.slot = slot;
        this.myDb = owner.myDb;
        this.timeScale = owner.budget;
    }

    /**
     * True when no pattern filter is set or when at least one entry matches it.
     */
    final boolean isValid() {
        return visibilityCheck.get();
    }

    /**
     * Requires a pattern filter; VisibilityCheck calls this only after checking that one exists.
     */
    private boolean isEntryVisible(int index) {
        PatternFilter filter = owner.getPatternFilter();
        if (filter == null) {
            Assertions.fail();
        }

        Slot entry = entries.get(index);
        int row = myDb.rowIndex.get(entry.key);
        return hasValueAt(filter, entry.store, row);
    }

    private boolean isVisible(@NotNull PatternFilter filter, @NotNull EventTable store, int key) {
        return hasValueAt(filter, store, myDb.rowIndex.get(key));
    }

    /**
     * A frame value of 0 is treated as having no frame and never matches, whatever the filter.
     */
    final boolean hasValueAt(@NotNull PatternFilter filter, @NotNull EventTable store, int row) {
        int value = store.getFrameValue(row);
        if (value == 0) {
            return false;
        } else {
            return filter.isMatched(value);
        }
    }

    final int getMaxDepth() {
        return depthCounter.value();
    }

    final int size() {
        return entries.size();
    }

    final int getUpdateCount() {
        return updateCount;
    }

    @NotNull
    final Slot getEntry(int index) {
        if (index < 0) {
            Assertions.fail();
        }

        return entries.get(index);
    }

    /**
     * Listeners are kept, and the visibility cache is not cleared here.
     */
    final void reset() {
        updateCount = 0;
        depthCounter.invalidate();
        entries.clear();
        endTimes.clear();
        rangeIndex.clear();
    }

    /**
     * update never calls this, so callers fire it themselves after a batch of updates.
     */
    final void notifyListeners() {
        listeners.forEach(Listener::onUpdate);
    }

    /**
     * key is used for the filter lookup, and row indexes the store's times. Filtered-out events
     * never reach endTimes, so they do not change the depth of later events.
     */
    final void update(@NotNull EventTable store, int key, int row) {
        ++updateCount;
        PatternFilter filter = owner.getPatternFilter();
        if (filter != null && !isVisible(filter, store, key)) {
            return;
        }
        long startTime = store.getStartTime(row);
        // Integer division truncates, so 2,999,999 ns becomes 2 ms.
        long startMillis = startTime / 1000000L;

        // Pop enclosing events that ended before this one starts; what remains is the nesting depth
        int depth;
        // Example: with endTimes [100, 50] and startTime 60, 50 is popped because 50 <= 60, then
        // 100 stops the loop, giving depth 1. An event ending exactly at the new start counts as
        // closed.
        for(depth = endTimes.size() - 1; depth >= 0; --depth) {
            long time = endTimes.get(depth);
            if (time > startTime) {
                break;
            }

            endTimes.removeAt(depth);
        }

        depth = endTimes.size();
        long endTime = store.getEndTime(row);
        // Long.MAX_VALUE marks an event still running. Its end is clamped to the database uptime,
        // and that clamped value is what goes on the stack.
        if (endTime == Long.MAX_VALUE) {
            endTime = myDb.getUptimeNs();
        }

        int startX = timeScale.toX(startMillis);
        int endX = timeScale.toX(endTime / 1000000L);
        if (depth < rangeIndex.size()) {
            int lastIndex = rangeIndex.get(depth);
            Slot last = entries.get(lastIndex);
            if (last.depth != depth) {
                Assertions.fail();
            }

            int lastStartX = last.startX;
            int lastEndX = last.endX;
            int minX;
            Slot entry;
            // A gap separates the previous entry from this one, so the new entry keeps its full
            // range.
            if (lastEndX < startX) {
                minX = startX;
                entry = new Slot(store, key, depth, minX, endX);
                entries.add(entry);
                rangeIndex.set(depth, entries.size() - 1);
            } else {
                // Otherwise both entries must share exactly the pixel startX.
                if (lastEndX != startX) {
                    Assertions.fail();
                }

                // The new entry gives up its first pixel: previous 10..20 and new 20..30 become
                // 10..20 and 21..30.
                if (startX < endX) {
                    minX = startX + 1;
                    if (minX > endX) {
                        Assertions.fail();
                    }

                    entry = new Slot(store, key, depth, minX, endX);
                    entries.add(entry);
                    rangeIndex.set(depth, entries.size() - 1);
                } else if (lastStartX < lastEndX) {
                    --last.endX;
                    minX = startX;
                    entry = new Slot(store, key, depth, minX, endX);
                    entries.add(entry);
                    rangeIndex.set(depth, entries.size() - 1);
                } else {
                    // Both occupy the same single pixel: keep the longer event
                    long lastDuration = last.getDurationNanos();
                    // The replacement reuses lastIndex, so rangeIndex stays correct. When
                    // durations are equal, the earlier event stays.
                    if (lastDuration < endTime - startTime) {
                        entry = new Slot(store, key, depth, startX, endX);
                        entries.set(lastIndex, entry);
                    }
                }
            }
        } else {
            // First entry at this depth. The assertion requires rangeIndex to be exactly depth
            // long, so that the new index lands at position depth.
            Slot entry = new Slot(store, key, depth, startX, endX);
            entries.add(entry);
            if (rangeIndex.size() != depth) {
                Assertions.fail();
            }

            rangeIndex.add(entries.size() - 1);
        }

        // Pushed last, so later events that start before this end time nest one level deeper.
        endTimes.add(endTime);
    }

    /**
     * Returns the index of the longest entry in from..to, inclusive, that is not yet loaded. Ties
     * keep the first one because an equal duration is skipped. Returns -1 when every entry is
     * loaded.
     */
    private int findMaxAbove(@NotNull ArrayList<Slot> entries, int from, int to) {
        if (from > to) {
            Assertions.fail();
        }

        int index = -1;

        long maxDuration;
        for(maxDuration = -1L; from <= to; ++from) {
            Slot entry = entries.get(from);
            if (!entry.loaded) {
                long duration = entry.getDurationNanos();
                if (maxDuration >= duration) {
                    continue;
                }

                index = from;
                maxDuration = duration;
            }
        }

        return index;
    }

    /**
     * Relies on entries being ordered by startX. Returns the first unloaded entry starting inside
     * [x1, x2] and stops scanning past x2.
     */
    private int findFirstInRange(@NotNull ArrayList<Slot> entries, int x1, int x2) {
        int size = entries.size();

        for(int i = 0; i < size; ++i) {
            Slot entry = entries.get(i);
            int ex = entry.startX;
            if (ex > x2) {
                break;
            }

            if (!entry.loaded && ex >= x1) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Returns the last unloaded entry from index from onward whose start is at most boundX, or -1
     * if there is none.
     */
    private int findLastInRange(@NotNull ArrayList<Slot> entries, int from, int boundX) {
        int size = entries.size();
        int last = -1;

        for(int k = from; k < size; ++k) {
            Slot entry = entries.get(k);
            if (entry.startX > boundX) {
                break;
            }

            if (!entry.loaded) {
                last = k;
            }
        }

        return last;
    }

    /**
     * Lays out the chosen slot's label within maxTextWidth pixels. The slot's extent then becomes
     * the right edge for marking the entries that follow it as loaded.
     */
    private void layoutSlot(@NotNull ArrayList<Slot> entries, int index, @NotNull FontMetrics metrics, @NotNull Slot.Labels labels, int maxTextWidth) {
        Slot slot = entries.get(index);
        slot.layout(labels, maxTextWidth, metrics);
        int right = slot.getExtent();
        int size = entries.size();

        // Entries covered by this slot's label are marked as handled
        for(int i = index + 1; i < size; ++i) {
            Slot entry = entries.get(i);
            if (entry.startX > right) {
                break;
            }

            entry.loaded = true;
        }

    }

    /**
     * Labels must stay left of minBoundX. If the space from the first entry to that bound is below
     * the theme's minimum label width, the whole range is marked loaded and gets no labels.
     * Otherwise the longest unlabeled entry is labeled, and both sides are recursed into: from
     * 0..4 with index 2, the ranges 0..1 and 3..4 follow.
     */
    private void layoutRange(@NotNull TimelinePanel2 widget, @NotNull ArrayList<Slot> entries, int from, int to, int minBoundX) {
        if (from < 0) {
            Assertions.fail();
        }

        if (to < 0) {
            Assertions.fail();
        }

        if (from > to) {
            Assertions.fail();
        }

        Slot first = entries.get(from);
        int width = minBoundX - first.startX;
        if (width < Theme.getMetrics().minLabelWidth) {
            for(int i = from; i <= to; ++i) {
                Slot entry = entries.get(i);
                entry.loaded = true;
            }

        } else {
            int index = findMaxAbove(entries, from, to);
            if (index == -1) {
                return;
            }

            Slot slot = entries.get(index);
            Font font = Theme.fonts.labelFont;
            FontMetrics metrics = widget.getFontMetrics(font);
            layoutSlot(entries, index, metrics, new Slot.Labels(), minBoundX - slot.startX);
            if (from < index) {
                int maxBoundX;
                // A slot with a description caps the left side at its own start. Without one, the
                // left side keeps the outer bound.
                if (slot.getDescription() == null) {
                    maxBoundX = minBoundX;
                } else {
                    maxBoundX = slot.startX;
                }

                layoutRange(widget, entries, from, index - 1, maxBoundX);
            }

            // The right side keeps the outer bound, because the labeled slot lies to its left.
            if (index < to) {
                layoutRange(widget, entries, index + 1, to, minBoundX);
            }

        }
    }

    /**
     * x1..x2 is the pixel window. For each depth, it labels the unloaded entries starting in the
     * window, bounded by the start of the next entry after them that has a description. If no such
     * entry exists, the bound is Integer.MAX_VALUE.
     */
    final void layout(@NotNull TimelinePanel2 widget, int x1, int x2) {
        if (x1 > x2) {
            Assertions.fail();
        }

        ArrayList<Slot> row = new ArrayList<>();
        int maxDepth = getMaxDepth();

        for(int depth = 0; depth < maxDepth; ++depth) {
            row.clear();
            collectByDepth(depth, row);
            int from = findFirstInRange(row, x1, x2);
            if (from != -1) {
                int to = findLastInRange(row, from, x2);
                if (to != -1) {
                    int k = row.size();
                    int selected = -1;

                    for(int i = to + 1; i < k; ++i) {
                        Slot entry = row.get(i);
                        if (entry.getDescription() != null) {
                            selected = i;
                            break;
                        }
                    }

                    int minBoundX;
                    if (selected == -1) {
                        minBoundX = Integer.MAX_VALUE;
                    } else {
                        minBoundX = row.get(selected).startX;
                    }

                    layoutRange(widget, row, from, to, minBoundX);
                }
            }
        }
    }

    /**
     * destination must arrive empty. Entries are added in insertion order, which within one depth
     * is also startX order.
     */
    private void collectByDepth(int depth, @NotNull ArrayList<Slot> destination) {
        if (destination.size() != 0) {
            Assertions.fail();
        }

        int i = 0;

        for(int size = entries.size(); i < size; ++i) {
            Slot entry = entries.get(i);
            if (entry.depth == depth) {
                destination.add(entry);
            }
        }

    }

    /**
     * Cached until invalidate is called. The result is true with no filter, and otherwise true as
     * soon as any entry matches.
     */
    private class VisibilityCheck extends CachedBoolean {
        @Override
        protected boolean compute() {
            if (TimelineIndex.this.owner.getPatternFilter() == null) {
                return true;
            } else {
                boolean hasVisible = false;
                int i = 0;

                for(int size = entries.size(); i < size; ++i) {
                    if (isEntryVisible(i)) {
                        hasVisible = true;
                        break;
                    }
                }

                return hasVisible;
            }
        }
    }

    /**
     * Yields the number of depth levels, which is the highest depth plus 1, or 0 when there are no
     * entries. layout loops over exactly this many levels.
     */
    private class DepthCounter extends CachedInt {
        @Override
        protected int compute() {
            int depth = 0;
            int i = 0;

            for(int c = entries.size(); i < c; ++i) {
                Slot entry = entries.get(i);
                depth = Math.max(depth, entry.depth + 1);
            }

            return depth;
        }
    }

    /**
     * onUpdate does nothing by default; listeners override it.
     */
    static class Listener {
        protected void onUpdate() {
        }
    }
}
