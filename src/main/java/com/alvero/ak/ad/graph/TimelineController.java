/*
 * Coordinates a set of charts that share one selection model, one highlight model and one scroll
 * range over a common record source. Selection and scroll changes arrive through SelectionListener
 * and ScrollListener, which call setSelection and scrollTo. Those methods raise suspendCount while
 * they update the models, so the notifications they set off return early instead of recursing.
 * Each chart gets an ItemBinding whose DeferredRunner runs refresh work at once when the chart is
 * showing, or holds it until its ItemTask sees the chart shown. The record listener stays attached
 * only while some chart is displayable, and the widest name box width is cached for layout.
 */
package com.alvero.ak.ad.graph;

import com.alvero.ak.ad.model.HoverResult;
import com.alvero.ak.ad.model.RangeModel;
import com.alvero.ak.ad.model.SelectionModel;
import com.alvero.ak.telemetry.TimelineUtil;
import com.alvero.ui.VisibilityWatcher;
import com.alvero.snapshot2.RecordSource;
import com.alvero.ui.SwingUtils;
import com.alvero.util.Assertions;
import com.alvero.util.CachedInt;
import com.alvero.util.MathUtil;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashMap;
import java.util.Set;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class TimelineController<RecordType> {
    private final @NotNull RecordSource<RecordType> records;
    /**
     * Keyed by chart; HashMap iteration order is unspecified, so hasDisplayedItem and
     * findShowingItem return on whichever matching chart they reach first.
     */
    private final @NotNull HashMap<Chart<RecordType>, ItemBinding> items = new HashMap<>();
    private final @NotNull SelectionModel selection = new SelectionModel();
    private final @NotNull SelectionModel highlight = new SelectionModel();
    private final @NotNull RangeModel scroller = new RangeModel();
    private final @NotNull CachedInt widthTracker = new WidthTracker();
    private final @NotNull ViewListener viewListener = new ViewListener();
    private @Nullable RecordListener recordListener;
    private final @NotNull PropertyListener propertyListener = new PropertyListener();
    /**
     * Nesting depth of suspend calls; while it is positive, scrollTo and setSelection ignore
     * calls. Every suspend here is paired with a resume in a finally block so the count always
     * returns to its earlier value.
     */
    private int suspendCount;

    public TimelineController(final @NotNull RecordSource<RecordType> records) {
        this.records = records;
        scroller.addListener(new ScrollListener());
        selection.addListener(new SelectionListener());
    }

    public boolean isSuspended() {
        return suspendCount > 0;
    }

    public void suspend() {
        suspendCount++;
    }

    public void resume() {
        // An unbalanced resume is reported through Assertions.fail before the decrement.
        if (suspendCount <= 0) {
            Assertions.fail();
        }
        suspendCount--;
    }

    public @NotNull RecordSource<RecordType> getRecords() {
        return records;
    }

    private boolean hasDisplayedItem() {
        for (Chart<RecordType> item : getItems()) {
            if (item.isDisplayable()) {
                return true;
            }
        }
        return false;
    }

    /**
     * A record listener is needed only while at least one chart is displayable.
     */
    private void updateRecordListener() {
        final boolean hasDisplayedItem = hasDisplayedItem();
        // Creating a listener only when none exists keeps one registration with records. When no
        // chart is displayable any more, the instance goes to acceptEnd and is dropped, so the
        // next displayable chart registers a fresh one.
        if (hasDisplayedItem) {
            if (recordListener == null) {
                recordListener = new RecordListener();
                records.acceptStart(recordListener);
            }
        } else {
            if (recordListener != null) {
                records.acceptEnd(recordListener);
                recordListener = null;
            }
        }
    }

    public final @NotNull RangeModel getScroller() {
        return scroller;
    }

    public void scrollTo(final long x) {
        // This early return breaks the cycle: setThreshold below notifies ScrollListener, which
        // calls scrollTo again while the count is raised and so does nothing.
        if (isSuspended()) {
            return;
        }
        suspend();
        try {
            scroller.setThreshold(x);
            // Each chart's refresh runs now if the chart is showing; otherwise it is stored in the
            // runner's pendingRunnable slot, replacing any earlier stored task.
            items.forEach((item, binding) -> binding.runner.runWhenVisible(item::refresh));
        } finally {
            resume();
        }
    }

    public final @NotNull SelectionModel getSelection() {
        return selection;
    }

    /**
     * Fits the selection into the records' time span. It is cleared when there are no records (the
     * first timestamp falls back to -1) or when it lies wholly before the first or after the last
     * record; otherwise it is clipped at both ends. With records spanning 100 to 500, a selection
     * of 50..200 becomes 100..200, and one of 600..700 is cleared.
     */
    private void clampSelection() {
        final HoverResult selection = this.selection.getSelection();
        if (selection == null) {
            return;
        }
        final long firstTimestamp = TimelineUtil.getFirstTimestamp(records, -1);
        if (firstTimestamp < 0) {
            this.selection.clearSelection();
            return;
        }
        if (selection.end < firstTimestamp) {
            this.selection.clearSelection();
            return;
        }
        final long lastTimestamp = TimelineUtil.getLastTimestamp(records, -1);
        if (lastTimestamp < selection.start) {
            this.selection.clearSelection();
            return;
        }
        final long start = Math.max(selection.start, firstTimestamp);
        final long end = Math.min(selection.end, lastTimestamp);
        this.selection.setSelection(new HoverResult(start, end));
    }

    public final void setSelection(final @Nullable HoverResult selection) {
        if (isSuspended()) {
            return;
        }
        // The model update runs with the count raised, so SelectionListener's callback for this
        // same change returns early.
        suspend();
        try {
            this.selection.setSelection(selection);
        } finally {
            resume();
        }
        // Scrolling is then driven from the first showing chart of nonzero width. A cleared
        // selection moves the threshold to Long.MAX_VALUE only when that chart follows the end. A
        // non-null selection converts the chart's left viewport pixel to a time and scrolls there.
        final Chart<RecordType> showingItem = findShowingItem();
        if (selection == null) {
            if (showingItem != null && showingItem.isFollowingEnd()) {
                scroller.setThreshold(Long.MAX_VALUE);
            }
            return;
        }
        if (showingItem != null) {
            final int x = showingItem.getViewport().getViewPosition().x;
            final long time = showingItem.getAxis().xToTime(x);
            scrollTo(time);
        } else {
            MathUtil.noop();
        }
    }

    /**
     * Returns the first chart in map order that is showing and has positive width, or null if none
     * does.
     */
    private @Nullable Chart<RecordType> findShowingItem() {
        for (final Chart<RecordType> item : items.keySet()) {
            if (item.isShowing() && item.getWidth() > 0) {
                return item;
            }
        }
        return null;
    }

    public @NotNull SelectionModel getHighlight() {
        return highlight;
    }

    public final @NotNull Set<? extends Chart<RecordType>> getItems() {
        return items.keySet();
    }

    public final void addItem(final @NotNull Chart<RecordType> item) {
        if (items.containsKey(item)) {
            Assertions.fail();
        }
        final DeferredRunner runner = new DeferredRunner(item);
        final ItemTask task = new ItemTask(item, runner);
        final ItemBinding binding = new ItemBinding(task, runner);
        // The map entry must go in before updateRecordListener, because hasDisplayedItem scans the
        // map and has to see the new chart.
        items.put(item, binding);
        selection.addListener(item);
        highlight.addListener(item);
        item.addListener(viewListener);
        item.addPropertyChangeListener(propertyListener);
        onItemShown(item.getNameBox());
        updateRecordListener();
        // Prepares, validates and refreshes the chart now if it is already showing; otherwise the
        // work waits until ItemTask reports the chart shown.
        runner.runWhenShowing();
    }

    public final void removeItem(final @NotNull Chart<RecordType> item) {
        final ItemBinding binding = items.remove(item);
        if (binding == null) {
            Assertions.fail();
        }
        // Removing the entry first means updateRecordListener no longer counts this chart;
        // detaching the watcher ends its visibility callbacks.
        binding.task.detach();
        selection.removeListener(item);
        highlight.removeListener(item);
        item.removeListener(viewListener);
        item.removePropertyChangeListener(propertyListener);
        onItemHidden(item.getNameBox());
        updateRecordListener();
    }

    private void revalidateAll() {
        // Work happens only when widthTracker reports stale. It then invalidates the cache and
        // revalidates and repaints every non-null name box, so their layout reads getMaxWidth
        // again.
        if (!widthTracker.isStale()) {
            return;
        }
        widthTracker.invalidate();
        for (final Chart<RecordType> item : getItems()) {
            final JComponent component = item.getNameBox();
            if (component != null) {
                component.revalidate();
                component.repaint();
            }
        }
    }

    /**
     * The widest preferred width among the charts' name boxes, read through the cache in
     * WidthTracker; 0 when no chart has a name box.
     */
    public final int getMaxWidth() {
        return widthTracker.value();
    }

    private void onItemShown(final @Nullable JComponent component) {
        if (component != null) {
            revalidateAll();
        }
    }

    private void onItemHidden(final @Nullable JComponent component) {
        if (component != null) {
            revalidateAll();
        }
    }

    /**
     * Refreshes the charts when the record source changes.
     */
    private final class RecordListener implements RecordSource.Visitor<RecordType> {
        @Override
        public void onStop(final @NotNull RecordSource<RecordType> source) {
            // Every chart is rebuilt, or has its rebuild deferred, before the selection is clipped
            // to the record span now available.
            items.forEach((item, binding) -> binding.runner.runWhenShowing());
            clampSelection();
        }

        @Override
        public void onResume(final @NotNull RecordSource<RecordType> source) {
            // Empty charts are skipped. For the others the full rebuild is requested before
            // layoutItem, so a hidden chart flushes both in that order once shown.
            items.forEach((item, binding) -> {
                if (!item.isEmpty()) {
                    final DeferredRunner runner = binding.runner;
                    runner.runWhenShowing();
                    runner.runWhenVisible(runner::layoutItem);
                }
            });
        }
    }

    private final class WidthTracker extends CachedInt {
        @Override
        protected int compute() {
            // Starting from 0 makes the result 0 when no chart has a name box.
            int newMaxWidth = 0;
            for (final Chart<RecordType> item : getItems()) {
                final JComponent component = item.getNameBox();
                if (component != null) {
                    newMaxWidth = Math.max(newMaxWidth, component.getPreferredSize().width);
                }
            }
            return newMaxWidth;
        }
    }

    private final class ViewListener implements Chart.Listener<RecordType> {
        @Override
        public void onComponentChanged(final @Nullable JComponent oldComponent, final @Nullable JComponent newComponent) {
            // A swapped name box counts as the old one leaving and the new one arriving; a null on
            // either side makes that half do nothing.
            onItemHidden(oldComponent);
            onItemShown(newComponent);
        }

        @Override
        public void onLayoutChanged() {
            revalidateAll();
        }
    }

    private final class PropertyListener implements PropertyChangeListener {
        @Override
        public void propertyChange(final PropertyChangeEvent evt) {
            // Any property change on a chart may alter isDisplayable, so the need for the record
            // listener is checked again.
            updateRecordListener();
        }
    }

    private final class SelectionListener implements SelectionModel.SelectionListener {
        @Override
        public void selectionChanged(final @NotNull SelectionModel.SelectionEvent event) {
            setSelection(event.getCurrentSelection());
        }
    }

    private final class ScrollListener implements RangeModel.RangeListener {
        @Override
        public void thresholdChanged(final @NotNull RangeModel scrollModel, final long newThreshold, final long previousThreshold) {
            scrollTo(newThreshold);
        }
    }

    /**
     * Pairs the visibility watcher that removeItem must detach with the runner holding the chart's
     * deferred work.
     */
    private final class ItemBinding {
        public final @NotNull VisibilityWatcher task;
        public final @NotNull DeferredRunner runner;

        public ItemBinding(final @NotNull VisibilityWatcher task, final @NotNull DeferredRunner runner) {
            this.task = task;
            this.runner = runner;
        }
    }

    /**
     * Updates the chart's visibility and runs deferred work once it is shown.
     */
    private final class ItemTask extends VisibilityWatcher {
        private final @NotNull Chart<?> item;
        private final @NotNull DeferredRunner runner;

        public ItemTask(final @NotNull Chart<?> item, final @NotNull DeferredRunner runner) {
            super(item);
            this.item = item;
            this.runner = runner;
        }

        @Override
        protected void onBoundsChanged() {
            item.updateVisibility();
        }

        @Override
        protected void onShowStart() {
            // Work stored while the chart was hidden runs as soon as it starts showing.
            runner.flushPending();
        }

        @Override
        protected void onHidden() {
            item.updateVisibility();
        }
    }

    /**
     * Runs work on the chart now if it is showing, otherwise keeps it until {@link #flushPending()}.
     */
    private final class DeferredRunner {
        private final @NotNull Chart<?> item;
        /**
         * Each slot holds at most one task. A newer request replaces an older one, and a request
         * made while showing clears the slot, so stale work is not replayed later.
         */
        private @Nullable Runnable pendingLayout;
        private @Nullable Runnable pendingRunnable;

        public DeferredRunner(final @NotNull Chart<?> item) {
            this.item = item;
        }

        private void runInView() {
            // Raising the suspend count stops model changes made during prepare and refresh from
            // feeding back into scrollTo or setSelection.
            suspend();
            try {
                item.prepare();
                SwingUtils.validateWithRetry(item);
                item.refresh();
            } finally {
                resume();
            }
        }

        public final void runWhenShowing() {
            if (item.isShowing()) {
                pendingLayout = null;
                runInView();
            } else {
                pendingLayout = this::runInView;
            }
        }

        private void layoutItem() {
            // Places the label from the shared selection and scroller against this chart's axis
            // and viewport width, then refreshes.
            TimelineUtil.positionLabel(selection, scroller, item.getAxis(), item.getViewport().getWidth());
            item.refresh();
        }

        private void runGuarded(final @NotNull Runnable runnable) {
            suspend();
            try {
                SwingUtils.validateWithRetry(item);
                runnable.run();
            } finally {
                resume();
            }
        }

        public final void runWhenVisible(final @NotNull Runnable runnable) {
            if (item.isShowing()) {
                pendingRunnable = null;
                runGuarded(runnable);
            } else {
                pendingRunnable = () -> runGuarded(runnable);
            }
        }

        public final void flushPending() {
            suspend();
            try {
                // The deferred full rebuild runs before the stored task, so that task sees a
                // prepared, validated chart; each slot is cleared only after its task runs.
                if (pendingLayout != null) {
                    pendingLayout.run();
                    pendingLayout = null;
                }
                if (pendingRunnable != null) {
                    SwingUtils.validateWithRetry(item);
                    pendingRunnable.run();
                    pendingRunnable = null;
                }
            } finally {
                resume();
            }
        }
    }
}
