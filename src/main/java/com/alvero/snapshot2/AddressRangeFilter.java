/*
 * Keeps rows whose event start time lies in the inclusive range from..to, after mapping each
 * address to its index through rowIndex. toRanges yields that single range with type -1.
 */
package com.alvero.snapshot2;

public final class AddressRangeFilter extends AbstractObjectFilter {
  public AddressRangeFilter(SnapshotDatabase snapshot, long from, long to) {
    super(snapshot);

    this.from = from;
    this.to = to;
  }

  @Override
  protected boolean matches(int address) {
    int index = myDb.rowIndex.get(address);
    EventTable table = myDb.getTableOrFail(index);
    long time = table.getStartTime(index);
    return inRange(this.from, this.to, time);
  }

  private final long from, to;

  @Override
  public ThreadFilter toRanges() {
    RangeFilter result = new RangeFilter();
    result.addRange(from, to, -1);
    return result;
  }
}
