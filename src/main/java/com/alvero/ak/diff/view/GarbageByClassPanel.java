/*
 * Lists, per class, how many recorded objects were garbage collected with their total and average
 * size, next to how many still exist and their size, narrowed by an optional thread, scope and age
 * range fixed for the panel's lifetime. The inner table model calls
 * AllocationStatsUtil.fillClassStats to fill four maps keyed by ClassRef, takes its rows from the
 * GCed-count map, and each column reads its cell from one map. The panel wraps the table in a
 * scroll pane, attaches a popup menu, and publishes the selected class and a listing action
 * through ContextUtil. The listing action passes the selected class and the same thread, scope and
 * age range to AllocationStatsUtil.markMatching, so listed objects match the row's filters.
 */
package com.alvero.ak.diff.view;

import com.alvero.actions.ExpandNodeAction;
import com.alvero.actions.MenuBuilder;
import com.alvero.ak.context.ContextUtil;
import com.alvero.ak.context.DataKeys;
import com.alvero.ak.detailtabs.ComponentSource;
import com.alvero.ak.objects.TypeOrderComparator;
import com.alvero.ak.table.AbstractTreeModel;
import com.alvero.ak.table.ColumnDefinition;
import com.alvero.ak.table.TreeScrollPane;
import com.alvero.ak.table.TreeTable;
import com.alvero.ak.table.TreeTableBuilder;
import com.alvero.component.SessionComponent;
import com.alvero.heap.stats.AgeRange;
import com.alvero.heap.stats.AllocationStatsUtil;
import com.alvero.heap.stats.AvgGcedSizeStat;
import com.alvero.heap.stats.GcedObjectsStat;
import com.alvero.heap.stats.GcedSizeStat;
import com.alvero.heap.stats.HeapSnapshot;
import com.alvero.heap.stats.ObjectNode;
import com.alvero.collections.primitive.IdentityMap;
import com.alvero.collections.primitive.PackedLong;
import com.alvero.obfuscator.ClassRef;
import com.alvero.snapshot2.ObjectKey;
import com.alvero.snapshot2.ProfiledThread;
import com.alvero.snapshot2.RatioMetric;
import com.alvero.ui.Anchor;
import com.alvero.ui.ColumnCalculator;
import com.alvero.ui.Fill;
import com.alvero.ui.GridConstraints;
import com.alvero.ui.IncomingRef;
import com.alvero.ui.PopupMenus;

