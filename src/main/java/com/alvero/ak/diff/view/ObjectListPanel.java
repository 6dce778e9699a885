/*
 * Builds a Swing tree-table panel that groups the objects of a heap view by a key that a subclass
 * derives from each object address, and shows the object count, shallow size and, in exact mode,
 * retained size for each key. Building the rows scans the view in parallel, merges the partial
 * accumulators into one, and turns each key into an ObjectInfo row kept in a key-to-row map that
 * later refreshes walk. In exact mode, a balloon button over the retained column starts a worker
 * thread that keeps feeding tasks to the size calculator until it is stopped or a limit is
 * reached. Back on the Swing thread, refreshSizes copies newly exact values into the existing rows
 * and re-sorts them. The volatile myStopped flag links the Swing thread, through the Stop button
 * and removeNotify, with that worker loop.
 */
package com.alvero.ak.diff.view;

import com.alvero.actions.ExpandNodeAction;
import com.alvero.actions.MenuBuilder;
import com.alvero.ak.anchor.BalloonPanel;
import com.alvero.ak.context.ContextUtil;
import com.alvero.ak.context.DataKeys;
import com.alvero.ak.dominator.RetainedNode;
import com.alvero.ak.dominator.RetainedSizeCalculator;
import com.alvero.ak.detailtabs.ComponentSource;
import com.alvero.ak.objects.ObjectInfo;
import com.alvero.ak.objects.ObjectInfoComparator;
import com.alvero.ak.objects.ObjectInfoList;
import com.alvero.ak.objects.TypeOrderComparator;
import com.alvero.ak.table.ColumnDefinition;
import com.alvero.ak.table.ColumnModel;
import com.alvero.ak.table.SortOrder;
import com.alvero.ak.table.TreeModel2;
import com.alvero.ak.table.TreeScrollPane;
import com.alvero.ak.table.TreeTable;
import com.alvero.ak.table.TreeTableBuilder;
import com.alvero.component.SessionComponent;
import com.alvero.export.ReportName;
import com.alvero.heap.stats.ClassKey;
import com.alvero.heap.stats.ClassTreeIndex;
import com.alvero.heap.stats.HeapSnapshot;
import com.alvero.heap.stats.MemPackage;
import com.alvero.heap.stats.ObjectNode;
import com.alvero.snapshot2.ChunkedScan;
import com.alvero.snapshot2.ParallelScan;
import com.alvero.ui.ActionButton;
import com.alvero.ui.Anchor;
import com.alvero.ui.ButtonKind;
import com.alvero.ui.SwingUtils;
import com.alvero.ui.Fill;
import com.alvero.ui.GridConstraints;
import com.alvero.ui.Icons;
import com.alvero.ui.IncomingRef;
import com.alvero.ui.PopupMenus;
import com.alvero.ui.ReferrerEntry;
import com.alvero.ui.ReferrerProvider;
import com.alvero.ui.TopicEntry;
import com.alvero.ui.WeakActionListener;
import com.alvero.ui.laf.theme.Theme;
import com.alvero.util.ArrayUtils;
import com.alvero.util.Assertions;
import com.alvero.util.MathUtil;
import com.alvero.util.Settings;
import com.alvero.NamedWorkerThread;
import com.alvero.collections.primitive.IntList;

import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Base panel that lists the entries of a heap view with object count, shallow size and, when exact
 * calculation is allowed, retained size. The retained size is kept in ObjectInfo.retainedSize: a
 * negative value is an estimate, a positive value is exact.
 */
public abstract class ObjectListPanel<GR extends RetainedNode> extends JPanel implements ComponentSource<ObjectInfo> {
    /**
     * Read once when the class loads, with a default of 10. runExactCalculation honours its
     * five-second cutoff only after at least this many entries have become exact during the
     * current run.
     */
    private static final int exactRetainedMinCount = Settings.getInt("exact.retained.size.min.count", 10);

    @NotNull
    private final SessionComponent session;
    @NotNull
    protected final HeapSnapshot snapshot;
    @NotNull
    private final ObjectTableModel model;
    @NotNull
    protected final TreeTable<ObjectInfo> table;
    @NotNull
    protected final ObjectNode heapView;
    /**
     * Null when exactMode is false. refreshSizes and startCalculation dereference it, so they are
     * reached only in exact mode: the constructor refreshes only then, and the calculate button is
     * overlaid on the header only then.
     */
    private final RetainedSizeCalculator<GR> sizeCalculator;
    /**
     * Volatile because the Stop button and removeNotify write it on the Swing thread, while
     * runExactCalculation reads it on the worker thread on every pass of its submit loop.
     */
    private volatile boolean myStopped;
    /**
     * Size of the whole view as reported by sizeOfSet. It is the base total for the retained
     * column and also the floor for estimates: computeRows clamps each value with max(value,
     * -limit). For example, with a limit of 1000, an estimate of -1500 is stored as -1000.
     */
    private final long retainedSizeLimit;
    private final BalloonPanel<JComponent> calcButton;
    private final boolean exactMode;
    /**
     * The buttons receive these listeners only wrapped in WeakActionListener, so these fields keep
     * the lambdas referenced by the panel itself for as long as the panel lives.
     */
    private ActionListener continueAction;
    private ActionListener stopAction;
    private final ActionListener calculateAction;
    /**
     * Becomes true the first time refreshSizes re-sorts. After that, a forced refresh re-sorts
     * only when column 3 is already the sorted column, and otherwise just repaints.
     */
    private boolean refreshPending;

