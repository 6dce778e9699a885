/*
 * Drives a tree table of call frames with one value column per metric. The constructor scans the
 * metrics to decide whether extra interval-sample nodes appear and whether own weight is rendered.
 * It then adds the tree column and one MeasureRow column per metric, and builds the roots. Roots
 * are either one combined node for frame 0 or one node per thread, optionally followed by a
 * summary node for a selected object set. Children are computed on request in getChildNodes, using
 * the database's filter source and the current sorter, and are followed by nodes for extra
 * interval samples. Row keys pack a thread id and a frame index into one long through composeLong.
 */
package com.alvero.calltree;

import com.alvero.ui.AnnotatedLabel;
import com.alvero.ui.FilterManager;
import com.alvero.ui.SampleKind;
import com.alvero.ui.TracingMode;
import com.alvero.ak.objects.AllocationMarker;
import com.alvero.ak.table.ColumnDefinition;
import com.alvero.ak.telemetry.CpuEstimationPanel.EstimationCardPanel.SampleSeries;
import com.alvero.ak.telemetry.CpuEstimationPanel.EstimationCardPanel.TimeSeries;
import com.alvero.component.SessionComponent;
import com.alvero.heap.stats.AvgGcedSizeStat;
import com.alvero.heap.stats.GcedObjectsStat;
import com.alvero.heap.stats.HeapSnapshot;
import com.alvero.heap.stats.ObjectCountStats;
import com.alvero.heap.stats.ObjectNode;
import com.alvero.heap.stats.RecordedObjectCount;
import com.alvero.i.callstats.AvgTimeMetric;
import com.alvero.i.callstats.CallTimes;
import com.alvero.i.callstats.CountMetric;
import com.alvero.i.callstats.CpuInterval;
import com.alvero.i.callstats.TimeMetric;
import com.alvero.snapshot2.BitMarkerIterator;
import com.alvero.snapshot2.ByteUtils;
import com.alvero.snapshot2.CallFrame;
import com.alvero.snapshot2.EventTable2;
import com.alvero.snapshot2.Metric;
import com.alvero.snapshot2.OwnWeightNode;
import com.alvero.snapshot2.ProfiledThread;
import com.alvero.snapshot2.Selection;
import com.alvero.snapshot2.SnapshotDatabase;
import com.alvero.collections.primitive.IntList;
import com.alvero.util.ArrayUtils;
import com.alvero.util.Assertions;
import com.alvero.util.Settings;
import com.alvero.util.UnexpectedTypeException;

