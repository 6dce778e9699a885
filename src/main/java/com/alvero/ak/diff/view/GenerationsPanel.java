/*
 * Panel listing a snapshot's objects grouped by generation, one row per generation with object
 * count, shallow size and retained size. GenerationRows builds the rows by splitting objectSet
 * into one marker per generation and computing each group's sizes through a ParallelExecutor.
 * GenerationComparator and the cell renderers read the generation number from ObjectInfo.payload
 * through getGenerationNumber. GenerationBinding turns the selected row into a
 * GenerationSelection, and the constructor registers help items, that selection and objectSet as
 * context values for other components.
 */
package com.alvero.ak.diff.view;

import com.alvero.actions.ExpandNodeAction;
import com.alvero.actions.MenuBuilder;
import com.alvero.ak.detailtabs.ComponentSource;
import com.alvero.ak.objects.ObjectInfo;
import com.alvero.ak.objects.ObjectInfoComparator;
import com.alvero.ak.objects.ObjectInfoList;
import com.alvero.ak.table.CellContext;
import com.alvero.ak.table.ColumnDefinition;
import com.alvero.ak.table.TreeScrollPane;
import com.alvero.ak.table.TreeTable;
import com.alvero.ak.table.TreeTableBuilder;
import com.alvero.ui.Anchor;
import com.alvero.ui.CellRendererBase;
import com.alvero.ui.Fill;
import com.alvero.ui.GridConstraints;
import com.alvero.ui.HelpTopics;
import com.alvero.ui.IncomingRef;
import com.alvero.ui.ReferrerProvider;
import com.alvero.ui.PopupMenus;
import com.alvero.ui.TopicEntry;
import com.alvero.ak.context.ContextUtil;
import com.alvero.ak.context.DataKeys;
import com.alvero.component.SessionComponent;
import com.alvero.heap.stats.HeapSnapshot;
import com.alvero.heap.stats.ObjectNode;
import com.alvero.heap.stats.SizeCalculator;
import com.alvero.collections.primitive.IntKeyedMap;
import com.alvero.snapshot2.BitMarkerIterator;
import com.alvero.snapshot2.SnapshotDatabase;
import com.alvero.snapshot2.SizeStats;
import com.alvero.util.Checks;
import com.alvero.util.MathUtil;

import java.awt.GridBagLayout;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Shows the list of object generations.
 */
public final class GenerationsPanel extends JPanel implements ComponentSource<ObjectInfo> {

    /**
     * Shown in place of rows when the snapshot format records no generations; which message
     * appears depends on the database type checked in the constructor.
     */
    @NotNull
    public static final String HPROF_NO_GENERATIONS_MESSAGE =
            "HPROF snapshots do not contain information about object generations";
    @NotNull
    public static final String PHD_NO_GENERATIONS_MESSAGE =
            "Portable Heap Dumps do not contain information about object generations";

    /**
     * Package-private so that GenerationBinding and GenerationSelection can reach the snapshot and
     * its database.
     */
    @NotNull
    final HeapSnapshot snapshot;

    @NotNull
    private final TreeTable<ObjectInfo> table;
    /**
     * The set being split; GenerationSelection iterates it again when a selection is collected.
     */
    @NotNull
    final ObjectNode objectSet;
    /**
     * Set only after the table is built, because the binding wraps that table.
     */
    @NotNull
    private final ReferrerProvider<ObjectInfo> generationTree;

