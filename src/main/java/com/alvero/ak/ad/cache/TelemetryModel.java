/*
 * Keeps one thread's samples as an ordered list: one entry per snapshot that has CPU telemetry,
 * and one merged range for each run of snapshots whose state is unknown or disabled. Samples are
 * appended through addSample, addDisabled, addUnknown and applyEnd, and notifyChanged then tells
 * the registered listeners. Three cached checks answer whether any sample is real, whether any
 * sample passes the session's pattern filter and whether CPU data exists; clearSamples and
 * invalidateCaches drop these answers. A reusable SampleCursor, filled by fillCursor, turns a
 * sample into a pixel span on the session axis and measures CPU time and duration against the
 * previous sample.
 */
package com.alvero.ak.ad.cache;

import com.alvero.snapshot2.CallSite;
import com.alvero.snapshot2.ProfiledThread;
import com.alvero.snapshot2.SnapshotDatabase;
import com.alvero.ak.ad.model.Axis;
import com.alvero.util.Assertions;
import com.alvero.util.CachedBoolean;
import com.alvero.util.MathUtil;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class TelemetryModel {
    @NotNull
    final FilteredObjectSet session;
    @NotNull
    final ProfiledThread range;
    @NotNull
    private final ArrayList<Sample> samples;
    @NotNull
    private final ArrayList<ChangeListener2> listeners;
    @NotNull
    private final CpuDataCheck cpuDataCheck;
    @NotNull
    private final FilterCheck filterCheck;
    @NotNull
    private final RealStateCheck realStateCheck;

    /**
     * A negative thread index fails the assertion before the thread is looked up; the sample list
     * starts empty and is filled later through the add methods.
     */
    TelemetryModel(@NotNull FilteredObjectSet session, int threadIndex) {
        this.samples = new ArrayList<>(64);
        this.listeners = new ArrayList<>(2);
        this.cpuDataCheck = new CpuDataCheck();
        this.filterCheck = new FilterCheck();
        this.realStateCheck = new RealStateCheck();
        if(threadIndex < 0) {
            Assertions.fail();
        }

        this.session = session;
        this.range = session.myDb.getThread(threadIndex);
    }

    /**
     * Drops the filter and CPU-data answers, which read session filter settings, but keeps the
     * real-sample answer, which depends only on the samples.
     */
    final void invalidateCaches() {
        this.filterCheck.invalidate();
        this.cpuDataCheck.invalidate();
    }

    /**
     * A new cursor is empty until fillCursor sets its fields; one cursor can be refilled for each
     * index in turn.
     */
    final TelemetryModel.SampleCursor newCursor() {
        return new TelemetryModel.SampleCursor();
    }

    final void addListener(@NotNull ChangeListener2 listener) {
        this.listeners.add(listener);
    }

    private void notifyListeners() {
        this.listeners.forEach(ChangeListener2::onChanged);
    }

    /**
     * Compares x with snapshot indices, not pixels, and returns the first sample whose inclusive
     * start..end contains x. It returns -1 once x falls before a sample's start or past every
     * sample. With samples 2..4 and 7, x = 5 gives -1 and x = 7 gives 1.
     */
    final int sampleIndexAt(int x) {
        int size = this.samples.size();

        for(int i = 0; i < size; ++i) {
            TelemetryModel.Sample sample = this.samples.get(i);
            if(x < sample.getStart()) {
                return -1;
            }

            if(sample.getEnd() >= x) {
                return i;
            }
        }

        return -1;
    }

    /**
     * A sample counts as visible only if it has data, as hasData decides, and it matches the
     * pattern filter.
     */
    final boolean isVisible(@NotNull TelemetryModel.SampleCursor cursor) {
        return this.hasData(cursor) && this.passesFilter(cursor.index);
    }

    /**
     * True only when some sample passes the pattern filter and some sample has CPU data; both
     * answers stay cached until invalidated.
     */
    final boolean hasCpuData() {
        return this.filterCheck.get() && this.cpuDataCheck.get();
    }

    /**
     * With the session filter enabled, every sample counts as having data; otherwise the cursor
     * must show nonzero CPU time since the previous sample.
     */
    final boolean hasData(@NotNull TelemetryModel.SampleCursor cursor) {
        return this.session.isFilterEnabled() || cursor.cpuTime() != 0L;
    }

    /**
     * With no pattern filter every index passes. With a filter, state samples have no call site
     * and never pass, and real samples pass when the filter matches their method id.
     */
    final boolean passesFilter(int index) {
        PatternFilter filter = this.session.getPatternFilter();
        if(filter == null) {
            return true;
        } else {
            TelemetryModel.Sample sample = this.samples.get(index);
            CallSite cpuInfo = sample.getCpuInfo();
            return cpuInfo == null ? false : filter.isMatched(cpuInfo.methodId);
        }
    }

    /**
     * Scans from the newest sample backwards and returns the timestamp of the last sample that has
     * a call site, or -1 if none does.
     */
    final long lastTimestamp() {
        for(int i = this.sampleCount() - 1; i >= 0; --i) {
            TelemetryModel.Sample sample = this.sampleAt(i);
            CallSite info = sample.getCpuInfo();
            if(info != null) {
                return info.timestamp;
            }
        }

        return -1L;
    }

    final int sampleCount() {
        return this.samples.size();
    }

    final boolean hasRealSamples() {
        return this.realStateCheck.get();
    }

    @NotNull
    final TelemetryModel.Sample sampleAt(int index) {
        return this.samples.get(index);
    }

    // a sample starts halfway between its own start and the end of the previous one
    private int sampleStartX(int index) {
        SnapshotDatabase db = this.session.myDb;
        Axis axis = this.session.budget;
        TelemetryModel.Sample currentSample = this.sampleAt(index);
        long currentMs = db.getRecordTime(currentSample.getStart());
        int currentX = axis.toX(currentMs);
        // The first sample has no predecessor, so it starts 5 pixels left of its own point.
        // Otherwise integer division rounds the midpoint down: a previous end at x = 100 and this
        // start at x = 121 give 110.
        if(index == 0) {
            return currentX - 5;
        } else {
            TelemetryModel.Sample prevSample = this.sampleAt(index - 1);
            long prevEnd = db.getRecordTime(prevSample.getEnd());
            int prevX = axis.toX(prevEnd);
            return (prevX + currentX) / 2;
        }
    }

    /**
     * The last sample reaches 5 pixels past its own end. Every other sample stops one pixel before
     * the next sample's start, so neighbouring spans touch without overlapping: if the next sample
     * starts at 110, this one ends at 109.
     */
    private int sampleEndX(int index) {
        if(index == this.sampleCount() - 1) {
            TelemetryModel.Sample lastSample = this.sampleAt(index);
            int lastX = this.session.budget.toX(this.session.myDb.getRecordTime(lastSample.getEnd()));
            return lastX + 5;
        } else {
            return this.sampleStartX(index + 1) - 1;
        }
    }

    /**
     * Both edges are recomputed from the axis on each call, so spans follow the current axis
     * scale; index must lie within 0..sampleCount()-1.
     */
    final void fillCursor(int index, @NotNull TelemetryModel.SampleCursor cursor) {
        cursor.index = index;
        cursor.sample = this.sampleAt(index);
        cursor.startX = this.sampleStartX(index);
        cursor.endX = this.sampleEndX(index);
    }

    /**
     * Real samples are never merged: each covers exactly the snapshot it was added for, and its
     * slot selects the call-site entry in that snapshot's telemetry.
     */
    final void addSample(int snapshotIndex, int dataIndex) {
        this.samples.add(new TelemetryModel.RealSample(snapshotIndex, dataIndex));
    }

    final void addDisabled(int snapshotIndex) {
        this.addState(snapshotIndex, TelemetryModel.SampleState.DISABLED);
    }

    /**
     * Closes the snapshot for this thread: a snapshot that gave the thread no sample is UNKNOWN.
     */
    final void applyEnd(int snapshotIndex) {
        int size = this.sampleCount();
        // Nothing is added when the last sample already ends at this snapshot, so addUnknown is
        // not called with a duplicate from here.
        if(size == 0 || this.sampleAt(size - 1).getEnd() != snapshotIndex) {
            this.addUnknown(snapshotIndex);
        }
    }

    /**
     * All three checks are dropped here, unlike in invalidateCaches, because every answer was
     * based on the samples just removed.
     */
    final void clearSamples() {
        this.samples.clear();
        this.filterCheck.invalidate();
        this.cpuDataCheck.invalidate();
        this.realStateCheck.invalidate();
    }

    /**
     * Only checks that currently read false are invalidated, so a true answer is kept while a
     * false one is worked out again on its next read.
     */
    final void invalidateStaleChecks() {
        if(!this.filterCheck.get()) {
            this.filterCheck.invalidate();
        }

        if(!this.realStateCheck.get()) {
            this.realStateCheck.invalidate();
        }

    }

    /**
     * A second sample for the snapshot the last sample already ends at is reported as unexpected
     * and ignored, so no snapshot gets two samples.
     */
    final void addUnknown(int snapshotIndex) {
        int size = this.sampleCount();
        if(size > 0) {
            TelemetryModel.Sample lastSample = this.sampleAt(size - 1);
            if(lastSample.getEnd() == snapshotIndex) {
                MathUtil.reportUnexpected();
                return;
            }
        }

        this.addState(snapshotIndex, TelemetryModel.SampleState.UNKNOWN);
    }

    // consecutive snapshots with the same state extend the last sample
    private void addState(int snapshotIndex, @NotNull TelemetryModel.SampleState state) {
        // Real samples come in through addSample; this path only builds StateSample entries.
        if(state == TelemetryModel.SampleState.REAL) {
            Assertions.fail();
        }

        int size = this.sampleCount();
        if(size > 0) {
            TelemetryModel.Sample lastSample = this.sampleAt(size - 1);
            // Only the last sample is compared, and the new index replaces its end: DISABLED at
            // snapshot 3 and then at 4 gives one sample 3..4, while UNKNOWN, DISABLED, UNKNOWN
            // gives three samples. The cast holds because a matching non-REAL state can only come
            // from a StateSample.
            if(lastSample.getState() == state) {
                ((TelemetryModel.StateSample) lastSample).end = snapshotIndex;
                return;
            }
        }

        this.samples.add(new TelemetryModel.StateSample(snapshotIndex, state));
    }

    final void notifyChanged() {
        this.notifyListeners();
    }

    /**
     * True if any sample is REAL; the scan starts from the end of the list.
     */
    private class RealStateCheck extends CachedBoolean {
        private RealStateCheck() {
        }

        @Override
        protected boolean compute() {
            for(int i = TelemetryModel.this.samples.size() - 1; i >= 0; --i) {
                TelemetryModel.Sample sample = TelemetryModel.this.samples.get(i);
                if(sample.getState() == TelemetryModel.SampleState.REAL) {
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * True when no pattern filter is set; otherwise true as soon as one sample passes it, and
     * false for an empty list.
     */
    private class FilterCheck extends CachedBoolean {
        private FilterCheck() {
        }

        @Override
        protected boolean compute() {
            PatternFilter patternFilter = TelemetryModel.this.session.getPatternFilter();
            if(patternFilter == null) {
                return true;
            } else {
                int size = TelemetryModel.this.samples.size();

                for(int i = 0; i < size; ++i) {
                    if(TelemetryModel.this.passesFilter(i)) {
                        return true;
                    }
                }

                return false;
            }
        }
    }

    /**
     * An enabled session filter answers true at once. Otherwise one cursor is filled per sample
     * until some sample shows nonzero CPU time, which also computes the pixel span of each visited
     * sample.
     */
    private class CpuDataCheck extends CachedBoolean {
        private CpuDataCheck() {
        }

        @Override
        protected boolean compute() {
            if(TelemetryModel.this.session.isFilterEnabled()) {
                return true;
            } else {
                TelemetryModel.SampleCursor cursor = TelemetryModel.this.newCursor();
                boolean gotCpuData = false;
                int size = TelemetryModel.this.samples.size();

                for(int i = 0; i < size; ++i) {
                    TelemetryModel.this.fillCursor(i, cursor);
                    if(cursor.cpuTime() != 0L) {
                        gotCpuData = true;
                        break;
                    }
                }

                return gotCpuData;
            }
        }
    }

    /**
     * Stands for a run of snapshots that share an UNKNOWN or DISABLED state. Its end starts equal
     * to start and is moved forward by addState as the run grows, and it never has a call site.
     */
    static final class StateSample implements TelemetryModel.Sample {
        @NotNull
        final TelemetryModel.SampleState state;
        private final int start;
        private int end;

        public StateSample(int start, @NotNull TelemetryModel.SampleState state) {
            this.state = state;
            this.start = start;
            this.end = start;
        }

        @Override
        @NotNull
        public TelemetryModel.SampleState getState() {
            return this.state;
        }

        @Override
        public int getStart() {
            return this.start;
        }

        @Override
        public int getEnd() {
            return this.end;
        }

        @Override
        @Nullable
        public CallSite getCpuInfo() {
            return null;
        }
    }

    /**
     * As an inner class, it reads its call site from the session database's telemetry on each
     * getCpuInfo call, using its snapshot and slot, rather than holding one.
     */
    final class RealSample implements TelemetryModel.Sample {
        private final int start;
        private final int slot;

        RealSample(int snapshotIndex, int slot) {
            this.start = snapshotIndex;
            this.slot = slot;
        }

        @Override
        @NotNull
        public TelemetryModel.SampleState getState() {
            return TelemetryModel.SampleState.REAL;
        }

        @Override
        public int getStart() {
            return this.start;
        }

        @Override
        public int getEnd() {
            return this.start;
        }

        @Override
        @NotNull
        public CallSite getCpuInfo() {
            return TelemetryModel.this.session.myDb.telemetry.get(this.start).entries[this.slot];
        }
    }

    /**
     * onChanged has an empty default, so an implementation may leave it out.
     */
    interface ChangeListener2 {
        default void onChanged() {
        }
    }

    static enum SampleState {
        REAL,
        UNKNOWN,
        DISABLED;

        private SampleState() {
        }
    }

    /**
     * Mutable holder reused across fillCursor calls; its fields describe the last index filled and
     * mean nothing before the first fill.
     */
    final class SampleCursor {
        int index;
        TelemetryModel.Sample sample;
        int startX;
        int endX;

        // CPU time between the previous sample and this one, in milliseconds
        final long cpuTime() {
            CallSite siteInfo = this.sample.getCpuInfo();
            // Returns zero for the first sample, for a sample or predecessor without a call site,
            // and when timestamps go backwards. Otherwise the timestamp difference is divided by
            // 1,000,000 and truncated, so 2,000,000,000 followed by 2,750,500,000 gives 750.
            if(this.index != 0 && siteInfo != null) {
                TelemetryModel.Sample prevSample = TelemetryModel.this.sampleAt(this.index - 1);
                CallSite prevInfo = prevSample.getCpuInfo();
                if(prevInfo == null) {
                    return 0L;
                } else {
                    long startTimestamp = prevInfo.timestamp;
                    long endTimestamp = siteInfo.timestamp;
                    if(startTimestamp > endTimestamp) {
                        return 0L;
                    } else {
                        long durationNs = endTimestamp - startTimestamp;
                        long cpuTimeMs = durationNs / 1000000L;
                        return cpuTimeMs;
                    }
                }
            } else {
                return 0L;
            }
        }

        /**
         * The first sample has no predecessor and gets a fixed 1000. Every other sample takes the
         * record time of its end minus that of the previous sample's end, for example 6000 - 5000
         * = 1000.
         */
        long duration() {
            if(this.index == 0) {
                return 1000L;
            } else {
                SnapshotDatabase db = TelemetryModel.this.session.myDb;
                TelemetryModel.Sample prevSample = TelemetryModel.this.sampleAt(this.index - 1);
                long prevEndMs = db.getRecordTime(prevSample.getEnd());
                TelemetryModel.Sample sample = TelemetryModel.this.sampleAt(this.index);
                long endMs = db.getRecordTime(sample.getEnd());
                return endMs - prevEndMs;
            }
        }
    }

    /**
     * start and end are inclusive snapshot indices; real samples always have start equal to end.
     */
    interface Sample {
        @NotNull
        TelemetryModel.SampleState getState();

        int getStart();

        int getEnd();

        @Nullable
        CallSite getCpuInfo();
    }
}
