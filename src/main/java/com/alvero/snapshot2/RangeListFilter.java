/*
 * Keeps rows whose start time falls inside any interval of a list, each interval taken from an
 * existing row. In byType mode the row's primary value must also equal the interval's type. Adding
 * an interval invalidates every cache kept by AbstractObjectFilter.
 */
package com.alvero.snapshot2;

import com.alvero.util.Assertions;

import java.util.ArrayList;
import java.util.Arrays;

import org.jetbrains.annotations.NotNull;

/**
* A filter, that only selects the objects, which happen within time intervals
* from a given list
*/
public final class RangeListFilter extends AbstractObjectFilter {
  private final ArrayList<Range> myRanges;
  private final boolean howType;

  public RangeListFilter(SnapshotDatabase snapshot, boolean byType) {
    super(snapshot);
    howType = byType;
    myRanges = new ArrayList<>();
  }

  /**
   * add the time range of the given row to this filter
   * @param index row index
   */
  public void addRange(int index) {
    // The base-class caches are reset together; leaving indicesByTable filled while cachedIndices
    // is null would trip the assertion in computeIndices.
    myRanges.add(new Range(myDb, index));

    computed = false;
    cachedIndices = null;
    Arrays.fill(indicesByTable, null);
  }

  @Override
  protected boolean matches(int address) {
    int index = myDb.rowIndex.get(address);
    EventTable table = myDb.getTableOrFail(index);
    long eventTime = table.getStartTime(index);
    // When howType is false the type is never compared, so 0 is not used.
    int type = howType ? table.getPrimaryValue(index) : 0;

    for (int i = 0; i < myRanges.size(); i++) {
      Range range = myRanges.get(i);
      if (howType && type != range.type) {
        continue;
      }
      if (inRange(range.start, range.end, eventTime)) {
        return true;
      }
    }
    return false;
  }

  @Override
  public ThreadFilter toRanges() {
    RangeFilter result = new RangeFilter();
    for (int i = 0; i < myRanges.size(); i++) {
      Range range = myRanges.get(i);
      // -1 is passed when the intervals are not typed.
      result.addRange(range.start, range.end, howType ? range.type : -1);
    }
    return result;
  }

  private static final class Range {
    final long start;
    final long end;
    final int type;
    /**
     * An open event's end is Long.MAX_VALUE, so its interval has no upper limit; a start after the
     * end fails the assertion.
     */
    public Range(@NotNull SnapshotDatabase snapshot, int index) {
      EventTable table = snapshot.getTableOrFail(index);
      this.start = table.getStartTime(index);
      this.end = table.getEndTime(index);
      if (this.start > this.end) {
        Assertions.fail();
      }
      this.type = table.getPrimaryValue(index);
    }
  }
}
