/*
 * Keeps exactly the rows whose addresses are in the given set, which is kept by reference rather
 * than copied.
 */
package com.alvero.snapshot2;

import com.alvero.collections.primitive.IntSet;

import org.jetbrains.annotations.NotNull;

public final class IndexSetFilter extends AbstractObjectFilter {
  public IndexSetFilter(SnapshotDatabase snapshot, @NotNull IntSet indexSet) {
    super(snapshot);
    this.indexSet = indexSet;
  }

  @Override
  protected boolean matches(int address) {
    return this.indexSet.contains(address);
  }

  /**
   * Turns each member row into its start-to-end interval tagged with the row's primary value; an
   * open event's end becomes Long.MAX_VALUE through getEndTime.
   */
  @Override
  public ThreadFilter toRanges() {
    final RangeFilter result = new RangeFilter();
    indexSet.forEachWhile(address -> {
      SnapshotDatabase snapshot = myDb;
      int index = snapshot.rowIndex.get(address);
      EventTable table = snapshot.getTableOrFail(index);
      result.addRange(table.getStartTime(index), table.getEndTime(index), table.getPrimaryValue(index));
      return true;
    });
    return result;
  }

  private final IntSet indexSet;
}
