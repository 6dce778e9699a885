/*
 * Shows, for each object age range, how many recorded objects were garbage collected and their
 * total and average size, next to how many still exist and their size, all narrowed to one class,
 * one thread and one scope that stay fixed for the panel's lifetime. The inner table model fills
 * four maps keyed by AgeRange through AllocationStatsUtil.fillClassStats, turns their keys into
 * rows, and each column reads its cell from one of those maps. The panel puts the table in a
 * scroll pane, attaches a popup menu, and publishes the selected range plus a listing action
 * through ContextUtil. The listing action calls AllocationStatsUtil.markMatching with the same
 * class, thread and scope as the table, so the objects it lists and the counts shown come from one
 * selection.
 */
package com.alvero.ak.diff.view;

import com.alvero.actions.ExpandNodeAction;
import com.alvero.actions.MenuBuilder;
import com.alvero.ak.context.ContextUtil;
import com.alvero.ak.context.DataKeys;
import com.alvero.ak.detailtabs.ComponentSource;
import com.alvero.ak.table.AbstractTreeModel;
import com.alvero.ak.table.CellContext;
import com.alvero.ak.table.ColumnDefinition;
import com.alvero.ak.table.SortOrder;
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
import com.alvero.ui.CellRendererBase;
import com.alvero.ui.ColumnCalculator;
import com.alvero.ui.Fill;
import com.alvero.ui.GridConstraints;
import com.alvero.ui.HelpTopics;
import com.alvero.ui.IncomingRef;
import com.alvero.ui.PopupMenus;
import com.alvero.ui.Spacing;
import com.alvero.ui.TopicEntry;

