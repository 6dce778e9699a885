/*
 * Builds a dialog of check boxes for choosing which event-table columns are shown and which are
 * grouped by. The dialog is seeded from a ColumnSelection and written back with applyTo. "Show"
 * boxes are keyed by column name, plus an optional suffix, in ownCheckBoxes, and "Group by" boxes
 * by column name in groupCheckBoxes; ColumnSelection uses the same keys. Every box's action
 * listener reruns updateGroupCheckBoxes. The constructor lays out rows in a fixed order, then sets
 * the check states, adds the panel and syncs the enabled states.
 */
package com.alvero.ak.alarms;

import com.alvero.ui.GridBagPanelBuilder;
import com.alvero.ui.LabelComponent;
import com.alvero.ui.PageDialog;
import com.alvero.ui.RuleLine;
import com.alvero.ui.SwingUtils;
import com.alvero.snapshot2.AggregateColumn;
import com.alvero.snapshot2.AggregateKind;
import com.alvero.snapshot2.DerivedField;
import com.alvero.snapshot2.ColumnAggregates;
import com.alvero.snapshot2.Column;
import com.alvero.snapshot2.EventTable;

import java.awt.BorderLayout;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JCheckBox;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class ColumnSelectionPanel extends PageDialog {
  /**
   * Keys are myName values, with a suffix appended for Min and Max boxes. A later box with the
   * same key replaces the earlier one in the map.
   */
  private final HashMap<String, JCheckBox> ownCheckBoxes = new HashMap<>();
  /**
   * Every key here also has a Show box in ownCheckBoxes, because createGroupCheckBox is only
   * called after createShowCheckBox for the same column. updateGroupCheckBoxes relies on that
   * lookup.
   */
  private final HashMap<String, JCheckBox> groupCheckBoxes = new HashMap<>();

  public ColumnSelectionPanel(@NotNull EventTable model, @NotNull ColumnAggregates categorizer, @NotNull ColumnSelection selection) {
    GridBagPanelBuilder panelBuilder = new GridBagPanelBuilder(10);
    panelBuilder.addSpanning(new LabelComponent("Own columns of the table"));
    panelBuilder.addHorizontalSpanning(new RuleLine());
    Column[] genericColumns = model.getGenericColumns();
    // The blank row separates the heading from the generic column rows and is skipped when there
    // are none.
    if (genericColumns.length != 0) {
      panelBuilder.addBlankRow();
    }
    boolean showInfo = false;
    for (Column column: genericColumns) {
      panelBuilder.addText(column.getName());
      addCheckBox(panelBuilder, createShowCheckBox("Show", column));
      addCheckBox(panelBuilder, createGroupCheckBox(column));
      // Each bucket field gets an extra Show box on the column's row, labelled with its kind name
      // and "(*)". Any such box turns on the footnote below.
      DerivedField[] aggregates = categorizer.getBuckets(column);
      for (DerivedField aggregate: aggregates) {
        addCheckBox(panelBuilder, createShowCheckBox(aggregate.kind.getName() + " (*)", aggregate));
        showInfo = true;
      }
      panelBuilder.newRow();
    }
    if (showInfo) {
      panelBuilder.addBlankRow();
      panelBuilder.addSpanningText("* - will be visible only when grouping by other columns");
    }

    // show/hide
    panelBuilder.addBlankRow();
    addShowOption(panelBuilder, model.startColumn);
    addShowOption(panelBuilder, model.endColumn);
    addShowOption(panelBuilder, model.durationColumn);
    // Node and self totals come from the categorizer rather than the model. A null result is
    // skipped by addShowOption, like the other columns here.
    addShowOption(panelBuilder, categorizer.getNodeTotals(model));
    addShowOption(panelBuilder, categorizer.getSelfTotals(model));
    addShowOption(panelBuilder, model.resourceColumn);

    // Blank rows are added only when a following optional column exists, so missing columns leave
    // no empty gap.
    if (model.primaryColumn != null || model.frameColumn != null) {
      panelBuilder.addBlankRow();
    }
    addOptionalColumn(panelBuilder, model.primaryColumn);
    addOptionalColumn(panelBuilder, model.frameColumn);
    if (model.exceptionColumn != null) {
      panelBuilder.addBlankRow();
    }
    addOptionalColumn(panelBuilder, model.exceptionColumn);

    AggregateColumn[] aggregates = categorizer.getAggregates(model);
    if (aggregates.length != 0) {
      panelBuilder.addBlankRow();
      panelBuilder.addSpanning(new LabelComponent("Statistics for dependent tables"));
      panelBuilder.addHorizontalSpanning(new RuleLine());
      panelBuilder.addBlankRow();
      for (AggregateColumn aggr: aggregates) {
        // Only CNT and SUM aggregates get rows; any other kind is skipped. A range-like SUM named
        // N adds Min and Max boxes keyed N plus the MIN suffix and N plus the MAX suffix, next to
        // its Sum box keyed N.
        if (aggr.kind == AggregateKind.CNT) {
          panelBuilder.addText(aggr.getName());
          addCheckBox(panelBuilder, createShowCheckBox("Show", aggr));
          panelBuilder.newRow();
        } else if (aggr.kind == AggregateKind.SUM) {
          panelBuilder.addText(aggr.getName());
          addCheckBox(panelBuilder, createShowCheckBox("Sum", aggr));
          if (aggr.isRangeLike()) {
            addCheckBox(panelBuilder, createShowCheckBox("Min", aggr, AggregateKind.MIN.suffix));
            addCheckBox(panelBuilder, createShowCheckBox("Max", aggr, AggregateKind.MAX.suffix));
          }
          panelBuilder.newRow();
        }
      }
    }

    // init
    for (Map.Entry<String, JCheckBox> entry: groupCheckBoxes.entrySet()) {
      String name = entry.getKey();
      entry.getValue().setSelected(selection.containsGroup(name));
    }
    for (Map.Entry<String, JCheckBox> entry: ownCheckBoxes.entrySet()) {
      String name = entry.getKey();
      entry.getValue().setSelected(selection.containsOwn(name));
    }
    add(panelBuilder.createPanel(), BorderLayout.CENTER);
    updateGroupCheckBoxes();
  }

  private void addCheckBox(@NotNull GridBagPanelBuilder panelBuilder, @NotNull JCheckBox showCheckBox) {
    // Every check box gets a left inset of 5, which spaces the boxes on one row apart.
    panelBuilder.add(showCheckBox).setInsetLeft(5);
  }

  private void addOptionalColumn(@NotNull GridBagPanelBuilder panelBuilder, @Nullable Column column) {
    if (column == null) {
      return;
    }
    panelBuilder.addText(column.getName());
    addCheckBox(panelBuilder, createShowCheckBox("Show", column));
    addCheckBox(panelBuilder, createGroupCheckBox(column));
    panelBuilder.newRow();
  }

  private void addShowOption(@NotNull GridBagPanelBuilder panelBuilder, @Nullable Column column) {
    if (column == null) {
      return;
    }
    panelBuilder.addText(column.getName());
    addCheckBox(panelBuilder, createShowCheckBox("Show", column));
    panelBuilder.newRow();
  }

  private JCheckBox createShowCheckBox(@NotNull String withText, @NotNull Column column) {
    return createShowCheckBox(withText, column, null);
  }

  private JCheckBox createShowCheckBox(@NotNull String withText, @NotNull Column column, @Nullable String columnSuffix) {
    JCheckBox showCheckBox = createCheckBox(withText);
    // The key uses myName, while the row label comes from getName(). The suffix keeps the Min and
    // Max boxes of one aggregate apart from its Sum box.
    String columnName = columnSuffix == null ? column.myName : column.myName + columnSuffix;
    ownCheckBoxes.put(columnName, showCheckBox);
    return showCheckBox;
  }

  private JCheckBox createGroupCheckBox(@NotNull Column column) {
    JCheckBox groupCheckBox = createCheckBox("Group by");
    String columnName = column.myName;
    groupCheckBoxes.put(columnName, groupCheckBox);
    return groupCheckBox;
  }

  private JCheckBox createCheckBox(@NotNull String withText) {
    JCheckBox checkBox = SwingUtils.createCheckBox(withText);
    checkBox.addActionListener(e -> updateGroupCheckBoxes());
    return checkBox;
  }

  /**
   * A Group by box is disabled, but not unchecked, while its Show box is off. applyTo still
   * records it, and ColumnSelection.getGroupedColumns then drops names that are not also shown.
   */
  private void updateGroupCheckBoxes() {
    for (Map.Entry<String, JCheckBox> entry : groupCheckBoxes.entrySet()) {
      String name = entry.getKey();
      JCheckBox checkBox = entry.getValue();
      checkBox.setEnabled(ownCheckBoxes.get(name).isSelected());
    }
  }

  /**
   * Replaces the selection's whole contents with the checked boxes. Names that have no box in this
   * panel are dropped.
   */
  public void applyTo(@NotNull ColumnSelection selection) {
    selection.clear();
    for (Map.Entry<String, JCheckBox> entry: ownCheckBoxes.entrySet()) {
      if (entry.getValue().isSelected()) {
        selection.addOwn(entry.getKey());
      }
    }
    for (Map.Entry<String, JCheckBox> entry: groupCheckBoxes.entrySet()) {
      if (entry.getValue().isSelected()) {
        selection.addGroup(entry.getKey());
      }
    }
  }
}
