package com.alvero.charts;

import com.alvero.ak.ad.graph.TimelineController;
import com.alvero.ak.ad.model.RecordColumn;
import com.alvero.component.SessionComponent;
import com.alvero.snapshot2.SnapshotDatabase;
import com.alvero.snapshot2.ThreadSnapshot;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * One probe of the profiled application, such as a kind of calls or resources, whose counters the
 * telemetry records; it makes the chart sections that show them.
 */
public abstract class Probe implements Emptyable {
  @NotNull
  final SessionComponent session;
  @NotNull
  final SnapshotDatabase myDb;
  @NotNull
  final String myName;

  Probe(@NotNull SessionComponent session, @NotNull SnapshotDatabase profileDb, @NotNull String name) {
    this.session = session;
    this.myDb = profileDb;
    this.myName = name;
  }

  /**
   * Takes the counter with the given field name, numbered index among the probe counters.
   */
  abstract void setCounter(@NotNull String name, int index);

  abstract void addSeries(@NotNull TimelineController<ThreadSnapshot> controller, @NotNull ArrayList<ChartSection> charts);

  /**
   * A counter of the probe: at each telemetry record, the total so far (for example calls made or
   * bytes read) or, for maximum and detail counters, the value of the interval the record ends.
   * Its values are the telemetry series named by the counter's property, tele.counter.id.N.
   */
  public final class Counter {
    private final int seriesId;

    Counter(int index) {
      seriesId = -myDb.getStringIndex("tele.counter.id." + index, false);
    }

    /**
     * The value at a record of the source; a record without it counts as 0.
     */
    public long rawValue(int recordIndex) {
      return Math.max(0, myDb.getTelemetryValue(recordIndex, seriesId));
    }

    /**
     * The text a detail counter names at a record, or null.
     */
    @Nullable
    public String detailAt(int recordIndex) {
      long id = rawValue(recordIndex);
      return id > 0 ? myDb.getString((int) id) : null;
    }

    /**
     * The total at a position of the column.
     */
    public long totalAt(@NotNull RecordColumn<?> column, int position) {
      return rawValue(column.getRecordIndex(position));
    }

    /**
     * The growth of the total over positions from..to-1, including the interval before from: for
     * totals 5, 8, 12 the range 1..3 gives 12 - 5 = 7, and 0..3 gives 12.
     */
    public long rangeDelta(@NotNull RecordColumn<?> column, int from, int to) {
      if (from >= to) {
        return 0;
      }
      return totalAt(column, to - 1) - (from > 0 ? totalAt(column, from - 1) : 0);
    }

    /**
     * The record with the largest value among the records the positions from..to-1 cover, each
     * position covering the records since the one before it; -1 for an empty range. The first
     * of equal values wins.
     */
    public int indexOfMax(@NotNull RecordColumn<?> column, int from, int to) {
      if (from >= to) {
        return -1;
      }
      int first = from > 0 ? column.getRecordIndex(from - 1) + 1 : column.getRecordIndex(0);
      int last = column.getRecordIndex(to - 1);
      int result = -1;
      long max = -1;
      for (int i = first; i <= last; i++) {
        long value = rawValue(i);
        if (value > max) {
          max = value;
          result = i;
        }
      }
      return result;
    }

    /**
     * Whether the counter has the same value at every record, which is also true without records.
     */
    public boolean isFlat() {
      int first = myDb.getFirstIndex();
      if (first < 0) {
        return true;
      }
      long value = rawValue(first);
      for (int i = first + 1, last = myDb.getLastIndex(); i <= last; i++) {
        if (rawValue(i) != value) {
          return false;
        }
      }
      return true;
    }
  }

  /**
   * The average of a sum counter per counted item, for example the mean duration of calls from the
   * call count and the summed duration.
   */
  public static final class CounterRatio {
    @NotNull
    private final Counter count;
    @NotNull
    private final Counter sum;

    public CounterRatio(@NotNull Counter count, @NotNull Counter sum) {
      this.count = count;
      this.sum = sum;
    }

    /**
     * Over positions from..to-1; 0 when nothing was counted.
     */
    public long averageOver(@NotNull RecordColumn<?> column, int from, int to) {
      long n = count.rangeDelta(column, from, to);
      return n > 0 ? sum.rangeDelta(column, from, to) / n : 0;
    }

    /**
     * Over the interval that ends at the position.
     */
    public long averageAt(@NotNull RecordColumn<?> column, int position) {
      return averageOver(column, position, position + 1);
    }
  }
}
