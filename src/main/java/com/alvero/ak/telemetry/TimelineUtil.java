/*
 * Provides static helpers for thread timelines: selecting and scrolling to a record on a chart,
 * searching timestamp-sorted data, choosing and applying time formatting, and building thread
 * charts. addThreadBar stores a selection and then hands it to positionLabel, which turns it into
 * a scroll threshold through the Axis pixel/time mapping. The nearest, ceil and floor searches all
 * rely on binary search over ascending timestamps, and ceil and floor derive their results from
 * findNearestIndex. The timeline's filter value decides whether times are shown as durations or as
 * clock time.
 */
package com.alvero.ak.telemetry;

import com.alvero.ak.ad.cache.IndexRef;
import com.alvero.ak.ad.graph.Chart;
import com.alvero.ak.ad.graph.GraphBuilder;
import com.alvero.ak.ad.graph.TimelineController;
import com.alvero.ak.ad.model.Axis;
import com.alvero.ak.ad.model.ChartScale;
import com.alvero.ak.ad.model.HoverResult;
import com.alvero.ak.ad.model.RangeModel;
import com.alvero.ak.ad.model.RecordColumn;
import com.alvero.ak.ad.model.SelectionModel;
import com.alvero.component.SessionComponent;
import com.alvero.snapshot2.RecordSource;
import com.alvero.snapshot2.SnapshotDatabase;
import com.alvero.snapshot2.SnapshotIterator;
import com.alvero.snapshot2.ThreadSnapshot;
import com.alvero.util.Assertions;
import com.alvero.util.UnexpectedTypeException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Utility methods for {@link Chart} lines that represent thread states over time.
 */
public final class TimelineUtil {
    /**
     * Selects the <code>thread</code> record at the given <code>timeIndex</code> in the given <code>chart</code>
     * and scrolls the chart to it.
     * 
     * @param thread    thread snapshots
     * @param chart      chart to adjust selection in
     * @param timeIndex index of thread timeline record to be selected
     */
    public static void addThreadBar(@NotNull RecordSource<?> thread, @NotNull Chart<?> chart, int timeIndex) {
        if (thread == null) throw new IllegalArgumentException("Parameter 1 must not be null");
        if (chart == null) throw new IllegalArgumentException("Parameter 2 must not be null");
        // timeIndex is expected to be non-negative, since it becomes a record index.
        if (timeIndex < 0) Assertions.fail();

        // The selection must be set first, because positionLabel reads it back from the same model
        // to decide where to scroll.
        chart.getSelection().setSelection(IndexRef.create(thread, timeIndex));

        positionLabel(chart.getSelection(), chart.getController().getScroller(), chart.getAxis(),
                chart.getView().getWidth());
    }

    /**
     * Scroll <code>chartScroller</code> to make <code>hoverResult</code> visible, centered if it fits into
     * <code>panelWidth</code>.
     */
    public static void positionLabel(@NotNull SelectionModel hoverResult,
            @NotNull RangeModel chartScroller, @NotNull Axis scale, int panelWidth)
    {
        if (hoverResult == null) throw new IllegalArgumentException("Parameter 1 must not be null");
        if (chartScroller == null)
            throw new IllegalArgumentException("Parameter 2 must not be null");
        if (scale == null) throw new IllegalArgumentException("Parameter 3 must not be null");

        HoverResult hover = hoverResult.getSelection();

        // With no selection the scroller is left unchanged.
        if (hover == null) return;

        int middleX;
        // Example: panelWidth=800. A single point at x=1000 gives 600, which centers the point;
        // points left of x=400 clamp to 0.
        if (hover.isSinglePoint()) {
            middleX = Math.max(0, scale.toX(hover.start) - panelWidth / 2);
        } else {
            // Example: panelWidth=800, start 1000, end 1400 fits, so (2400/2)-400=800 centers the
            // range; start 1000, end 3000 does not fit, so 1000-305=695 puts the start about 38%
            // in from the left.
            int startX = scale.toX(hover.start);
            int endX = scale.toX(hover.end);
            // if the selection fits into the panel width
            if (endX - startX <= panelWidth)
                middleX = Math.max(0, (endX + startX) / 2 - panelWidth / 2);
            else middleX = Math.max(0, startX - (int)(panelWidth * 0.382));
        }
        // The pixel offset is converted back to a time, because the scroller threshold is in time
        // units; negative times are clamped to 0.
        chartScroller.setThreshold(Math.max(0, scale.xToTime(middleX)));
    }

