/*
 * Holds one timeline bar: a table row found through its key, drawn at a depth between pixel
 * columns startX and endX, plus a label fitted beside it. layout runs once per slot. It collects
 * the first failure value along the row's parent chain and puts the formatted duration in front of
 * it. It then keeps, truncates or drops that text to fit the width and records where the label
 * ends. collect follows parent rows through foreign keys until a row of 0.
 */
package com.alvero.ak.ad.cache;

import com.alvero.ak.telemetry.ValueFormatter;
import com.alvero.ui.SwingUtils;
import com.alvero.ui.laf.theme.Theme;
import com.alvero.util.Assertions;
import com.alvero.util.MathUtil;
import com.alvero.util.StringUtils;
import com.alvero.util.UnexpectedTypeException;
import com.alvero.snapshot2.Column;
import com.alvero.snapshot2.EventTable;
import com.alvero.snapshot2.ForeignKeyField;
import com.alvero.snapshot2.SnapshotDatabase;
import com.alvero.snapshot2.StringColumn;
import com.alvero.snapshot2.StackTraceColumn;

import java.awt.FontMetrics;
import java.util.ArrayList;
import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class Slot {
  @NotNull
  final EventTable store;
  /**
   * Mapped to a row number through the database's rowIndex; the constructor requires it to be
   * positive.
   */
  final int key;

  int startX, endX;
  /**
   * Right edge of the drawn label in pixels; it starts equal to startX, so getExtent is just endX
   * until layout places a label.
   */
  int layoutEnd;
  final int depth;

  @Nullable private String name;
  int nameWidth;
  @Nullable private String description;
  boolean loaded;

  Slot(@NotNull EventTable store, int key, int depth, int startX, int endX) {
    if (key <= 0) {
      Assertions.fail();
    }
    if (depth < 0) {
      Assertions.fail();
    }
    if (startX < 0) {
      Assertions.fail();
    }
    if (endX < 0) {
      Assertions.fail();
    }
    if (startX > endX) {
      Assertions.fail();
    }
    this.store = store;
    this.key = key;
    this.depth = depth;
    this.startX = startX;
    this.endX = endX;
    this.layoutEnd = startX;
  }

  @Nullable
  final String getName() {
    return name;
  }

  @Nullable
  String getDescription() {
    return description;
  }

  /**
   * Requires an unlaid slot with no name or description. Leaves both null when no failure value is
   * found or when fewer than minDescriptionWidth pixels remain. Example: width 300, insets 4 and
   * 4, name 40 wide, gap 6 gives descriptionWidth 246; a 200-pixel value fits whole and layoutEnd
   * becomes startX + 254.
   */
  final void layout(@NotNull Labels labels, int width, @NotNull FontMetrics fm) {
    if (loaded) {
      Assertions.fail();
    }
    if (name != null) {
      Assertions.fail();
    }
    if (description != null) {
      Assertions.fail();
    }
    loaded = true;
    labels.clear();
    collect(labels, true);
    if (labels.values.size() == 0) {
      return;
    }
    String value1 = labels.values.get(0);
    Theme.Metrics props = Theme.getMetrics();
    int timelineWidth = width - props.labelInsets.left - props.labelInsets.right;
    String name = ValueFormatter.formatNanosScaled(getDurationNanos());
    int nameWidth = fm.stringWidth(name);
    int descriptionWidth = timelineWidth - nameWidth - props.labelGap;
    int value1Width = fm.stringWidth(value1);
    if (value1Width <= descriptionWidth) {
      this.name = name;
      this.nameWidth = nameWidth;
      description = value1;
      this.layoutEnd = startX + props.labelInsets.left + nameWidth + props.labelGap + value1Width + props.labelInsets.right;
      return;
    }
    // The text does not fit and the room left is too narrow to truncate into, so the slot keeps no
    // label.
    if (descriptionWidth < Theme.getMetrics().minDescriptionWidth) {
      MathUtil.skip();
      return;
    }
    String truncated = truncate(labels, descriptionWidth, fm);
    this.name = name;
    this.nameWidth = nameWidth;
    this.description = truncated;
    this.layoutEnd = startX + props.labelInsets.left + nameWidth + props.labelGap + fm.stringWidth(truncated) + props.labelInsets.right;
  }

  /**
   * Rightmost pixel used by the slot, whichever of bar and label reaches further.
   */
  final int getExtent() {
    return Math.max(endX, layoutEnd);
  }

  /**
   * The first label's column name picks the style: names starting with Path or URI, Name in the
   * table called JNDI, or any name containing Class use truncatePath; others use fitText. A null
   * result from either ends in IllegalStateException.
   */
  @NotNull
  private String truncate(@NotNull Labels labels, int width, @NotNull FontMetrics fm) {
    if (labels.values.size() <= 0) {
      Assertions.fail();
    }
    String value1 = labels.names.get(0);
    String value2 = labels.values.get(0);
    if (value1.startsWith("Path") || value1.startsWith("URI") ||
      (value1.equals("Name") && "JNDI".equals(store.getName())) ||
      value1.contains("Class")) {
      String result = SwingUtils.truncatePath(value2, width, fm);
      if (result != null) {
        return result;
      }
    } else {
      String result = SwingUtils.fitText(value2, width, fm);
      if (result != null) {
        return result;
      }
    }

    throw new IllegalStateException();
  }

  final long getStartTimeMillis() {
    SnapshotDatabase database = store.myDb;
    int row = database.rowIndex.get(key);
    return store.getStartTime(row) / 1000000;
  }

  /**
   * Returns 0 when the table has no end column; otherwise getEndTimeOrDbEnd minus the start time
   * for the same row.
   */
  final long getDurationNanos() {
    if (!store.hasEndColumn()) {
      return 0;
    }
    SnapshotDatabase db = store.myDb;
    int row = db.rowIndex.get(key);
    long startTime = store.getStartTime(row);
    long endTime = store.getEndTimeOrDbEnd(row);
    return endTime - startTime;
  }

  /**
   * Labels must be empty on entry. The first loop adds one line, from the first table in the chain
   * whose failure column has a value for its row; with visibleOnly that is all. Otherwise the
   * second loop appends the displayable columns of every table in the chain. Either way, if
   * nothing was added and some table had a failure column, a Not available line for the first such
   * column is added.
   */
  final void collect(@NotNull Labels labels, boolean visibleOnly) {
    if (labels.names.size() != 0) {
      Assertions.fail();
    }
    if (labels.values.size() != 0) {
      Assertions.fail();
    }

    SnapshotDatabase database = store.myDb;
    int firstRow = database.rowIndex.get(key);
    if (firstRow <= 0) {
      Assertions.fail();
    }

    int row = firstRow;
    Column failure = null;
    Column firstFailure = null;
    EventTable store = this.store;
    while (true) {
      /* failure column */
      failure = store.getFailureColumn();
      if (failure != null) {
        if (firstFailure == null) {
          firstFailure = failure;
        }
        String value;
        if (failure.isCountable()) {
          // Countable failure columns are read as StringColumn, sortable ones as StackTraceColumn;
          // any other kind throws.
          value = ((StringColumn)failure).getStringValue(row);
        } else if (failure.isSortable()) {
          value = ((StackTraceColumn)failure).getStackTraceString(row);
        } else {
          throw new UnexpectedTypeException(failure);
        }
        if (value != null) {
          labels.addLine(failure, value);
          break;
        }
      }
      ForeignKeyField parent = store.getParent();
      // resolveRow gives the parent table's row; 0, like a missing parent, ends the walk.
      row = parent != null ? parent.resolveRow(row) : 0;
      if (row == 0) {
        break;
      }
      store = database.getTable(parent.getTargetIndex());
    }
    if (visibleOnly) {
      labels.addUnavailable(firstFailure);
      return;
    }
    store = this.store;
    row = firstRow;
    while (true) {
      collectLabels(store, row, labels, failure);
      ForeignKeyField parent = store.getParent();
      row = parent != null ? parent.resolveRow(row) : 0;
      if (row == 0) {
        labels.addUnavailable(firstFailure);
        return;
      }
      store = database.getTable(parent.getTargetIndex());
    }
  }

  /**
   * Collects the displayable column values of the given row.
   */
  private static void collectLabels(@NotNull EventTable store, int row, @NotNull Labels labels, @Nullable Column exclude) {
    if (row <= 0) {
      Assertions.fail();
    }

    Collection<? extends Column> allColumns = java.util.Arrays.asList(store.getGenericColumns());
    ArrayList<String> names = labels.names;
    ArrayList<String> values = labels.values;
    int valueIdx;

    for (Column column : allColumns) {
      if (column == exclude) {
        continue;
      }
      // Columns neither countable nor sortable are listed only when range-like, formatted by
      // ValueFormatter.
      if (!column.isCountable() && !column.isSortable()) {
        if (!column.isRangeLike()) continue;
        names.add(column.getName());
        values.add(ValueFormatter.format(column.getValue(row)));
      } else {
        valueIdx = column.getRawValue(row);
        // A raw value of 0 or less means no value for this row; a positive one is looked up with
        // getString for countable columns. Empty strings are then skipped.
        if (valueIdx > 0) {
          String value;
          if (column.isSortable()) {
            StackTraceColumn stringStackTraceColumn = (StackTraceColumn)column;
            value = stringStackTraceColumn.getStackTraceString(row);
          } else {
            value = store.myDb.getString(valueIdx);
          }
          if (StringUtils.isEmpty(value)) {
            continue;
          }

          names.add(column.getName());
          values.add(value);
        }
      }
    }
  }

  /**
   * Parallel lists: names.get(i) is the column name for values.get(i).
   */
  static final class Labels {
    @NotNull final ArrayList<String> names = new ArrayList<>();
    @NotNull final ArrayList<String> values = new ArrayList<>();

    void clear() {
      names.clear();
      values.clear();
    }

    void addLine(@NotNull Column column, @NotNull String text) {
      names.add(column.getName());
      values.add(text);
    }

    /**
     * Adds a Not available line only when a column is given and nothing has been collected yet.
     */
    private void addUnavailable(@Nullable Column column) {
      if (column != null && names.size() <= 0) {
        addLine(column, "Not available");
      }
    }
  }
}