    @NotNull
    private final ReferrerProvider<ObjectInfo> tooltipSource;


    /**
     * Evaluated once, by the constructor, before the subclass constructor body runs. An override
     * must therefore not rely on fields that the subclass initialises itself; the same holds for
     * createCalculator, isSelectionExpanded and addColumns.
     */
    protected boolean isExactCalculationAllowed() {
        return !heapView.isUnreachableOnly();
    }

    /**
     * Called from the constructor only when exact mode is on. The result becomes sizeCalculator
     * and is shared by row building, refreshes and the worker thread.
     */
    protected abstract RetainedSizeCalculator<GR> createCalculator(final ObjectNode heapView);

    /**
     * The argument is a raw object address handed over by the scans in computeRows, collect and
     * markMatching. The result is used as a HashMap key, so it needs consistent equals and
     * hashCode.
     */
    @NotNull
    protected abstract GR getObjectAt(final int idx);

    /**
     * In expanded mode, computeRows places only the keys for which this returns true at the top
     * level. By default that is the root node of the view's class tree.
     */
    protected boolean isRoot(final GR node) {
        return node == heapView.getClassNode().getRoot();
    }

    /**
     * Returning true changes several behaviours at once. Each object is also credited to the keys
     * from getChildren, only root keys become top rows, and the popup menu, auto-expand and
     * auto-sort change. Exact calculation is also limited to rows that are currently expanded.
     */
    protected boolean isSelectionExpanded() {
        return false;
    }

