package com.alvero.snapshot2;

import org.jetbrains.annotations.NotNull;

/**
 * Min or max of a range-like column. For one row it is the column's own value; groups of rows
 * combine these values by the kind.
 */
public final class DerivedField extends PoolObjectCounter {
  public static final DerivedField[] EMPTY = new DerivedField[0];

  @NotNull
  private final ColumnAggregates owner;

  @NotNull
  public final Column column;

  @NotNull
  public final AggregateKind kind;

  DerivedField(@NotNull ColumnAggregates owner, @NotNull Column column, @NotNull String name, @NotNull AggregateKind kind) {
    super(column.table, -1, name);
    this.owner = owner;
    this.column = column;
    this.kind = kind;
  }

  @NotNull
  @Override
  public String getName() {
    return column.getName() + " " + kind.getName();
  }

  @Override
  public boolean isLikeInterval() {
    return false;
  }

  @Override
  public long getValue(int row) {
    return column.getValue(row);
  }
}