import java.awt.GridBagLayout;
import java.util.Comparator;
import java.util.HashSet;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class GarbageByAgePanel extends JPanel implements ComponentSource<AgeRange> {

  @NotNull private final HeapSnapshot heap;
  @NotNull private final TreeTable<AgeRange> table;
  /**
   * These three restrictions may each be null; they are handed unchanged to both fillClassStats
   * and markMatching.
   */
  @Nullable private final ClassRef selectedClass;
  @Nullable private final ProfiledThread filter;
  @Nullable private final ObjectKey scope;

  public GarbageByAgePanel(@NotNull SessionComponent session, @NotNull HeapSnapshot heap, @Nullable ClassRef selectedClass, @Nullable ProfiledThread filter,
                           @Nullable ObjectKey scope) {
    // GridBagLayout holds a single child, the scroll pane added below.
    super(new GridBagLayout());

    this.heap = heap;
    this.selectedClass = selectedClass;
    this.filter = filter;
    this.scope = scope;

    // Auto-sort is off here; the initial order is set by the explicit setColumnSort call at the
    // end of the constructor, and "garbage-by-age" is the key under which the session settings
    // registry stores this table's settings.
    table = new TreeTableBuilder<AgeRange>()
      .withProvider(new AgeTableModel())
      .withName("Nothing to show")
      .withSortModeName("Allocated objects by age")
      .setAutoSort(false)
      .withSettings(session.getSettingsRegistry(), "garbage-by-age")
      .build();

    // Weights of 1 and Fill.BOTH let the scroll pane take all of the panel's space.
    add(new TreeScrollPane(table), new GridConstraints(0, 1, 1, 1, 1, 1, Anchor.CENTER, Fill.BOTH));

    PopupMenus.setActionGroup(table, MenuBuilder.selectionMenu(session, ExpandNodeAction.ExpandMode.NO_EXPAND_FOR_A_LIST));

    // Method references are stored rather than values, so each context lookup reads the table
    // selection at that moment instead of the selection at construction.
    ContextUtil.putValue(this, DataKeys.SessionKey, this::selectedObject);
    ContextUtil.putValue(this, DataKeys.SelectionKey, this::createObjectsAction);
    ContextUtil.attachBinding(this, new TopicEntry(HelpTopics.AgentTopics.AGES, "Ages: how long recorded objects existed"));
    // Column 0 is "Object Age", whose comparator uses maxMillis, so rows start at the youngest
    // range.
    table.setColumnSort(0, SortOrder.ASC);
  }

  @Nullable
  private AgeRange selectedObject() {
    // Null when no row is selected; createObjectsAction relies on that to offer no action.
    return table.getSelectedObject();
  }

  @Override
  @NotNull
  public JComponent getComponent() {
    return this;
  }

  @Override
  @NotNull
  public TreeTable<AgeRange> getTreeTable() {
    return table;
  }

  /**
   * Same column layout as the class panel, keyed by AgeRange. The four maps are filled together by
   * fillClassStats, restricted to selectedClass, the thread and the scope.
   */
  private final class AgeTableModel extends AbstractTreeModel {

    /**
     * Both maps are keyed by age range and filled in one fillClassStats call; they supply the GCed
     * count, GCed size and the average column.
     */
    private final PackedLong<AgeRange> gcCounts = new PackedLong<>();
    private final PackedLong<AgeRange> gcSizes = new PackedLong<>();

    /**
     * Existing counts are read as int through IdentityMap.get, while existing sizes use a long map
     * like the GCed ones.
     */
    private final IdentityMap<AgeRange> existingCounts = new IdentityMap<>();
    private final PackedLong<AgeRange> existingSizes = new PackedLong<>();

    // scaled by 10 so that DIVIDE_BY_10_0 can show one decimal place
    private long averageGcSize(@NotNull AgeRange category) {
      // For example, 250 bytes over 4 collected objects gives 2500 / 4 = 625, displayed as 62.5; a
      // zero count is left to RatioMetric.safeDivide.
      return RatioMetric.safeDivide(gcSizes.getLong(category) * 10L, gcCounts.getLong(category));
    }

    public AgeTableModel() {
      super(AgeRange.EMPTY);

      // Sorting by maxMillis orders ranges by their upper bound; the cell is a small gap followed
      // by the range's own description text.
      addColumn(new ColumnDefinition<AgeRange>("Object Age",
                                       Comparator.comparingLong(range -> range.maxMillis),
                                       new CellRendererBase<AgeRange>() {
                                         @Override
                                         protected final void render(@NotNull CellContext<? extends AgeRange> ctx) {
                                           appendGap(Spacing.GAP_SMALL);
                                           appendText(ctx.value.describe());
                                         }
                                       }));

      // Added through addSortedColumn, unlike the other columns; every calculator below follows
      // one pattern: calculate casts the row object back to AgeRange and computeFor looks it up in
      // one map.
      addSortedColumn(new ColumnDefinition<AgeRange>("GCed Objects", Comparator.comparingLong(gcCounts::getLong),
                                                   new ColumnCalculator() {
                                                     protected void computeFor(@NotNull AgeRange key) {
                                                       setValue(gcCounts.getLong(key));
                                                     }

                                                     @Override
                                                     protected void calculate(@NotNull Object row) {
                                                       computeFor((AgeRange) row);
                                                     }
                                                   }, GcedObjectsStat.describe()));

      addColumn(new ColumnDefinition<AgeRange>("GCed Size", Comparator.comparingLong(gcSizes::getLong),
                                                new ColumnCalculator() {
                                                  protected void computeFor(@NotNull AgeRange key) {
                                                    setValue(gcSizes.getLong(key));
                                                  }

                                                  @Override
                                                  protected void calculate(@NotNull Object row) {
                                                    computeFor((AgeRange) row);
                                                  }
                                                }, GcedSizeStat.describe()));

      // The comparator and the cell both use the scaled average, so sorting matches the displayed
      // figures.
      addColumn(new ColumnDefinition<AgeRange>("Avg. GCed Size", Comparator.comparingLong(this::averageGcSize),
                                                     new ColumnCalculator(ColumnCalculator.FormatMode.DIVIDE_BY_10_0) {
                                                       protected void computeFor(@NotNull AgeRange key) {
                                                         setValue(averageGcSize(key));
                                                       }

                                                       @Override
                                                       protected void calculate(@NotNull Object row) {
                                                         computeFor((AgeRange) row);
                                                       }
                                                     }, AvgGcedSizeStat.describe()));

      // No description object is passed for either existing column, unlike the three GCed columns.
      addColumn(new ColumnDefinition<AgeRange>("Existing Objects", Comparator.comparingInt(existingCounts::get),
                                                       new ColumnCalculator() {
                                                         protected void computeFor(@NotNull AgeRange key) {
                                                           setValue(existingCounts.get(key));
                                                         }

                                                         @Override
                                                         protected void calculate(@NotNull Object row) {
                                                           computeFor((AgeRange) row);
                                                         }
                                                       }, null));

      addColumn(new ColumnDefinition<AgeRange>("Existing Size", Comparator.comparingLong(existingSizes::getLong),
                                                    new ColumnCalculator() {
                                                      protected void computeFor(@NotNull AgeRange key) {
                                                        setValue(existingSizes.getLong(key));
                                                      }

                                                      @Override
                                                      protected void calculate(@NotNull Object row) {
                                                        computeFor((AgeRange) row);
                                                      }
                                                    }, null));
    }

    @NotNull
    protected AgeRange[] computeRows() {
      // The maps are fields of the model, so the column calculators read whatever the latest call
      // here filled in; getElements calls this each time it asks for rows.
      AllocationStatsUtil.fillClassStats(heap.getDatabase(), selectedClass, filter, scope, gcCounts, gcSizes, existingCounts, existingSizes);

      // A set merges the keys of both count maps, so a range with only collected objects or only
      // existing ones still gets a row, and a range in both appears once.
      final HashSet<AgeRange> keys = new HashSet<>();
      for (Object key : gcCounts.keys()) {
        keys.add((AgeRange) key);
      }
      for (Object key : existingCounts.keys()) {
        keys.add((AgeRange) key);
      }
      // HashSet order is unspecified; the displayed order comes from the table's column sort.
      return keys.toArray(AgeRange.EMPTY);
    }

    @Override
    @NotNull
    protected Object[] getElements() {
      // Rows are recomputed from the snapshot database on every request rather than cached.
      return computeRows();
    }
  }

  @Nullable
  private IncomingRef createObjectsAction() {
    // The selection is read once and captured, so the returned action keeps listing this range
    // even if the selection later changes.
    final AgeRange selected = selectedObject();
    if (selected == null) {
      return null;
    }

    // Both title and description are the same fixed text; only collect depends on the captured
    // range.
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
        // The selected range is passed in the age-filter slot of markMatching, which the class
        // panel fills with its gcFilter, and the class argument is selectedClass.
        AllocationStatsUtil.markMatching(heap.getDatabase(), selectedClass, filter, scope, selected, root);
      }
    };
  }
}