    /**
     * Looks for snapshot at the given <code>time</code> moment in the given <code>column</code>. Returns closest
     * indexable snapshot index to the given <code>time</code> or -1 if cannot find.
     * <br/><em>Column must be sorted by time.</em>
     */
    public static int findNearestIndex(@NotNull RecordColumn<?> column, long time) {
        if (column == null) throw new IllegalArgumentException("Parameter 1 must not be null");
        int high = column.size() - 1;
        // An empty column has size 0, which makes high -1 and returns -1.
        if (high == -1) return -1;
        int low = 0;

        // These two checks settle times at or outside the ends, so the search below only runs when
        // time lies strictly between the first and last timestamps.
        if (time <= column.getTimestamp(low))
            return low;
        if (column.getTimestamp(high) <= time)
            return high;

        while (low <= high) {
            // The unsigned shift halves the sum without the overflow a signed divide could hit for
            // very large indices.
            int mid = (low + high) >>> 1;
            long midVal = column.getTimestamp(mid);

            if (midVal < time)
                low = mid + 1;
            else if (midVal > time)
                high = mid - 1;
            else
                return mid; // key found
        }

        // After a miss the loop ends with high = low - 1, both inside the column, bracketing time.
        // Example: timestamps [10,20,30], time 24 ends with low=2, high=1, distances 6 and 4, so
        // it returns 1. A tie returns the later index, low.
        long lowValue = Math.abs(time - column.getTimestamp(low));
        long highValue = Math.abs(time - column.getTimestamp(high));
        return lowValue <= highValue ? low : high;
    }

    public static int findIndexCeil(@NotNull RecordColumn<?> column, long time) {
        if (column == null) throw new IllegalArgumentException("Parameter 1 must not be null");
        int nearest = findNearestIndex(column, time);
        if (nearest == -1)
            return -1;
        // Example: timestamps [10,20,30], time 24 gives nearest 1 (20 < 24), so it steps to 2. A
        // time above the last timestamp returns -1, because there is no later record.
        if (column.getTimestamp(nearest) >= time)
            return nearest;
        return nearest < column.size() - 1 ? nearest + 1 : -1;
    }

    /**
     * Looks for snapshot at the given <code>time</code> moment in the given <code>thread</code>. Returns closest
     * snapshot index to the given <code>time</code> or -1, if thread has no snapshots.
     * <br/><em>Thread must be sorted by time.</em>
     */
    public static int findNearestIndex(@NotNull RecordSource<?> thread, long time) {
        if (thread == null) throw new IllegalArgumentException("Parameter 1 must not be null");
        // Same search as the column version, but bounded by the source's first and last index
        // instead of 0 and size-1; a first index of -1 means no records.
        int low = thread.getFirstIndex();
        if (low == -1) return -1;

        if (time <= thread.getRecordTime(low))
            return low;

        int high = thread.getLastIndex();
        if (thread.getRecordTime(high) <= time)
            return high;

        while (low <= high) {
            int mid = (low + high) >>> 1;
            long midVal = thread.getRecordTime(mid);

            if (midVal < time)
                low = mid + 1;
            else if (midVal > time)
                high = mid - 1;
            else
                return mid; // key found
        }

        long lowValue = Math.abs(time - thread.getRecordTime(low));
        long highValue = Math.abs(time - thread.getRecordTime(high));
        return lowValue <= highValue ? low : high;
    }

    public static int findIndexFloor(@NotNull RecordColumn<?> column, long time) {
        if (column == null) throw new IllegalArgumentException("Parameter 1 must not be null");
        int nearest = findNearestIndex(column, time);
        if (nearest == -1)
            return -1;
        // Steps back one when the nearest record is later than time, so a time before the first
        // timestamp, such as 5 against [10,20,30], yields -1.
        return column.getTimestamp(nearest) <= time ? nearest : nearest - 1;
    }

    public static @Nullable TimeRuler.LabelFormatter createLabelFormatter(
            @NotNull RecordSource<?> timeline, @NotNull TimeRuler ruler)
    {
        if (timeline == null) throw new IllegalArgumentException("Parameter 1 must not be null");
        if (ruler == null) throw new IllegalArgumentException("Parameter 2 must not be null");
        // UPTIME timelines get duration labels and CLOCK_TIME timelines get SampleFormatter; any
        // other filter returns null, so the ruler draws ticks without labels.
        com.alvero.ak.ad.model.TimeUnit2 timeUnit = timeline.getFilter();
        if (timeUnit == com.alvero.ak.ad.model.TimeUnit2.UPTIME) {
            return new RulerLabelFormatter(ruler);
        } else if (timeUnit == com.alvero.ak.ad.model.TimeUnit2.CLOCK_TIME) {
            return new SampleFormatter(timeline, ruler);
        } else {
            return null;
        }
    }