    public GenerationsPanel(@NotNull SessionComponent session, @NotNull HeapSnapshot snapshot,
                            @NotNull ObjectNode objectSet) {
        super(new GridBagLayout());
        this.snapshot = snapshot;
        this.objectSet = objectSet;

        // The placeholder becomes the table's name and tells the user why the table is empty:
        // vanilla HPROF, then PHD, then a generic message.
        String placeholder;
        SnapshotDatabase db = snapshot.getDatabase();
        if (db.isHprofVanilla()) {
            placeholder = HPROF_NO_GENERATIONS_MESSAGE;
        } else if (db.isPhd()) {
            placeholder = PHD_NO_GENERATIONS_MESSAGE;
        } else {
            placeholder = "This snapshot does not contain information about object generations";
        }

        // Auto-sort is off, so rows keep the order produced by buildRows until the user sorts;
        // settings are stored under the "generations" key.
        table = new TreeTableBuilder<ObjectInfo>()
                        .withProvider(new GenerationRows())
                        .withName(placeholder)
                        .withSortModeName("Generations")
                        .withHeaderSticky()
                        .setAutoSort(false)
                    .withSettings(session.getSettingsRegistry(), "generations")
                    .build();

        add(new TreeScrollPane(table), new GridConstraints(
                0, 0, 1, 1, 1.0, 1.0, Anchor.CENTER, Fill.BOTH));

        PopupMenus.setActionGroup(table, MenuBuilder.selectionMenu(session, ExpandNodeAction.ExpandMode.NO_EXPAND_FOR_A_LIST));
        generationTree = new GenerationBinding(this, table);

        // Lambdas are registered, not values, so the help list, the current selection and the
        // object set are read at the moment they are requested.
        ContextUtil.putValue(this, DataKeys.BindingsKey, this::getHelpItems);
        ContextUtil.putValue(this, DataKeys.SelectionKey, this::getSelectionHandle);
        ContextUtil.putValue(this, DataKeys.ObjectKey, this::getObjectSet);
    }

    @Override
    @NotNull
    public JComponent getComponent() {
        JComponent it = this;
        assert it != null;
        return it;
    }

    @Override
    @NotNull
    public TreeTable<ObjectInfo> getTreeTable() {
        TreeTable<ObjectInfo> it = table;
        assert it != null;
        return it;
    }

    /**
     * Row source for the table; the column cells get their whole-set base values once here, while
     * the per-generation rows are built in buildRows.
     */
    private final class GenerationRows extends ObjectInfoList {

        
        public GenerationRows() {
            super(null);
            CountValueColumn countCell = new CountValueColumn();
            // The count cell receives the total number of objects in the set as its reference
            // value.
            countCell.setDelay(objectSet.getCount());

            boolean hasGenerations = snapshot.hasGenerations();

            ShallowSizeCell shallowCell = new ShallowSizeCell();
            // Without generations the base falls back to 1, so the whole-set shallow and retained
            // sizes are never computed for a table that will be empty.
            shallowCell.setBaseShallow(hasGenerations ? snapshot.getSizeCalculator().sizeOf(objectSet) : 1);

            RetainedSizeCell retainedCell = new RetainedSizeCell();
            retainedCell.setBaseRetained(hasGenerations ? snapshot.getSizeCalculator().sizeOfSet(objectSet) : 1);

            // The Description column renders the generation name and sorts by name without regard
            // to case.
            addColumn(new ColumnDefinition<>(
                    "Description", new GenerationComparator(false), new GenerationNameCell()));

            addColumn(new ColumnDefinition<>("Objects", new ClassIdComparator(),
                    countCell,
                    "Number of objects"));
            addColumn(new ColumnDefinition<>("Shallow Size", new ShallowSizeComparator(),
                    shallowCell, "Shallow size of objects (in bytes)"));
            addColumn(new ColumnDefinition<>("Retained Size", new RetainedSizeComparator(),
                    retainedCell,
                    "Retained size of objects (in bytes)"));
        }