    /**
     * The default version throws for every input. It is called only when isSelectionExpanded
     * returns true, so a subclass that returns true must override it.
     */
    protected GR[] getChildren(@NotNull final GR node) {
        if (node == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        throw new UnsupportedOperationException();
    }

    protected abstract List<? extends TopicEntry> getDetailItems();

    @Nullable
    protected abstract String getNote(final GR node);

    @NotNull
    protected abstract String getShortDescription(final GR node);

    @NotNull
    protected abstract String getDescription(final GR node);

    protected abstract void addColumns(@NotNull final ColumnModel<ObjectInfo> model);

    /**
     * Hook called by computeRows with a fresh set of every key found in the scan, before the
     * ObjectInfo rows are built. The default does nothing.
     */
    protected void onExactSizesComputed(final HashSet<GR> keys) {
    }

    /**
     * The steps run in a fixed order. exactMode, sizeCalculator and retainedSizeLimit must be set
     * before the model is created, because the model constructor reads them to decide whether to
     * add a retained column and which base totals to use.
     */
    public ObjectListPanel(@NotNull final SessionComponent session, @NotNull final String name, @NotNull final HeapSnapshot snapshot, @NotNull final ObjectNode heapView, @NotNull final String settingsKey, @NotNull final ReportName reportName) {
        super(new GridBagLayout());
        if (session == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        if (name == null) {
            throw new IllegalArgumentException("Parameter 2 must not be null");
        }
        if (snapshot == null) {
            throw new IllegalArgumentException("Parameter 3 must not be null");
        }
        if (heapView == null) {
            throw new IllegalArgumentException("Parameter 4 must not be null");
        }
        if (settingsKey == null) {
            throw new IllegalArgumentException("Parameter 5 must not be null");
        }
        if (reportName == null) {
            throw new IllegalArgumentException("Parameter 6 must not be null");
        }
        // Rejects an empty view before any field is set or any scan starts.
        heapView.assertNotEmpty();
        this.session = session;
        this.snapshot = snapshot;
        this.heapView = heapView;
        this.exactMode = this.isExactCalculationAllowed();
        this.sizeCalculator = this.exactMode ? this.createCalculator(heapView) : null;
        this.retainedSizeLimit = this.snapshot.getSizeCalculator().sizeOfSet(heapView);
        this.model = new ObjectTableModel(name);
        final boolean expand = this.isSelectionExpanded();
        // The table draws its rows from the model and stores its layout under settingsKey.
        // Auto-expand and auto-sort follow isSelectionExpanded.
        this.table = new TreeTableBuilder<ObjectInfo>().withProvider(this.model).withName("No class matches the specified pattern").withSortMode(reportName).withHeaderSticky().withSettings(session.getSettingsRegistry(), settingsKey).setAutoExpand(expand).setAutoSort(expand).build();
        this.add(new TreeScrollPane(this.table), new GridConstraints(0, 0, 1, 1, 1.0, 1.0, Anchor.CENTER, Fill.BOTH));
        PopupMenus.setActionGroup(this.table, expand ? MenuBuilder.selectionMenu(session, ExpandNodeAction.ExpandMode.EXPAND_SELECTED) : MenuBuilder.selectionMenu(session, ExpandNodeAction.ExpandMode.NO_EXPAND_FOR_A_LIST));
        // The column indexes are 0 for the name, 1 for Objects, 2 for Shallow Size and 3 for
        // Retained Size, and column 3 exists only in exact mode. refreshSizes(false) copies any
        // sizes that the calculator already knows exactly into the mapped rows.
        if (this.exactMode) {
            this.refreshSizes(false);
            this.table.setColumnSort(3, SortOrder.DESC);
        }
        else {
            this.table.setColumnSort(2, SortOrder.DESC);
        }
        final Icons icons = session.getIcons();
        // The balloon first holds only the Calculate button. calculateAction swaps it for a panel
        // with Continue and Stop, so the first click starts the work and later rounds go through
        // Continue.
        final BalloonPanel<JComponent> balloon = new BalloonPanel<JComponent>(null);
        balloon.setBorderColor(Theme.BORDER_COLOR);
        balloon.setArrowSide(BalloonPanel.Side.BOTTOM);
        balloon.setContentPadding(BalloonPanel.DEFAULT_INSETS);
        balloon.setArrowWidth(19);
        balloon.setArrowPosition(0.62);
        balloon.setShadowSize(0);
        final ActionButton calculateItem = new ActionButton("Calculate exact retained sizes", icons.calculateIcon, "Calculate exact retained sizes for entries with biggest estimated retained size", null) {
            @Override
            protected ButtonKind getKind() {
                return ButtonKind.BALLOON;
            }
        };
        // Each click builds a fresh Continue/Stop pair and replaces continueAction and stopAction,
        // then starts the first round right away with those buttons.
        this.calculateAction = event -> {
            final JPanel panel = SwingUtils.createPanel(new GridBagLayout());
            balloon.setContent(panel);
            final ActionButton stopItem = new ActionButton("Stop", icons.stopIcon, "Stop calculation", null) {
                @Override
                protected ButtonKind getKind() {
                    return ButtonKind.BALLOON;
                }
            };
            final ActionButton continueItem = new ActionButton("Continue calculation", icons.calculateIcon, "Calculate exact retained sizes for remaining entries with biggest estimated retained size", null) {
                @Override
                protected ButtonKind getKind() {
                    return ButtonKind.BALLOON;
                }
            };
            this.continueAction = (event1 -> this.startCalculation(continueItem, stopItem));
            continueItem.addActionListener(new WeakActionListener(this.continueAction));
            // Stop only raises the flag and disables both buttons. The worker stops submitting at
            // its next check, and its finally block later re-enables Continue.
            this.stopAction = (event1 -> {
                this.myStopped = true;
                continueItem.setEnabled(false);
                stopItem.setEnabled(false);
            });
            stopItem.addActionListener(new WeakActionListener(this.stopAction));
            panel.add(continueItem, new GridConstraints(0, 2, 1, 1, 1.0, 0.0, Anchor.EAST, Fill.NONE, new Insets(0, 0, 0, 10)));
            panel.add(stopItem, new GridConstraints(1, 2, 1, 1, 0.0, 0.0, Anchor.WEST, Fill.NONE));
            balloon.setContent(panel);
            this.startCalculation(continueItem, stopItem);
        };
        calculateItem.addActionListener(new WeakActionListener(this.calculateAction));
        balloon.setContent(calculateItem);
        this.calcButton = balloon;
        // Without this overlay the calculate button is never shown, so startCalculation can only
        // be reached in exact mode, where sizeCalculator is non-null.
        if (this.exactMode) {
            this.table.getTreeTableHeader().putOverlay(this.calcButton, 3);
        }
        // For a selected row, builds an entry that titles and describes the row's key and can
        // mark, inside the view, the objects that belong to that key.
        this.tooltipSource = new ReferrerProvider(this.table) {
            protected IncomingRef referrersOf(@NotNull final ObjectInfo info) {
                if (info == null) {
                    throw new IllegalArgumentException("Parameter 1 must not be null");
                }
                final GR node = getObject(info);
                return new ReferrerEntry() {
                    @Override
                    public String getTitle() {
                        return getShortDescription(node);
                    }

                    @Override
                    public String getDescription() {
                        return ObjectListPanel.this.getDescription(node);
                    }

                    @Override
                    public void collect(@NotNull final ObjectNode marks) {
                        if (marks == null) {
                            throw new IllegalArgumentException("Parameter 1 must not be null");
                        }
                        final boolean expanded = ObjectListPanel.this.isSelectionExpanded();
                        new ChunkedScan() {
                            @Override
                            protected boolean visit(final int rawAddress) {
                                final GR candidate = getObjectAt(rawAddress);
                                if (candidate.equals(node) || (expanded && ArrayUtils.contains(getChildren(candidate), node))) {
                                    marks.mark(rawAddress);
                                }
                                return true;
                            }
                        }.runInChunks(ObjectListPanel.this.heapView);
                        marks.intersect(ObjectListPanel.this.heapView);
                    }

                    @Override
                    public void markMatching(@NotNull final ObjectNode marks, @NotNull final ObjectNode exclude) {
                        if (marks == null) {
                            throw new IllegalArgumentException("Parameter 1 must not be null");
                        }
                        if (exclude == null) {
                            throw new IllegalArgumentException("Parameter 2 must not be null");
                        }
                        final boolean expanded = ObjectListPanel.this.isSelectionExpanded();
                        new ChunkedScan() {
                            @Override
                            protected boolean visit(final int rawAddress) {
                                if (exclude.isSet(rawAddress)) {
                                    return true;
                                }
                                final GR candidate = getObjectAt(rawAddress);
                                if (candidate.equals(node) || (expanded && ArrayUtils.contains(getChildren(candidate), node))) {
                                    marks.mark(rawAddress);
                                }
                                return true;
                            }
                        }.runInChunks(ObjectListPanel.this.heapView);
                        marks.intersect(ObjectListPanel.this.heapView);
                    }
                };
            }

            @Override
            protected IncomingRef createEntry(@NotNull final Object obj) {
                if (obj == null) {
                    throw new IllegalArgumentException("Parameter 1 must not be null");
                }
                return this.referrersOf((ObjectInfo) obj);
            }
        };
        // Publishes suppliers in the panel's context: the note for the selected row, the detail
        // items, the tooltip entry and the heap view. Each is evaluated when it is asked for, not
        // now.
        ContextUtil.putValue(this, DataKeys.TextKey, this::getSelectedNote);
        ContextUtil.putValue(this, DataKeys.BindingsKey, this::getSelectedDetails);
        ContextUtil.putValue(this, DataKeys.SelectionKey, this::createTooltip);
        ContextUtil.putValue(this, DataKeys.ObjectKey, this::getView);
    }

    @NotNull
    @Override
    public JComponent getComponent() {
        final JComponent component = this;
        if (component == null) {
            throw new IllegalStateException("Method must not return null");
        }
        return component;
    }

    @NotNull
    @Override
    public TreeTable<ObjectInfo> getTreeTable() {
        final TreeTable<ObjectInfo> table = this.table;
        if (table == null) {
            throw new IllegalStateException("Method must not return null");
        }
        return table;
    }

    @Override
    public void removeNotify() {
        // A running calculation ends at its next check once the panel leaves the component
        // hierarchy.
        this.myStopped = true;
        super.removeNotify();
    }

    /**
     * Runs on the Swing thread. It resets the stop flag and swaps the button states, gathers the
     * pending set (which stays empty in flat mode), and then runs runExactCalculation on a new
     * worker thread. The finally block restores the buttons.
     */
    private void startCalculation(final ActionButton continueButton, final ActionButton stopButton) {
        this.myStopped = false;
        continueButton.setEnabled(false);
        stopButton.setEnabled(true);
        final HashSet<GR> pending = new HashSet<GR>();
        if (this.isSelectionExpanded()) {
            // only entries still estimated and currently expanded in the tree
            for (final Map.Entry<GR, ObjectInfo> entry : this.model.objects.entrySet()) {
                final ObjectInfo info = entry.getValue();
                // Positive sizes are already exact, so those rows are not queued again.
                if (info.retainedSize > 0L) {
                    continue;
                }
                final RetainedNode node = entry.getKey();
                final TreeModel2 treeModel = this.table.getTreeModel();
                if (!treeModel.contains(info)) {
                    continue;
                }
                // Expansion is checked on the instance that the tree model holds, which
                // findEquivalent locates, rather than on the map's own row.
                final ObjectInfo presented = (ObjectInfo) treeModel.findEquivalent(info);
                if (!this.table.isObjectExpanded(presented)) {
                    continue;
                }
                pending.add((GR)node);
            }
        }
        // The thread name includes the panel's hashCode, which tells apart workers started from
        // different panels.
        new NamedWorkerThread("YJP-BiggestFinder-" + this.hashCode()) {
            @Override
            public void run() {
                try {
                    ObjectListPanel.this.model.runExactCalculation(pending);
                }
                finally {
                    // Evaluated on the worker thread, in the finally block, so the buttons are
                    // restored even if the calculation throws. Once the calculator reports nothing
                    // left, the button is hidden and a forced refresh re-sorts by retained size on
                    // the Swing thread.
                    final boolean done = ObjectListPanel.this.sizeCalculator.available(ObjectListPanel.this.isSelectionExpanded()) == 0;
                    SwingUtils.invokeLater(() -> {
                        stopButton.setEnabled(false);
                        continueButton.setEnabled(true);
                        if (done) {
                            ObjectListPanel.this.calcButton.setVisible(false);
                            ObjectListPanel.this.refreshSizes(true);
                        }
                    });
                }
            }
        }.start();
    }

    /**
     * Orders rows by the magnitude of their retained size. For equal magnitudes, compare(500,
     * -500) returns -1 and compare(-500, 500) returns 1. Otherwise -800 against 600 compares 800
     * with 600 through MathUtil.compare.
     */
    public static final class RetainedSizeComparator extends ObjectInfoComparator {
        @Override
        public int compareObjects(final ObjectInfo o1, final ObjectInfo o2) {
            final long s1 = o1.retainedSize;
            final long s2 = o2.retainedSize;
            if (s1 == s2) {
                return 0;
            }
            // an exact size sorts above an estimate of the same magnitude
            if (Math.abs(s1) == Math.abs(s2)) {
                return (s1 < 0L) ? 1 : -1;
            }
            return MathUtil.compare(Math.abs(s1), Math.abs(s2));
        }

        @Override
        public int compare(final Object o1, final Object o2) {
            return this.compareObjects((ObjectInfo) o1, (ObjectInfo) o2);
        }
    }

    private final class ObjectTableModel extends ObjectInfoList {
        /**
         * Maps each key to its row from the latest computeRows, including keys that are not
         * top-level rows in expanded mode. It is cleared at the start of each rebuild.
         * refreshSizes updates the rows in place, and startCalculation and getChildRows look rows
         * up here.
         */
        private final HashMap<GR, ObjectInfo> objects = new HashMap<GR, ObjectInfo>();

        /**
         * Runs inside the panel constructor. The columns are added in a fixed order: name, Objects
         * as the sorted column, Shallow Size, Retained Size only in exact mode, and then the
         * subclass columns. Subclass columns therefore start at index 3 or 4.
         */
        public ObjectTableModel(final String name) {
            super(null);
            final CountValueColumn countColumn = new CountValueColumn();
            // The count cell receives the view's total object count, and the shallow cell receives
            // the view's total shallow size, as their base values.
            countColumn.setDelay(ObjectListPanel.this.heapView.getCount());
            final ShallowSizeCell shallowCell = new ShallowSizeCell();
            shallowCell.setBaseShallow(ObjectListPanel.this.snapshot.getSizeCalculator().sizeOf(ObjectListPanel.this.heapView));
            final RetainedSizeCell retainedCell = new RetainedSizeCell() {
                @Override
                protected void renderRetained(@NotNull final ObjectInfo info) {
                    if (info == null) {
                        throw new IllegalArgumentException("Parameter 1 must not be null");
                    }
                    // For example, -2048 renders as the prefix ≈ followed by 2048, and 2048
                    // renders without the prefix. Both are shown against baseRetained.
                    final long retainedSize = info.retainedSize;
                    // negative values are estimates
                    if (retainedSize < 0L) {
                        this.addPrefix("\u2248 ");
                    }
                    this.setValue(Math.abs(retainedSize));
                    this.setTotal(this.baseRetained);
                }
            };
            retainedCell.setBaseRetained(ObjectListPanel.this.retainedSizeLimit);
            this.addColumn(new ColumnDefinition<ObjectInfo>(name, new TypeOrderComparator(), new ObjectLabelRenderer(ObjectListPanel.this.session.getIcons(), !ObjectListPanel.this.isSelectionExpanded())));
            this.addSortedColumn(new ColumnDefinition<ObjectInfo>("Objects", new ClassIdComparator(), countColumn, "Number of objects"));
            this.addColumn(new ColumnDefinition<ObjectInfo>("Shallow Size", new ShallowSizeComparator(), shallowCell, "Shallow size of objects (in bytes)"));
            if (ObjectListPanel.this.exactMode) {
                this.addColumn(new ColumnDefinition<ObjectInfo>("Retained Size", new RetainedSizeComparator(), retainedCell, "Retained size of objects (in bytes)"));
            }
            ObjectListPanel.this.addColumns(this.getColumnModel());
        }

        protected boolean isRowVisible(@NotNull final ObjectInfo info) {
            if (info == null) {
                throw new IllegalArgumentException("Parameter 1 must not be null");
            }
            // In flat mode every row is visible. In expanded mode the superclass version decides,
            // called directly rather than through the isElementVisible override below, which would
            // loop back here.
            return !ObjectListPanel.this.isSelectionExpanded() || super.isElementVisible((Object) info);
        }

        @NotNull
        protected ObjectInfo[] computeRows() {
            // Clearing the map first means that keys missing from this scan have no row
            // afterwards, and child lookups do not find them either.
            this.objects.clear();
            final boolean expanded = ObjectListPanel.this.isSelectionExpanded();
            // ParallelScan obtains its accumulators from createResult and returns them from
            // collect as a list. That list is merged below on the calling thread.
            final ArrayList<ObjectAccumulator> batches = new ParallelScan<ObjectAccumulator>() {
                @Override
                protected boolean accept(final int rawAddress, @NotNull final ObjectAccumulator acc) {
                    if (acc == null) {
                        throw new IllegalArgumentException("Parameter 2 must not be null");
                    }
                    final GR key = getObjectAt(rawAddress);
                    final long shallowSize = ObjectListPanel.this.snapshot.getShallowSizeRaw(rawAddress);
                    acc.addSizes(key, 1, shallowSize);
                    // For example, a 24-byte object whose key has two children adds a count of 1
                    // and 24 bytes to three entries. An expanded-mode total can therefore exceed
                    // the number of objects in the view.
                    if (expanded) {
                        for (final RetainedNode child : ObjectListPanel.this.getChildren(key)) {
                            acc.addSizes((GR)child, 1, shallowSize);
                        }
                    }
                    return true;
                }

                @Override
                @NotNull
                protected ObjectAccumulator createResult() {
                    final ObjectAccumulator acc = new ObjectAccumulator();
                    if (acc == null) {
                        throw new IllegalStateException("Method must not return null");
                    }
                    return acc;
                }
            }.collect(ObjectListPanel.this.heapView);
            // An empty result list is sent to Assertions.fail before the first element is taken.
            if (batches.isEmpty()) {
                Assertions.fail();
            }
            // The first batch collects the merged result, and every other batch is added into it
            // key by key. For example, counts of 3 and 5 for one key give 8, and the sizes are
            // summed the same way.
            final ObjectAccumulator res = batches.get(0);
            for (final ObjectAccumulator batch : batches) {
                if (batch == res) {
                    continue;
                }
                for (final Map.Entry<GR, EntryStats> entry : batch.stats.entrySet()) {
                    final GR key = entry.getKey();
                    final EntryStats stats = entry.getValue();
                    res.addSizes(key, stats.count, stats.size);
                }
            }
            ObjectListPanel.this.onExactSizesComputed(res.keys());
            final ArrayList<ObjectInfo> resultList = new ArrayList<ObjectInfo>(res.stats.size());
            for (final Map.Entry<GR, EntryStats> entry : res.stats.entrySet()) {
                final GR key = entry.getKey();
                final EntryStats stats = entry.getValue();
                final int count = stats.count;
                final long shallow = stats.size;
                final long retained;
                // A positive value passes through unchanged, and a negative estimate is clamped at
                // minus the view's total. Without a calculator the value is -1, which reads as an
                // estimate, and the retained column does not exist in that mode.
                if (ObjectListPanel.this.sizeCalculator != null) {
                    retained = Math.max(ObjectListPanel.this.sizeCalculator.getRetainedSize(key), -ObjectListPanel.this.retainedSizeLimit);
                }
                else {
                    retained = -1L;
                }
                final ObjectInfo info = new ObjectInfo(key, count, shallow, retained, -1, -1L);
                this.objects.put(key, info);
                // Every key gets a map entry, but in expanded mode only root keys appear at the
                // top level. The rest are reached through getChildRows.
                if (expanded) {
                    if (ObjectListPanel.this.isRoot(key)) {
                        resultList.add(info);
                    }
                }
                else {
                    resultList.add(info);
                }
            }
            final ObjectInfo[] array = ObjectInfo.toArray(resultList);
            if (array == null) {
                throw new IllegalStateException("Method must not return null");
            }
            return array;
        }

        @NotNull
        protected ObjectInfo[] getChildRows(@NotNull final ObjectInfo object) {
            if (object == null) {
                throw new IllegalArgumentException("Parameter 1 must not be null");
            }
            final RetainedNode parent = getObject(object);
            if (parent instanceof MemPackage) {
                final MemPackage pkg = (MemPackage)parent;
                final ArrayList<ObjectInfo> childList = new ArrayList<ObjectInfo>();
                final ClassTreeIndex index = ObjectListPanel.this.heapView.getClassNode();
                for (final ClassKey cls : index.getClassesOf(pkg)) {
                    final ObjectInfo info = this.objects.get(cls);
                    if (info != null) {
                        childList.add(info);
                    }
                }
                for (final MemPackage subpkg : index.getChildren(pkg)) {
                    final ObjectInfo info2 = this.objects.get(subpkg);
                    if (info2 != null) {
                        childList.add(info2);
                    }
                }
                final ObjectInfo[] array = ObjectInfo.toArray(childList);
                if (array != null) {
                    return array;
                }
            }
            else {
                final ObjectInfo[] array2 = ObjectInfo.EMPTY;
                if (array2 != null) {
                    return array2;
                }
            }
            throw new IllegalStateException("Method must not return null");
        }

        /**
         * Computes exact sizes on a pool of tasks until there is nothing left, the user stops, the
         * panel is removed, the snapshot is closed, or the time limit is reached.
         */
        public void runExactCalculation(final HashSet<GR> pending) {
            final boolean expanded = ObjectListPanel.this.isSelectionExpanded();
            // Snapshot of the work available at the start. Progress for the time cutoff is
            // measured as this value minus the current remaining count.
            final int totalCount = ObjectListPanel.this.sizeCalculator.available(expanded);
            final long startTime = System.currentTimeMillis();
            final TaskBatch tasks = new TaskBatch();
            while (true) {
                // A non-zero result means some tasks finished since the last pass. A refresh is
                // then posted at the end of this pass, so the table updates while the work
                // continues.
                final boolean pruned = tasks.pruneDone() != 0;
                boolean fork = false;
                // Keeps up to poolSize tasks in flight, each of which asks the calculator to
                // release one more piece of work for the pending set. The stop conditions are
                // checked again before every submission.
                while (tasks.pendingCount() < ParallelExecutor.poolSize) {
                    final int remaining = ObjectListPanel.this.sizeCalculator.available(expanded);
                    // stop after 5 seconds once enough entries have been computed
                    if (remaining == 0 || ObjectListPanel.this.myStopped || ObjectListPanel.this.snapshot.getDatabase().isDisposed() || (System.currentTimeMillis() - startTime >= 5000L && totalCount - remaining >= ObjectListPanel.exactRetainedMinCount)) {
                        fork = false;
                        break;
                    }
                    tasks.submit(() -> ObjectListPanel.this.sizeCalculator.release(expanded, pending));
                    fork = true;
                }
                // Returns only when nothing new was submitted and no task is still pending.
                // Otherwise it waits 500 ms so that running tasks can finish before the next pass.
                if (!fork) {
                    if (tasks.pendingCount() == 0) {
                        return;
                    }
                    MathUtil.pause(500L);
                }
                if (pruned) {
                    // Posted to the Swing thread because refreshSizes changes rows and sorts the
                    // table.
                    SwingUtils.invokeLater(() -> ObjectListPanel.this.refreshSizes(true));
                }
            }
        }

        @Override
        protected boolean isElementVisible(@NotNull final Object obj) {
            if (obj == null) {
                throw new IllegalArgumentException("Parameter 1 must not be null");
            }
            // Both visibility paths go through isRowVisible, so the flat and expanded rules live
            // in one place.
            return this.isRowVisible((ObjectInfo) obj);
        }

        @Override
        @NotNull
        protected Object[] childrenOf(@NotNull final Object obj) {
            if (obj == null) {
                throw new IllegalArgumentException("Parameter 1 must not be null");
            }
            // Child rows come only from the key map, so they reflect the latest computeRows scan.
            final ObjectInfo[] array = this.getChildRows((ObjectInfo) obj);
            if (array == null) {
                throw new IllegalStateException("Method must not return null");
            }
            return array;
        }

        @Override
        @NotNull
        protected Object[] getElements() {
            // Each call runs a full parallel scan of the view and rebuilds the key map.
            final ObjectInfo[] array = this.computeRows();
            if (array == null) {
                throw new IllegalStateException("Method must not return null");
            }
            return array;
        }
    }

    /**
     * Must run on the Swing thread and only in exact mode, since it dereferences sizeCalculator.
     * Each row that is still an estimate takes the calculator's value once that value turns
     * positive; for example, a row at -4096 becomes 3500 when the calculator reports 3500. Rows
     * that are already exact stay as they are.
     */
    private void refreshSizes(final boolean force) {
        for (final Map.Entry<GR, ObjectInfo> entry : this.model.objects.entrySet()) {
            final ObjectInfo info = entry.getValue();
            if (info.retainedSize > 0L) {
                continue;
            }
            final long retainedSize = this.sizeCalculator.getRetainedSize(entry.getKey());
            if (retainedSize <= 0L) {
                continue;
            }
            info.retainedSize = retainedSize;
        }
        // A re-sort happens whenever column 3 is the sorted column, or on the first forced call.
        // In every other case only a repaint shows the new values.
        if (this.table.getSortedColumn() == 3 || (force && !this.refreshPending)) {
            this.refreshPending = true;
            if (!this.exactMode) {
                Assertions.fail();
            }
            this.table.setColumnSort(3, SortOrder.DESC);
        }
        else {
            this.table.repaint();
        }
    }

    @Nullable
    private IncomingRef createTooltip() {
        return this.tooltipSource.current();
    }

    @Nullable
    private String getSelectedNote() {
        // Returns null when no row is selected. Otherwise it asks the subclass for the note of
        // that row's key.
        final ObjectInfo selectedItem = this.getSelectedItem();
        return (selectedItem != null) ? this.getNote(this.getObject(selectedItem)) : null;
    }

    @NotNull
    private List<? extends TopicEntry> getSelectedDetails() {
        final List<? extends TopicEntry> items = this.getDetailItems();
        if (items == null) {
            throw new IllegalStateException("Method must not return null");
        }
        return items;
    }

    @NotNull
    private ObjectNode getView() {
        final ObjectNode heapView = this.heapView;
        if (heapView == null) {
            throw new IllegalStateException("Method must not return null");
        }
        return heapView;
    }

    private ObjectInfo getSelectedItem() {
        return this.table.getSelectedObject();
    }

    @NotNull
    final GR getObject(@NotNull final ObjectInfo info) {
        if (info == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        // Unchecked cast of the row's payload. A payload that is not a GR fails only where the
        // result is used.
        final GR node = (GR)info.payload;
        if (node == null) {
            throw new IllegalStateException("Method must not return null");
        }
        return node;
    }

    /**
     * Holds per-key totals for one scan result in a plain HashMap with no locking. The merge in
     * computeRows reads these maps only after collect returns.
     */
    private class ObjectAccumulator {
        final HashMap<GR, EntryStats> stats;

        private ObjectAccumulator() {
            this.stats = new HashMap<GR, EntryStats>();
        }

        @NotNull
        private EntryStats statsFor(@NotNull final GR key) {
            if (key == null) {
                throw new IllegalArgumentException("Parameter 1 must not be null");
            }
            // The first sighting of a key creates zeroed stats, so callers can always add to the
            // result.
            final EntryStats result = this.stats.computeIfAbsent(key, k -> new EntryStats());
            if (result == null) {
                throw new IllegalStateException("Method must not return null");
            }
            return result;
        }

        /**
         * Adds the given count and shallow size to the key's running totals. Both the scan and the
         * merge use it, so partial results add up the same way as single objects.
         */
        public void addSizes(@NotNull final GR key, final int count, final long shallowSize) {
            if (key == null) {
                throw new IllegalArgumentException("Parameter 1 must not be null");
            }
            final EntryStats st = this.statsFor(key);
            final EntryStats entryStats = st;
            entryStats.count += count;
            final EntryStats entryStats2 = st;
            entryStats2.size += shallowSize;
        }

        /**
         * Counts one more object for the key and appends the note to its referrer list, creating
         * the list on first use.
         */
        public void addReferrer(@NotNull final GR key, final int note) {
            if (key == null) {
                throw new IllegalArgumentException("Parameter 1 must not be null");
            }
            final EntryStats st = this.statsFor(key);
            final EntryStats entryStats = st;
            ++entryStats.count;
            if (st.referrers == null) {
                st.referrers = new IntList();
            }
            st.referrers.add(note);
        }

        /**
         * A null list is ignored. The first non-null list is stored as the caller's own instance,
         * and later lists are appended into it, so that first list grows with each later call.
         */
        public void addReferrers(@NotNull final GR key, @Nullable final IntList referrers) {
            if (key == null) {
                throw new IllegalArgumentException("Parameter 1 must not be null");
            }
            if (referrers == null) {
                return;
            }
            final EntryStats st = this.statsFor(key);
            if (st.referrers == null) {
                st.referrers = referrers;
            }
            else {
                st.referrers.addAll(referrers);
            }
        }

        @NotNull
        public HashSet<GR> keys() {
            // Returns a copy, so the caller gets a set that is independent of the accumulator's
            // map.
            return new HashSet<GR>(this.stats.keySet());
        }
    }

    /**
     * Totals for one key: the number of objects, their summed shallow bytes, and a referrer list
     * that stays null until something is added.
     */
    private static class EntryStats {
        int count;
        long size;
        @Nullable
        IntList referrers;
    }
}
