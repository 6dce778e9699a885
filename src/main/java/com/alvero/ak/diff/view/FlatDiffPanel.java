/*
 * Shows a flat, unnested table of the classes whose object count or shallow size changed between
 * two statistics sets. FlatDiffModel takes the union of both class sets and builds one row per
 * changed class. Each row carries the count delta in threadIndex and the byte delta in sizeDelta.
 * The delta columns and their comparators read those two fields. Selecting a row publishes the
 * class file of its ClassKey under DataKeys.SourceKey.
 */
package com.alvero.ak.diff.view;

import com.alvero.actions.ExpandNodeAction;
import com.alvero.actions.MenuBuilder;
import com.alvero.ak.context.ContextUtil;
import com.alvero.ak.context.DataKeys;
import com.alvero.ak.objects.ObjectInfo;
import com.alvero.ak.objects.ObjectInfoList;
import com.alvero.ak.objects.TypeOrderComparator;
import com.alvero.ak.table.ColumnDefinition;
import com.alvero.ak.table.TreeScrollPane;
import com.alvero.ak.table.TreeTable;
import com.alvero.ak.table.TreeTableBuilder;
import com.alvero.component.SessionComponent;
import com.alvero.heap.stats.ClassKey;
import com.alvero.obfuscator.ClassRef;
import com.alvero.statistics.UsageStatistics;
import com.alvero.ui.Anchor;
import com.alvero.ui.Fill;
import com.alvero.ui.GridConstraints;
import com.alvero.ui.PopupMenus;

import java.awt.GridBagLayout;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class FlatDiffPanel extends JPanel {

  private final @NotNull SessionComponent context;
  /**
   * The earlier statistics set: deltas are subtracted from it, and its totals serve as the column
   * baselines.
   */
  private final @NotNull StatisticsBase before;
  /**
   * The later statistics set; each delta is the after value minus the before value.
   */
  private final @NotNull StatisticsBase after;
  private final @NotNull TreeTable<ObjectInfo> table;

  public FlatDiffPanel(@NotNull SessionComponent context, @NotNull StatisticsBase before, @NotNull StatisticsBase after) {
    super(new GridBagLayout());
    UsageStatistics.registerComponent(this);
    this.context = context;
    this.before = before;
    this.after = after;

    // Auto-sort is off and the settings key is distinct from the tree view's, so each view keeps
    // its own saved table state.
    table = new TreeTableBuilder<ObjectInfo>()
        .withProvider(new FlatDiffModel())
        .withName("No class matches the specified pattern")
        .withSortModeName("Classes")
        .setAutoSort(false)
        .withSettings(context.getSettingsRegistry(), "diff-class-list")
        .build();
    add(new TreeScrollPane(table), new GridConstraints(0, 2, 2, 1, 1.0, 1.0, Anchor.CENTER, Fill.BOTH));

    PopupMenus.setActionGroup(table, MenuBuilder.selectionMenu(context, ExpandNodeAction.ExpandMode.NO_EXPAND_FOR_A_LIST));

    // Resolved on demand from the current selection, so it returns null when nothing is selected.
    ContextUtil.putValue(this, DataKeys.SourceKey, this::selectedReference);
  }

  private @Nullable ClassRef selectedReference() {
    ObjectInfo info = table.getSelectedObject();
    if (info == null) {
      return null;
    }
    // Every row built by FlatDiffModel carries a ClassKey payload, so this cast holds for any
    // selected row.
    ClassKey data = (ClassKey) info.payload;
    return data.getClassFile();
  }

  private final class FlatDiffModel extends ObjectInfoList {
    public FlatDiffModel() {
      // A null filter is passed, unlike the tree model's NonEmptyFilter, because buildRows already
      // drops unchanged classes.
      super(null);
      CountDeltaColumn countColumn = new CountDeltaColumn();
      // Baselines come from the earlier snapshot's totals, so each delta is shown against what
      // existed before.
      countColumn.setBaseline(before.getTotalObjects());
      SizeDeltaColumn sizeColumn = new SizeDeltaColumn();
      sizeColumn.setBaseline(before.getTotalBytes());

      addColumn(new ColumnDefinition<ObjectInfo>("Name", new TypeOrderComparator(), new ObjectLabelRenderer(context.getIcons(), true)));
      // Count delta is the initial sort column.
      addSortedColumn(new ColumnDefinition<ObjectInfo>("Objects (+/-)", new CountDeltaComparator(), countColumn,
                                                       "Differences in number of objects"));
      addColumn(new ColumnDefinition<ObjectInfo>("Size (+/-)", new SizeDeltaComparator(), sizeColumn,
                                                      "Differences in shallow size of objects (in bytes)"));
    }

    protected @NotNull ObjectInfo[] buildRows() {
      HashSet<ClassKey> classes = TreeDiffPanel.collectClasses(before, after);
      // Half the union size is only the starting capacity; the list grows if more classes changed.
      List<ObjectInfo> result = new ArrayList<>(classes.size() / 2);
      for (ClassKey data : classes) {
        // For example, 10 objects before and 7 after give a count delta of -3, and the row is
        // kept.
        int countDelta = after.countFor(data) - before.countFor(data);
        long bytesDelta = after.sizeFor(data) - before.sizeFor(data);
        if (countDelta == 0 && bytesDelta == 0) continue; // not interesting, no changes
        // The last two arguments are the count and byte deltas. CountDeltaColumn and
        // SizeDeltaColumn render threadIndex and sizeDelta.
        result.add(new ObjectInfo(data, 0, 0L, 0L, countDelta, bytesDelta));
      }
      // An empty union, or one where nothing changed, yields an empty array rather than null.
      ObjectInfo[] array = ObjectInfo.toArray(result);
      if (array == null) throw new IllegalStateException("Method must not return null");
      return array;
    }

    @Override
    protected @NotNull Object[] getElements() {
      ObjectInfo[] result = buildRows();
      if (result == null) throw new IllegalStateException("Method must not return null");
      return result;
    }
  }
}
