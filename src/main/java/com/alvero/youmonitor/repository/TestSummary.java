/*
 * Summarizes one test run. At construction it copies the run's events and sorts them by time, then
 * computes six fixed MetricValue figures (memory, CPU, I/O, test failures, queries, timed tests)
 * through OutputFormat.computeValue. It also counts test events, failures and their summed
 * duration. These values never change after construction. Other trends are computed lazily through
 * getTrend, which caches one result per TrendKey in a map guarded by its own lock, so later
 * requests for the same key reuse the first result.
 */
package com.alvero.youmonitor.repository;

import com.alvero.youmonitor.LogEvent;
import com.alvero.youmonitor.MetricKind;
import com.alvero.youmonitor.cpu.CpuEvent;
import com.alvero.youmonitor.io.IoEvent;
import com.alvero.youmonitor.memory.MemoryEvent;
import com.alvero.youmonitor.tests.TestEvent;
import com.alvero.youmonitor.timing.QueryEvent;
import com.alvero.youmonitor.timing.TimedTestEvent;
import com.alvero.youmonitor.trends.TrendKey;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TestSummary {
    @NotNull
    private final Session2 testRun;

    @NotNull
    private final MetricValue memoryTrend;
    @NotNull
    private final MetricValue cpuTrend;
    @NotNull
    private final MetricValue ioTrend;
    @NotNull
    private final MetricValue failureTrend;
    @NotNull
    private final MetricValue queryTrend;
    @NotNull
    private final MetricValue timeTrend;

    private final int failedCount;
    private final int totalCount;
    private final long totalDuration;

    /**
     * Shared cache of lazily computed trends, one entry per key; every access goes through
     * synchronized(trendCache).
     */
    @NotNull
    private final HashMap<TrendKey<?>, Object> trendCache = new HashMap<>();

    public TestSummary(@NotNull final Session2 run) {
        if (run == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        testRun = run;
        // Copies the events so sorting does not reorder the run's own list; the metrics read this
        // sorted copy, while the counting loop below reads the run's list in its original order.
        final ArrayList<LogEvent> events = new ArrayList<>(run.getEvents());
        // Ascending by timestamp; events with equal timestamps keep their relative order because
        // List.sort is stable.
        events.sort(Comparator.comparingLong(LogEvent::getTime));

        memoryTrend = new MetricValue(run, MemoryEvent.KIND, events);
        cpuTrend = new MetricValue(run, CpuEvent.KIND, events);
        ioTrend = new MetricValue(run, IoEvent.KIND, events);
        failureTrend = new MetricValue(run, TestEvent.KIND, events);
        queryTrend = new MetricValue(run, QueryEvent.KIND, events);
        timeTrend = new MetricValue(run, TimedTestEvent.KIND, events);

        int failed = 0;
        int total = 0;
        // The sum is built in a long, matching the field.
        long totalDuration = 0;
        // only test events count towards the test totals
        for (LogEvent ev : run.getEvents()) {
            // Counts only TestEvent and TimedTestEvent instances, and an event counts as failed
            // when its failure field is non-null; e.g. three test events lasting 10, 20 and 30
            // with one failure give total 3, failed 1 and duration 60.
            if (ev instanceof TestEvent || ev instanceof TimedTestEvent) {
                ++total;
                totalDuration += ev.getDuration();
                if (ev.failure != null) {
                    ++failed;
                }
            }
        }

        this.failedCount = failed;
        this.totalCount = total;
        this.totalDuration = totalDuration;
    }

    public final int getFailedTestCount() {
        return failedCount;
    }

    public final int getTotalTestCount() {
        return totalCount;
    }

    public final long getTotalDuration() {
        return totalDuration;
    }

    @NotNull
    public MetricValue getMemoryTrend() {
        final MetricValue trend = this.memoryTrend;
        if (trend == null) {
            throw new IllegalStateException("Method must not return null");
        }
        return trend;
    }

    @NotNull
    public MetricValue getCpuTrend() {
        final MetricValue trend = this.cpuTrend;
        if (trend == null) {
            throw new IllegalStateException("Method must not return null");
        }
        return trend;
    }

    @NotNull
    public MetricValue getIoTrend() {
        final MetricValue trend = this.ioTrend;
        if (trend == null) {
            throw new IllegalStateException("Method must not return null");
        }
        return trend;
    }

    @NotNull
    public MetricValue getFailureTrend() {
        final MetricValue trend = this.failureTrend;
        if (trend == null) {
            throw new IllegalStateException("Method must not return null");
        }
        return trend;
    }

    @NotNull
    public MetricValue getQueryTrend() {
        final MetricValue trend = this.queryTrend;
        if (trend == null) {
            throw new IllegalStateException("Method must not return null");
        }
        return trend;
    }

    @NotNull
    public MetricValue getTimeTrend() {
        final MetricValue trend = this.timeTrend;
        if (trend == null) {
            throw new IllegalStateException("Method must not return null");
        }
        return trend;
    }

    @NotNull
    public final <TrendType> TrendType getTrend(@NotNull final TrendKey<TrendType> key) {
        if (key == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        final Object o;
        synchronized (trendCache) {
            // computeIfAbsent calls key.compute(testRun) only on the first request for that key;
            // the lock is held during the computation, so concurrent callers for any key wait. A
            // null result is not stored, so it is recomputed next time and then throws below.
            o = trendCache.computeIfAbsent(key, p -> p.compute(testRun));
        }
        final Object result = o;
        if (result == null) {
            throw new IllegalStateException("Method must not return null");
        }
        // Unchecked cast that relies on each TrendKey's compute returning its declared type
        // parameter.
        return (TrendType) result;
    }

    /**
     * One optional metric figure, computed once from the run and its time-sorted events; a null
     * value means none was available.
     */
    public static final class MetricValue {

        @Nullable
        private final Long value;

        private MetricValue(@NotNull final Session2 run,
                            @NotNull final MetricKind metric, @NotNull final ArrayList<LogEvent> events) {
            if (run == null) {
                throw new IllegalArgumentException("Parameter 1 must not be null");
            }
            if (metric == null) {
                throw new IllegalArgumentException("Parameter 2 must not be null");
            }
            if (events == null) {
                throw new IllegalArgumentException("Parameter 3 must not be null");
            }
            // May store null, which hasValue reports as false.
            value = OutputFormat.computeValue(run, metric, events);
        }

        public long getValue() {
            // Reports 0 when there is no value, so a caller that must tell missing data from a
            // real zero checks hasValue first.
            return (value == null) ? 0L : value;
        }

        public boolean hasValue() {
            return value != null;
        }
    }
}