import java.util.ArrayList;
import java.util.HashSet;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class CallTreeModel extends TreeModelBase {

    /**
     * Read once from a boolean setting that defaults to false. When true, per-thread CPU rows show
     * no bar.
     */
    private static final boolean hideThreadBar = Settings.getBoolean("yjp.hide.thread.bar", false);

    @NotNull
    private final SnapshotDatabase myDb;
    private final boolean hideSummary;
    private final boolean combineThreads;

    @NotNull
    public final Metric[] measures;

    @Nullable
    private final ObjectNode selection;

    private final boolean showSubtree;

    @NotNull
    private final SampleKind timeMode;

    @NotNull
    private ChainRegistry sorter = new ChainRegistry();

    /**
     * True when the metric scan reaches a TimeMetric or TimeSeries. Children then include extra
     * sample nodes.
     */
    private final boolean hasExtraNodes;

    @Nullable
    private final EventTable2 extraNodeSource;

    @Nullable
    public final Selection exclusionFilter;

    /**
     * Filled by buildRoots. getRootNodes throws if it is still null.
     */
    private TreeNode[] rootNodes;

    public CallTreeModel(
            @NotNull final SessionComponent component,
            @NotNull final SnapshotDatabase db,
            final boolean hideSummary,
            final boolean combineThreads,
            @NotNull final Metric[] measures,
            @Nullable final ObjectNode selection,
            final boolean showSubtree,
            @NotNull final SampleKind timeMode) {
        super(new RowFilter(measures));
        if (component == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        if (db == null) {
            throw new IllegalArgumentException("Parameter 2 must not be null");
        }
        if (measures == null) {
            throw new IllegalArgumentException("Parameter 5 must not be null");
        }
        if (timeMode == null) {
            throw new IllegalArgumentException("Parameter 8 must not be null");
        }
        this.myDb = db;
        this.hideSummary = hideSummary;
        this.combineThreads = combineThreads;
        this.measures = measures;
        this.selection = selection;
        this.showSubtree = showSubtree;
        this.timeMode = timeMode;

        OwnWeightNode ownWeightNode = null;
        boolean hasExtraNodes = false;
        EventTable2 extraNodeSource = null;
        Selection exclusionFilter = null;

        // The scan stops at the first TimeMetric, ObjectCountStats, GcedObjectsStat or
        // RecordedObjectCount, so later metrics never set the sample source or the filter. For
        // example, with [TimeSeries, TimeMetric, TimeSeries], the first TimeSeries supplies the
        // tree, the TimeMetric supplies the filter, and the third is never read.
        for (Metric measure : measures) {
            if (measure instanceof TimeMetric) {
                hasExtraNodes = true;
                exclusionFilter = ((TimeMetric) measure).filter;
            } else if (measure instanceof TimeSeries) {
                final TimeSeries t = (TimeSeries) measure;

                extraNodeSource = t.tree;
                hasExtraNodes = true;
            }

            if (measure instanceof TimeMetric ||
                    measure instanceof ObjectCountStats ||
                    measure instanceof GcedObjectsStat ||
                    measure instanceof RecordedObjectCount) {
                ownWeightNode = new OwnWeightNode(myDb, measure, "", "");
                break;
            }
        }

        this.hasExtraNodes = hasExtraNodes;
        this.extraNodeSource = extraNodeSource;
        this.exclusionFilter = exclusionFilter;

        final TracingMode textFormat = TracingMode.of(timeMode);

        final CallTreeRenderer renderer = new CallTreeRenderer(
                component,
                myDb,
                CallTreeRenderer.CallMode.DIRECT_CALL,
                ownWeightNode,
                textFormat);
        renderer.setTreeModel(this);

        addColumn(new ColumnDefinition<TreeNode>("Call Tree",
                new AllocationComparator(myDb),
                renderer));

        // Column 0 is the call tree, so metric i sits at column i+1. SlotComparator and MeasureRow
        // both index node.values, which is filled in the same order as measures.
        for (int i = 0; i < this.measures.length; i++) {
            final Metric measure = this.measures[i];

            addColumn(new ColumnDefinition<TreeNode>(measure.getName(),
                    new SlotComparator(i),
                    new MeasureRow(i, measure, textFormat),
                    measure.getDescription()));
        }

        // The default sort is on the first metric column.
        setSortColumn(getColumnModel().getColumn(1));
        buildRoots();
    }

    @NotNull
    public final ChainRegistry getSorter() {
        final ChainRegistry sorter = this.sorter;
        if (sorter == null) {
            throw new IllegalStateException("Method must not return null");
        }
        return sorter;
    }

    public final void setSorter(@NotNull ChainRegistry value) {
        if (value == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        this.sorter = value;
    }

    @NotNull
    public com.alvero.snapshot2.SnapshotDatabase getDb() {
        com.alvero.snapshot2.SnapshotDatabase snapshotDatabase = this.myDb;
        if (snapshotDatabase == null) {
            throw new IllegalStateException("Method must not return null");
        }
        return snapshotDatabase;
    }

    /**
     * Combined mode yields one root for frame 0 holding each metric's getCount(0). Otherwise there
     * is one root per thread holding computeFor(thread, 0). Calling it again replaces the root
     * array.
     */
    public final void buildRoots() {
        ArrayList nodes = new ArrayList();

        if (combineThreads) {
            long[] values = new long[measures.length];

            for (int i = 0; i < measures.length; i++) {
                values[i] = measures[i].getCount(0);
            }

            nodes.add(new TreeNode(new CallFrame(0), values));
        } else {
            for (ProfiledThread thread : myDb.getThreads()) {
                long[] values = new long[measures.length];

                for (int i = 0; i < measures.length; i++) {
                    values[i] = measures[i].computeFor(thread, 0);
                }

                nodes.add(new TreeNode(thread, values));
            }
        }

        if (selection != null && !hideSummary) {
            long totalCount = 0;
            long totalSize = 0;

            final HeapSnapshot marker = myDb.getMemoryPart();

            // Only objects without a recorded allocation count toward the summary row.
            for (final BitMarkerIterator i = selection.iterator(); i.advance(); ) {
                final int nodeIndex = i.getMyValue();

                if (!marker.hasAllocatorFrame(nodeIndex)) {
                    totalCount++;
                    totalSize += marker.getShallowSizeRaw(nodeIndex);
                }
            }

            // Example: three selected objects, one of which has an allocator frame, with sizes 16
            // and 24 for the other two, give count 2 and size 40.
            nodes.add(new TreeNode(new AllocationMarker(), totalCount, totalSize));
        }

        rootNodes = (TreeNode[]) nodes.toArray(TreeNode.EMPTY);
    }

    /**
     * For a frame node, adds a key for the frame and each ancestor, following getFrameParent until
     * it returns a negative index. Example: frame 9 with parent 4, whose parent is 0 → keys (t,9),
     * (t,4), (t,0). Nodes of any other kind add nothing.
     */
    public void addNodeKeys(@NotNull HashSet<Object> addedKeyRef, @NotNull TreeNode node) {
        if (addedKeyRef == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        if (node == null) {
            throw new IllegalArgumentException("Parameter 2 must not be null");
        }
        final Object key = node.userObject;

        if (key instanceof CallFrame) {
            final ProfiledThread thread = node.thread;
            final int currentThreadId = thread != null ? thread.id : 0;
            int codePoint = ((CallFrame) key).getIndex();
            final com.alvero.snapshot2.SnapshotDatabase db =
                    myDb;

            while (codePoint >= 0) {
                addedKeyRef.add(ByteUtils.composeLong(currentThreadId, codePoint));
                codePoint = db.getFrameParent(codePoint);
            }
        }
    }

    /**
     * Thread and frame nodes key on composeLong of the node's thread id, or 0 without a thread,
     * and the frame index, or 0 for a thread node. Other nodes fall back to the base-class row
     * key.
     */
    @NotNull
    public Object getNodeKey(@NotNull TreeNode node) {
        if (node == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        final Object key = node.userObject;
        if (key instanceof ProfiledThread || key instanceof CallFrame) {
            final Long result = ByteUtils.composeLong(
                    node.thread != null ? node.thread.id : 0,
                    node.userObject instanceof CallFrame
                            ? ((CallFrame) node.userObject).getIndex()
                            : 0);
            if (result != null) {
                return result;
            }
        } else {
            final Object result = super.getRowKey(node);
            if (result != null) {
                return result;
            }
        }
        throw new IllegalStateException("Method must not return null");
    }

    /**
     * Precondition: thread is null exactly when threads are combined. Child frame order comes from
     * computeSums, using the sorter's analyzer for this thread.
     */
    private TreeNode[] getChildNodes(@Nullable final ProfiledThread thread, final CallFrame callFrame) {
        if (thread == null != combineThreads) {
            Assertions.fail();
        }
        final int frameIndex = callFrame.getIndex();
        final FilterManager source = myDb.getSource();
        int[] childIndexes = source.computeSums(myDb, frameIndex, getSorter().findAnalyzer(thread));

        // Below the root, unless collapsing applies to this frame, direct children whose method is
        // marked own are placed ahead of the computed list.
        if (frameIndex != 0) {
            if (!source.collapse || !source.getIncludedMarks(myDb).isSet(frameIndex)) {
                final IntList childIndexList = new IntList();

                for (int childIndex = myDb.getFrameFirstChild(frameIndex);
                     childIndex != -1;
                     childIndex = myDb.getFrameNextSibling(childIndex)) {
                    if (myDb.getMethodChecked(childIndex).isOwn) {
                        childIndexList.add(childIndex);
                    }
                }

                if (!childIndexList.isEmpty()) {
                    childIndexList.addAll(childIndexes);
                    childIndexes = childIndexList.toArray();
                }
            }
        }

        // Samples are looked up by thread id (0 when combined) and frame index. The TimeSeries
        // tree takes precedence over jeeRecords.
        ArrayList extraSamples;

        if (extraNodeSource != null) {
            extraSamples = extraNodeSource.get(thread != null ? thread.id : 0, frameIndex);
        } else if (hasExtraNodes) {
            extraSamples = myDb.jeeRecords.get(thread != null ? thread.id : 0, frameIndex);
        } else {
            extraSamples = null;
        }

        // One slot per child frame plus one per sample. A skipped sample leaves its slot null.
        TreeNode[] treeNodes = new TreeNode[childIndexes.length + (extraSamples != null ? extraSamples.size() : 0)];
        for (int i = 0; i < childIndexes.length; i++) {
            final int childIndex = childIndexes[i];
            final long[] weights = new long[measures.length];

            for (int j = 0; j < weights.length; j++) {
                final Metric measure = measures[j];

                // Combined mode reads whole-database values, while per-thread mode computes each
                // value for this thread.
                weights[j] = combineThreads
                        ? measure.getCount(childIndex)
                        : measure.computeFor(thread, childIndex);
            }
            treeNodes[i] = thread != null
                    ? new TreeNode(thread, new CallFrame(childIndex), weights)
                    : new TreeNode(new CallFrame(childIndex), weights);
        }

        // set when a sample is skipped and its slot stays empty
        boolean fullNodeListForced = false;

        if (extraSamples != null) {
            for (int i = 0; i < extraSamples.size(); i++) {
                final CpuInterval sample = (CpuInterval) extraSamples.get(i);

                // The filter test depends only on frameIndex, so when it matches, every sample of
                // this frame is skipped.
                if (exclusionFilter != null && exclusionFilter.matches(myDb, frameIndex)) {
                    fullNodeListForced = true;
                } else if (sample.entries.isEmpty()) {
                    fullNodeListForced = true;
                } else {
                    final long[] weights = new long[measures.length];

                    for (int j = 0; j < weights.length; j++) {
                        final Metric measure = measures[j];

                        // Time metrics take totalTime, and TimeSeries takes totalTime × 1000.
                        // Count metrics take the sample count, and the average takes totalTime /
                        // count, for example 600 / 4 = 150. Any other metric stays 0.
                        if (measure instanceof TimeMetric || measure instanceof OwnWeightNode) {
                            weights[j] = sample.totalTime;
                        } else if (measure instanceof TimeSeries) {
                            weights[j] = sample.totalTime * 1000L;
                        } else if (measure instanceof CountMetric || measure instanceof SampleSeries) {
                            weights[j] = sample.count;
                        } else if (measure instanceof AvgTimeMetric) {
                            weights[j] = sample.totalTime / sample.count;
                        }
                    }

                    treeNodes[i + childIndexes.length] = new TreeNode(thread, sample, weights);
                }
            }
        }

        // Nulls are stripped only when a sample was skipped. Otherwise the array is returned as
        // built.
        return fullNodeListForced ? ArrayUtils.removeNulls(treeNodes) : treeNodes;
    }

    @NotNull
    protected TreeNode[] getRootNodes() {
        TreeNode[] treeNodeArray = null;
        final TreeNode[] treeNodeArray1 = rootNodes;
        if (treeNodeArray1 == null) {
            throw new IllegalStateException("Method must not return null");
        } else {
            treeNodeArray = treeNodeArray1;
        }
        return treeNodeArray;
    }

    /**
     * Thread nodes expand from frame 0 for that thread, and frame nodes expand with their own
     * thread, which is null when combined. Summary and sample nodes are leaves, and any other user
     * object type throws.
     */
    @NotNull
    protected TreeNode[] getNodeChildren(@NotNull TreeNode node) {
        if (node == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        TreeNode[] treeNodeArray = null;
        final Object key = node.userObject;
        if (key instanceof ProfiledThread) {
            TreeNode[] nodes = getChildNodes((ProfiledThread) key, new CallFrame(0));
            if (nodes != null) {
                return nodes;
            }
        } else if (key instanceof CallFrame) {
            treeNodeArray = getChildNodes(node.thread, ((CallFrame) key));
            if (treeNodeArray != null) {
                return treeNodeArray;
            }
        } else if (key instanceof AllocationMarker || key instanceof CpuInterval) {
            TreeNode[] treeNodeArray1 = TreeNode.EMPTY;
            treeNodeArray = treeNodeArray1;
            if (treeNodeArray1 != null) {
                return treeNodeArray1;
            }
        } else {
            throw new UnexpectedTypeException(key);
        }
        throw new IllegalStateException("Method must not return null");
    }

    /**
     * Builds the metrics in this order: time, then average (only with extra columns while
     * tracing), then own time when requested, then invocation count (tracing only). Example:
     * tracing with both flags gives [time, avg, own, count]. The time metric takes the CallTimes
     * filter, which the constructor later reads as exclusionFilter.
     */
    public static Metric[] createMeasures(
            final CallTimes callTimes,
            final boolean showExtraColumns,
            final boolean createOwnMetric) {
        final ArrayList<Metric> measures = new ArrayList<Metric>();
        final TimeMetric timeMetric = new TimeMetric(callTimes);

        measures.add(timeMetric);

        timeMetric.filter = callTimes.filter;

        final boolean isTracing = callTimes.getDb().getCpuProfilingMode().isTracing();
        final CountMetric countMetric = new CountMetric(callTimes);

        if (showExtraColumns && isTracing) {
            measures.add(new AvgTimeMetric(timeMetric, countMetric));
        }

        if (createOwnMetric) {
            final Metric myMetric = timeMetric.createOwnMetric();

            measures.add(myMetric);
        }

        if (isTracing) {
            measures.add(countMetric);
        }

        return measures.toArray(Metric.EMPTY);
    }

    /**
     * These overrides adapt the base class's untyped rows by casting them to TreeNode.
     */
    @Override
    @NotNull
    public Object getRowKey(@NotNull Object row) {
        return getNodeKey((TreeNode) row);
    }

    @Override
    public void addRowKeys(@NotNull HashSet set, @NotNull Object row) {
        addNodeKeys(set, (TreeNode) row);
    }

    @Override
    @NotNull
    protected Object[] getChildRows(@NotNull Object row) {
        return getNodeChildren((TreeNode) row);
    }

    @Override
    @NotNull
    protected Object[] getRootRows() {
        return getRootNodes();
    }

    /**
     * Renders one metric's cell, found through its index into both measures and node.values.
     */
    private final class MeasureRow extends AnnotatedLabel {

        private final int measureIndex;

        public MeasureRow(final int measureIndex, @NotNull final Metric measure, @NotNull final TracingMode tracingMode) {
            super(measure, tracingMode);
            if (measure == null) {
                throw new IllegalArgumentException("Parameter 2 must not be null");
            }
            if (tracingMode == null) {
                throw new IllegalArgumentException("Parameter 3 must not be null");
            }
            this.measureIndex = measureIndex;
        }

        @Override
        protected void handleTrace(@NotNull TreeNode node) {
            if (node == null) {
                throw new IllegalArgumentException("Parameter 1 must not be null");
            }
            final Metric measure = measures[measureIndex];
            final Metric.Kind kind = measure.getKind();

            if ((kind == Metric.Kind.CPU_INVOCATION_COUNT ||
                    (kind == Metric.Kind.AVERAGE && !(measure instanceof AvgGcedSizeStat))
                    || kind == Metric.Kind.OWN_WEIGHT) &&
                    (node.userObject instanceof ProfiledThread || node.userObject instanceof CallFrame && ((CallFrame) node.userObject).isRoot())) {
                return;
            }

            if (node.userObject instanceof AllocationMarker && kind == Metric.Kind.OWN_WEIGHT) {
                return;
            }

            setValue(node.values[measureIndex], measure.getRatio());
            appendSymbol(node, myDb, measure);

            if (!showSubtree && measure.isStatic()) {
                // Summary rows, and sample rows under a SampleSeries metric, get no bar.
                if (node.userObject instanceof AllocationMarker) {
                    setBarEnabled(false);
                } else if (measure instanceof SampleSeries && node.userObject instanceof CpuInterval) {
                    setBarEnabled(false);
                } else {
                    if (hideThreadBar &&
                            !combineThreads &&
                            timeMode == SampleKind.CPU &&
                            node.userObject instanceof ProfiledThread) {
                        setBarEnabled(false);
                    }

                    final long value;
                    if (!combineThreads && timeMode == SampleKind.CPU) {
                        value = measure.computeFor(node.thread, 0);
                    } else {
                        value = measure.getCount(0);
                    }

                    if (measure.isStatic()) {
                        setTotal(value / measure.getRatio());
                    }
                }
            }
        }

    }
}