import java.awt.GridBagLayout;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class GarbageByClassPanel extends JPanel implements ComponentSource<ClassRef> {

  /**
   * Kept beyond construction because the class column's renderer takes its icons from the session.
   */
  @NotNull private final SessionComponent session;
  @NotNull private final HeapSnapshot heap;
  @NotNull private final TreeTable<ClassRef> table;
  @Nullable private final ProfiledThread filter;
  @Nullable private final ObjectKey scope;
  /**
   * Optional age range applied to both the statistics and the object listing; null leaves age
   * unrestricted as far as this code is concerned.
   */
  @Nullable private final AgeRange gcFilter;

  public GarbageByClassPanel(@NotNull SessionComponent session, @NotNull HeapSnapshot heap, @Nullable ProfiledThread filter,
                             @Nullable ObjectKey scope, @Nullable AgeRange gcFilter) {
    super(new GridBagLayout());

    this.session = session;
    this.heap = heap;
    this.filter = filter;
    this.scope = scope;
    this.gcFilter = gcFilter;

    table = new TreeTableBuilder<ClassRef>()
      .withProvider(new ClassTableModel())
      .withName(heap.getDatabase().isAllocationRecording() ? "No class matches the specified pattern" : "No per-class garbage statistics was recorded in this snapshot")
      .withSortModeName("Allocated objects by class")
      .setAutoSort(false)
      .withSettings(session.getSettingsRegistry(), "garbage-class-list")
      .build();

    // Weights of 1 and Fill.BOTH let the scroll pane fill the panel.
    add(new TreeScrollPane(table), new GridConstraints(0, 0, 1, 1, 1, 1, Anchor.CENTER, Fill.BOTH));

    PopupMenus.setActionGroup(table, MenuBuilder.selectionMenu(session, ExpandNodeAction.ExpandMode.NO_EXPAND_FOR_A_LIST));

    // Method references are stored, so each context lookup returns the class selected at that
    // moment.
    ContextUtil.putValue(this, DataKeys.SourceKey, this::selectedClass);
    ContextUtil.putValue(this, DataKeys.SelectionKey, this::createObjectsAction);
  }

  @Nullable
  private ClassRef selectedClass() {
    return table.getSelectedObject();
  }

  @Override
  @NotNull
  public JComponent getComponent() {
    return this;
  }

  @Override
  @NotNull
  public TreeTable<ClassRef> getTreeTable() {
    return table;
  }

  private final class ClassTableModel extends AbstractTreeModel {

    private final PackedLong<ClassRef> gcCounts = new PackedLong<>();
    private final PackedLong<ClassRef> gcSizes = new PackedLong<>();

    private final IdentityMap<ClassRef> existingCounts = new IdentityMap<>();
    private final PackedLong<ClassRef> existingSizes = new PackedLong<>();

    // scaled by 10 so that DIVIDE_BY_10_0 can show one decimal place
    private long averageGcSize(@NotNull ClassRef ref) {
      // For example, 900 bytes over 3 collected objects gives 9000 / 3 = 3000, displayed as 300.0;
      // a zero count is left to RatioMetric.safeDivide.
      return RatioMetric.safeDivide(gcSizes.getLong(ref) * 10L, gcCounts.getLong(ref));
    }

    public ClassTableModel() {
      super(ClassRef.EMPTY);

      // Class rows sort with TypeOrderComparator and render through ObjectLabelRenderer using the
      // session's icons.
      addColumn(new ColumnDefinition<ClassRef>("Class", new TypeOrderComparator(), new ObjectLabelRenderer(session.getIcons(), true)));

      // Added through addSortedColumn, unlike the others; each calculator casts the row to
      // ClassRef in calculate and reads one map in computeFor.
      addSortedColumn(new ColumnDefinition<ClassRef>("GCed Objects", Comparator.comparingLong(gcCounts::getLong),
                                                   new ColumnCalculator() {
                                                     protected void computeFor(@NotNull ClassRef key) {
                                                       setValue(gcCounts.getLong(key));
                                                     }

                                                     @Override
                                                     protected void calculate(@NotNull Object row) {
                                                       computeFor((ClassRef) row);
                                                     }
                                                   }, GcedObjectsStat.describe()));

      addColumn(new ColumnDefinition<ClassRef>("GCed Size", Comparator.comparingLong(gcSizes::getLong),
                                                new ColumnCalculator() {
                                                  protected void computeFor(@NotNull ClassRef key) {
                                                    setValue(gcSizes.getLong(key));
                                                  }

                                                  @Override
                                                  protected void calculate(@NotNull Object row) {
                                                    computeFor((ClassRef) row);
                                                  }
                                                }, GcedSizeStat.describe()));

      // The comparator and the cell share the ten-times scaling, so sort order matches what is
      // shown.
      addColumn(new ColumnDefinition<ClassRef>("Avg. GCed Size", Comparator.comparingLong(this::averageGcSize),
                                                     new ColumnCalculator(ColumnCalculator.FormatMode.DIVIDE_BY_10_0) {
                                                       protected void computeFor(@NotNull ClassRef key) {
                                                         setValue(averageGcSize(key));
                                                       }

                                                       @Override
                                                       protected void calculate(@NotNull Object row) {
                                                         computeFor((ClassRef) row);
                                                       }
                                                     }, AvgGcedSizeStat.describe()));

      // Existing counts come from an int-valued IdentityMap, so this column compares with
      // comparingInt.
      addColumn(new ColumnDefinition<ClassRef>("Existing Objects", Comparator.comparingInt(existingCounts::get),
                                                       new ColumnCalculator() {
                                                         protected void computeFor(@NotNull ClassRef key) {
                                                           setValue(existingCounts.get(key));
                                                         }

                                                         @Override
                                                         protected void calculate(@NotNull Object row) {
                                                           computeFor((ClassRef) row);
                                                         }
                                                       }, null));

      addColumn(new ColumnDefinition<ClassRef>("Existing Size", Comparator.comparingLong(existingSizes::getLong),
                                                    new ColumnCalculator() {
                                                      protected void computeFor(@NotNull ClassRef key) {
                                                        setValue(existingSizes.getLong(key));
                                                      }

                                                      @Override
                                                      protected void calculate(@NotNull Object row) {
                                                        computeFor((ClassRef) row);
                                                      }
                                                    }, null));
    }

    @NotNull
    protected ClassRef[] computeRows() {
      // The maps belong to the model, so calculators read what the latest call here filled in;
      // getElements triggers it on each request.
      AllocationStatsUtil.fillClassStats(heap.getDatabase(), filter, scope, gcFilter, gcCounts, gcSizes, existingCounts, existingSizes);

      // Rows come only from gcCounts, so a class with existing objects but no entry there gets no
      // row; the list is presized to that map's size.
      final List<ClassRef> keys = new ArrayList<>(gcCounts.size());
      // The visitor returns true for each entry it is given and collects every key it sees.
      gcCounts.forEachEntry((key, value) -> {
        keys.add(key);
        return true;
      });
      // Iteration order of the map decides the initial order; the table's column sort orders it
      // for display.
      return keys.toArray(ClassRef.EMPTY);
    }

    @Override
    @NotNull
    protected Object[] getElements() {
      return computeRows();
    }
  }

  @Nullable
  private IncomingRef createObjectsAction() {
    // The selected class is read once and captured, so the action keeps using this class if the
    // selection later changes; no selection yields no action.
    final ClassRef selected = selectedClass();
    if (selected == null) {
      return null;
    }

    return new IncomingRef() {
      @Override
      public String getTitle() {
        return "Existing objects";
      }

      @Override
      public String getDescription() {
        return "Existing objects";
      }

      @Override
      public void collect(@NotNull ObjectNode root) {
        // The class argument is the row the user picked, while thread, scope and age range are the
        // panel's own filters.
        AllocationStatsUtil.markMatching(heap.getDatabase(), selected, filter, scope, gcFilter, root);
      }
    };
  }
}