    public static @NotNull String formatClockTime(@NotNull RecordSource<?> timeline,
            long diff, @NotNull TimeUnit2 displayUnit)
    {
        if (timeline == null) throw new IllegalArgumentException("Parameter 1 must not be null");
        if (displayUnit == null) throw new IllegalArgumentException("Parameter 3 must not be null");
        long startTime = timeline.getStartTime();
        // A non-zero start time is added to diff and formatted with formatTimeOfDay. A zero start
        // time formats diff alone with formatDurationFull.
        if (startTime != 0) {
            String result = ValueFormatter.formatTimeOfDay(startTime + diff, displayUnit);
            if (result != null) {
                return result;
            }
        } else {
            String result = ValueFormatter.formatDurationFull(diff, displayUnit);
            if (result != null) {
                return result;
            }
        }
        // Reached only when the chosen ValueFormatter call returned null.
        throw new IllegalStateException("Method must not return null");
    }

    public static @NotNull String formatTime(@NotNull RecordSource<?> timeline,
            long diff, @NotNull TimeUnit2 displayUnit)
    {
        if (timeline == null) throw new IllegalArgumentException("Parameter 1 must not be null");
        if (displayUnit == null) throw new IllegalArgumentException("Parameter 3 must not be null");

        // Any filter other than UPTIME or CLOCK_TIME raises UnexpectedTypeException, carrying the
        // display unit.
        com.alvero.ak.ad.model.TimeUnit2 timeUnit = timeline.getFilter();
        if (timeUnit == com.alvero.ak.ad.model.TimeUnit2.UPTIME) {
            String result = ValueFormatter.formatDurationFull(diff, displayUnit);
            if (result != null) {
                return result;
            }
        } else if (timeUnit == com.alvero.ak.ad.model.TimeUnit2.CLOCK_TIME) {
            String result = formatClockTime(timeline, diff, displayUnit);
            if (result != null) {
                return result;
            }
        } else {
            throw new UnexpectedTypeException(displayUnit);
        }
        throw new IllegalStateException("Method must not return null");
    }

    /**
     * Creates a thread {@link Chart} filtered by <code>filterStatement</code>.
     */
    @SuppressWarnings("unchecked")
    public static @NotNull Chart<ThreadSnapshot> createThreadView(@NotNull SessionComponent session,
            @NotNull SnapshotDatabase database, @NotNull TimelineController<ThreadSnapshot> controller,
            @NotNull ChartScale scale, long graphIndex, @NotNull String filterStatement)
    {
        if (session == null) throw new IllegalArgumentException("Parameter 1 must not be null");
        if (database == null) throw new IllegalArgumentException("Parameter 2 must not be null");
        if (controller == null) throw new IllegalArgumentException("Parameter 3 must not be null");
        if (scale == null) throw new IllegalArgumentException("Parameter 4 must not be null");
        if (filterStatement == null) throw new IllegalArgumentException("Parameter 6 must not be null");

        // The builder receives the controller as table model, the scale as layout mode and the
        // filter text before build; the result is cast to a ThreadSnapshot chart.
        Chart<ThreadSnapshot> chart = (Chart<ThreadSnapshot>) GraphBuilder.forEvents(session, database)
                .setTableModel(controller).setLayoutMode(scale).setFilterText(filterStatement).build();

        // The track scale is applied after build, on the built chart's scale model.
        chart.getTrackLines().getScaleModel().setScale(graphIndex);

        if (chart == null) {
            throw new IllegalStateException("Method must not return null");
        }
        return chart;
    }

    public static boolean hasSelectedItem(@NotNull SnapshotDatabase snapshot) {
        if (snapshot == null) throw new IllegalArgumentException("Parameter 1 must not be null");
        // Scans telemetry snapshots in iterator order and stops at the first one with hasCapacity
        // set; an empty iterator returns false.
        SnapshotIterator it = snapshot.getTelemetryIterator();
        while (it.hasNext()) {
            if (it.nextSnapshot().hasCapacity) {
                return true;
            }
        }
        return false;
    }

    public static long getFirstTimestamp(@NotNull RecordSource<?> timeline, long defaultValue) {
        if (timeline == null) throw new IllegalArgumentException("Parameter 1 must not be null");
        int idx = timeline.getFirstIndex();
        // A negative first index marks an empty timeline, in which case defaultValue is returned
        // instead of a record time.
        return idx < 0 ? defaultValue : timeline.getRecordTime(idx);
    }

    public static long getLastTimestamp(@NotNull RecordSource<?> timeline, long defaultValue) {
        if (timeline == null) throw new IllegalArgumentException("Parameter 1 must not be null");
        int idx = timeline.getLastIndex();
        // As with getFirstTimestamp, a negative last index returns defaultValue.
        return idx < 0 ? defaultValue : timeline.getRecordTime(idx);
    }
}
