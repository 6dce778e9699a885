/*
 * Supplies the transfer table with one row per snapshot and three columns: name with its folder,
 * creation time, and file size. Rows are copied from the given list into a private list, handed
 * out as an array, and keyed by each snapshot's index. The Time column is registered as the sorted
 * one. The Name column compares group headers and snapshots by text, ignoring case.
 */
package com.alvero.snapshot;

import com.alvero.ui.CellRendererBase;
import com.alvero.ui.Spacing;
import com.alvero.ui.TextStyles;
import com.alvero.ak.table.AbstractTreeModel;
import com.alvero.ak.table.CellContext;
import com.alvero.ak.table.ColumnDefinition;
import com.alvero.ak.telemetry.ValueFormatter;
import com.alvero.controller.TransferableSnapshot;
import com.alvero.util.StringUtils;
import com.alvero.util.UnexpectedTypeException;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.jetbrains.annotations.NotNull;

final class SnapshotTableModel extends AbstractTreeModel {

  @NotNull
  private final ArrayList<TransferableSnapshot> rows = new ArrayList<>();

  /**
   * The list given at construction. SnapshotPanel returns it for Transfer All, independent of the
   * table's rows.
   */
  @NotNull final List<? extends TransferableSnapshot> snapshots;

  public SnapshotTableModel(@NotNull List<? extends TransferableSnapshot> snapshots) {
    super(TransferableSnapshot.EMPTY);
    this.snapshots = snapshots;
    reloadRows();

    addColumn(new ColumnDefinition<>("Name", new NameComparator(), new NameColumn()));
    // Time and Size compare the raw long fields, so sorting follows the numbers rather than the
    // formatted text.
    addSortedColumn(new ColumnDefinition<>("Time", Comparator.comparingLong((TransferableSnapshot t) -> t.time), new TimeColumn(), "Snapshot creation date/time"));
    addColumn(new ColumnDefinition<>("Size", Comparator.comparingLong((TransferableSnapshot t) -> t.size), new CellRendererBase<TransferableSnapshot>() {
      @Override
      protected final void render(@NotNull CellContext<? extends TransferableSnapshot> context) {
        appendText(ValueFormatter.formatMemory(context.value.size));
      }
    }, "Snapshot file size"));
  }

  private void reloadRows() {
    rows.clear();
    rows.addAll(snapshots);
  }

  @NotNull
  protected TransferableSnapshot[] getRowArray() {
    // Passing a zero-length array makes toArray allocate a new array of the right size, so callers
    // never share the list's storage.
    return rows.toArray(TransferableSnapshot.EMPTY);
  }

  @NotNull
  public Object getIndex(@NotNull TransferableSnapshot i) {
    // The int index is boxed to an Integer so it can serve as the row key that getKey returns. Two
    // snapshots with the same index would get the same key.
    Integer index = i.index;

    return index;
  }

  @NotNull
  @Override
  public Object getKey(@NotNull Object row) {
    return getIndex((TransferableSnapshot)row);
  }

  @NotNull
  @Override
  protected Object[] getElements() {
    return getRowArray();
  }

  private static final class NameColumn extends CellRendererBase<TransferableSnapshot> {
    @Override
    protected final void render(@NotNull CellContext<? extends TransferableSnapshot> context) {
      TransferableSnapshot row = context.value;

      // The part of the name after its last slash or backslash is shown plainly. The rest of the
      // name, minus that part and a trailing backslash, follows in secondary style inside
      // parentheses.
      String fileName = StringUtils.substringAfterLastAny(row.name, "/\\");

      String parentFolder = StringUtils.removeSuffix(StringUtils.removeSuffix(row.name, fileName), "\\");
      appendText(fileName);
      appendGap(Spacing.GAP_SMALL);
      append("(", TextStyles.SECONDARY);
      append(parentFolder, TextStyles.SECONDARY);
      append(")", TextStyles.SECONDARY);
    }
  }

  private static final class TimeColumn extends CellRendererBase<TransferableSnapshot> {
    private void formatTime(long time) {

      appendText(ValueFormatter.formatRelativeDate(time));
    }

    @Override
    protected final void render(@NotNull CellContext<? extends TransferableSnapshot> context) {
      formatTime(context.value.time);
    }
  }

  private static final class NameComparator implements Comparator<Object> {
    private String nameOf(Object row) {
      // Group headers compare by label and snapshots by name, ignoring case, so the Name column
      // can sort either kind of row. Any other row type throws UnexpectedTypeException.
      if (row instanceof GroupHeader) return ((GroupHeader)row).label;
      else if (row instanceof TransferableSnapshot) return ((TransferableSnapshot)row).name;
      else throw new UnexpectedTypeException(row);
    }

    @Override
    public int compare(Object o1, Object o2) {
      return nameOf(o1).compareToIgnoreCase(nameOf(o2));
    }
  }
}
