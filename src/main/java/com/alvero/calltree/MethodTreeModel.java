/*
 * Flat table model with one row per traceable method that has an entry in the database's call
 * counts. The first column names the method; the rest come from either the database's invocation
 * counts or a DiffValues object, giving the difference, old and new counts. Each value column
 * pairs a comparator with a MethodMetricColumn that applies the same ToLongFunction to the row's
 * method, so sorting and display use one value. getElements returns listMethods.
 */
package com.alvero.calltree;

import com.alvero.component.SessionComponent;
import com.alvero.snapshot2.MethodInfo;
import com.alvero.snapshot2.SnapshotDatabase;
import com.alvero.ui.ColumnCalculator;
import com.alvero.ui.TracingMode;
import com.alvero.ak.table.AbstractTreeModel;
import com.alvero.ak.table.ColumnDefinition;
import com.alvero.ak.table.ColumnType;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.function.ToLongFunction;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class MethodTreeModel extends AbstractTreeModel {

  public MethodTreeModel(@NotNull SessionComponent session, @NotNull final SnapshotDatabase db,
      @NotNull TracingMode ctx, @Nullable DiffValues diffValues) {
    // MethodInfo.EMPTY serves as the base model's empty element array.
    super(MethodInfo.EMPTY);

    myDb = db;
    addColumn(new ColumnDefinition<MethodInfo>("Name", new AllocationComparator(db), new CallTreeRenderer(session, db,
        CallTreeRenderer.CallMode.METHOD_LIST_CALL_COUNTING, ctx)));

    if (diffValues == null) {
      // The value column, count or difference, is added with addSortedColumn; the old and new
      // columns use plain addColumn.
      addSortedColumn(new ColumnDefinition<MethodInfo>("Invocation Count",
          Comparator.comparingLong(db::getInvocationCount), new MethodMetricColumn(db::getInvocationCount),
          "Method invocation count", ColumnType.VALUE));
    }
    else {
      addSortedColumn(new ColumnDefinition<MethodInfo>("Inv. Count Diff", Comparator.comparingLong(diffValues::getDiff),
          new MethodMetricColumn(diffValues::getDiff, true), "Invocation count difference", ColumnType.VALUE));

      addColumn(new ColumnDefinition<MethodInfo>("Old Inv. Count", Comparator.comparingLong(diffValues::getOldValue),
          new MethodMetricColumn(diffValues::getOldValue), "Old invocation count", ColumnType.VALUE));

      addColumn(new ColumnDefinition<MethodInfo>("New Inv. Count", Comparator.comparingLong(diffValues::getNewValue),
          new MethodMetricColumn(diffValues::getNewValue), "New invocation count", ColumnType.VALUE));
    }

  }

  @NotNull
  protected MethodInfo[] listMethods() {
    final ArrayList<MethodInfo> methods = new ArrayList<>();
    // Rows come from the keys of callCounts; the callback returns true for every entry.
    myDb.callCounts.forEach((key, value) -> {
      MethodInfo mi = myDb.getMethodAt(key);
      // Methods that are not traceable are left out of the list.
      if (mi.isTraceable()) {
        methods.add(mi);
      }
      return true;
    });

    MethodInfo[] result = methods.toArray(MethodInfo.EMPTY);
    if (result == null) {
      throw new IllegalStateException("Method must not return null");
    }
    return result;
  }

  @Override
  @NotNull
  protected Object[] getElements() {
    MethodInfo[] result = listMethods();
    if (result == null) {
      throw new IllegalStateException("Method must not return null");
    }
    return result;
  }

  @NotNull
  private final SnapshotDatabase myDb;

  /**
   * Computes a column's value by applying valueFn to the row's method.
   */
  private static final class MethodMetricColumn extends ColumnCalculator {

    public MethodMetricColumn(@NotNull ToLongFunction<MethodInfo> functor) {
      this(functor, false);
    }

    public MethodMetricColumn(@NotNull ToLongFunction<MethodInfo> functor, boolean isDiff) {
      super(isDiff);

      valueFn = functor;
    }

    protected void computeValue(@NotNull MethodInfo value) {
      setValue(valueFn.applyAsLong(value));
    }

    @Override
    protected void calculate(@NotNull Object value) {
      // Rows of this model are MethodInfo objects, so the cast matches what getElements returns.
      computeValue((MethodInfo) value);
    }

    @NotNull
    private final ToLongFunction<MethodInfo> valueFn;
  }
}