        @NotNull
        protected ObjectInfo[] buildRows() {
            if (!snapshot.hasGenerations()) {
                ObjectInfo[] it = ObjectInfo.EMPTY;
                assert it != null;
                return it;
            }

            IntKeyedMap<ObjectNode> allByGeneration = new IntKeyedMap<>();
            for (BitMarkerIterator iter = objectSet.iterator(); iter.advance(); ) {
                int objectIndex = iter.getMyValue();
                int generation = snapshot.getGenerationOr(objectIndex);
                ObjectNode set = allByGeneration.get(generation);
                if (set == null) {
                    // Markers are acquired from the snapshot only when a generation is first seen,
                    // so each generation present gets exactly one marker.
                    set = snapshot.acquireMarker();
                    allByGeneration.put(generation, set);
                }
                set.mark(objectIndex);
            }

            ParallelExecutor<ObjectInfo> executor = new ParallelExecutor<>();

            SizeCalculator sizeCalc = snapshot.getSizeCalculator();
            // One task per generation; each ObjectInfo stores the generation as its payload, the
            // group's count and sizes, and MIN_VALUE in its last two fields.
            allByGeneration.forEachEntry((generation, group) -> {
                executor.submitCallable(() -> new ObjectInfo(
                        generation, group.getCount(), sizeCalc.sizeOf(group), sizeCalc.sizeOfSet(group), Integer.MIN_VALUE,
                        Long.MIN_VALUE));
                return true;
            });
            // All submitted tasks are gathered into the row array that is returned.
            ObjectInfo[] it = ObjectInfo.toArray(executor.collectResults());
            assert it != null;
            return it;
        }

        @Override
        @NotNull
        protected Object[] getElements() {
            ObjectInfo[] it = buildRows();
            assert it != null;
            return it;
        }
    }

    /**
     * Orders rows either by generation name, case-insensitive, or, when byNumber is set, by the
     * generation's totalSize in db.generations; the constructor in this panel passes false.
     */
    private final class GenerationComparator extends ObjectInfoComparator {
        public final boolean byNumber;

        public GenerationComparator(boolean useNumericOrder) {
            this.byNumber = useNumericOrder;
        }

        @Override
        public int compareObjects(ObjectInfo o1, ObjectInfo o2) {
            int gen1 = getGenerationNumber(o1);
            int gen2 = getGenerationNumber(o2);
            SnapshotDatabase db = snapshot.getDatabase();
            if (byNumber) {
                SizeStats gen1Size = db.generations.get(gen1);
                SizeStats gen2Size = db.generations.get(gen2);

                // Every compared generation must be present in db.generations; Checks.fail is
                // reached otherwise.
                if (gen1Size == null) {
                    Checks.fail();
                }
                if (gen2Size == null) {
                    Checks.fail();
                }
                return MathUtil.compare(gen1Size.totalSize, gen2Size.totalSize);
            } else {
                return db.getGenerationName(gen1).compareToIgnoreCase(db.getGenerationName(gen2));

            }
        }
    }

    /**
     * Renders the database's range text for the row's generation; a row with a null payload is
     * left without text.
     */
    private final class GenerationDescriptionCell extends CellRendererBase<ObjectInfo> {
        @Override
        protected final void render(@NotNull CellContext<? extends ObjectInfo> cellInfo) {
            assert cellInfo != null;
            Integer gen = getGenerationNumber(cellInfo.value);
            if (gen != null) {
                setText(snapshot.getDatabase().getGenerationRange(gen));
            }
        }
    }

    private final class GenerationNameCell extends CellRendererBase<ObjectInfo> {
        @Override
        protected final void render(@NotNull CellContext<? extends ObjectInfo> cellInfo) {
            assert cellInfo != null;
            Integer gen = getGenerationNumber(cellInfo.value);
            if (gen != null) {
                setText(snapshot.getDatabase().getGenerationName(gen));
            }
        }
    }

    @NotNull
    private List<TopicEntry> getHelpItems() {
        List<TopicEntry> it = List.of(new TopicEntry(
                HelpTopics.GENERATIONS,
                "Generations: distribute objects by time of their creation"));
        assert it != null;
        return it;
    }

    /**
     * Null when the binding has no current entry.
     */
    @Nullable
    private IncomingRef getSelectionHandle() {
        return generationTree.current();
    }

    @NotNull
    private ObjectNode getObjectSet() {
        ObjectNode it = objectSet;
        assert it != null;
        return it;
    }

    /**
     * Unchecked cast of the row payload: a non-Integer payload throws, and a null payload gives
     * null, which the comparator's int unboxing does not accept.
     */
    static Integer getGenerationNumber(ObjectInfo objectInfo) {
        return (Integer) objectInfo.payload;
    }
}
