/*
 * Maps an object id to a narrow range of indices in a sorted id array, so the exact position can
 * be found by searching only that range. Negative and positive ids get separate Segments, and
 * negative ids are negated first so each Segment works on positive offsets from its own base. A
 * Segment is a 65536-entry table whose entry for bucket (id - base) >>> shift holds a start and
 * end index packed with ByteUtils.composeLong, the end being exclusive. shift is the smallest
 * value that makes the span of ids fit the table, and lookup returns 0 when the computed bucket
 * falls outside the table.
 */
package com.alvero.heap.convert;

import com.alvero.snapshot2.ByteUtils;
import com.alvero.util.Assertions;
import com.alvero.util.Logger2.Log;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class OidLookup {
  private static final int TABLE_SIZE = 1 << 16;

  @NotNull private final Segment positiveTable;
  @NotNull private final Segment negativeTable;

  public OidLookup(@Nullable long[] sortedOids) {
    if (sortedOids == null) {
      positiveTable = Segment.EMPTY;
      negativeTable = Segment.EMPTY;
      return;
    }

    // Counts the leading negative ids; with ascending input they form one prefix, and the rest
    // start at index negOids.
    int topIndex = sortedOids.length;
    int negOids = 0;
    while (negOids < topIndex) {
      if (sortedOids[negOids] < 0) {
        negOids++;
        continue;
      }
      break;
    }
    Log.info("oid LUT: negative/positive: " + negOids + "/" + (topIndex - negOids));

    if (negOids > 0) {
      negativeTable = buildNegative(sortedOids, negOids - 1);
    }
    else {
      negativeTable = Segment.EMPTY;
    }

    if (negOids < topIndex) {
      positiveTable = buildPositive(sortedOids, negOids);
    } else {
      positiveTable = Segment.EMPTY;
    }
  }

  @NotNull
  Segment buildPositive(@NotNull long[] sortedOids, int startIndex) {
    long[] table = new long[TABLE_SIZE];
    int ixStart = startIndex;
    int ixEnd = sortedOids.length;

    long oidStart = sortedOids[startIndex];
    long oidEnd = sortedOids[ixEnd - 1];
    int shift = 0;
    // Example: ids 1000 to 301000 span 300000; 300000 >>> 2 is 75000, still too big, and 300000
    // >>> 3 is 37500, so shift becomes 3.
    while (((oidEnd - oidStart) >>> shift) >= table.length) {
      shift++;
    }

    int current = (int)((sortedOids[ixStart] - oidStart) >>> shift);
    // Worked trace for ids 10, 11, 20 with shift 0: i=0 sets table[0]=(0,1) and table[1]=(1,2);
    // i=1 sets table[1]=(1,2) and table[2..10]=(2,3). Buckets that no id hits point at the single
    // next id, so looking up 15 gives (2,3), the index of 20.
    for (int i = ixStart; i < ixEnd - 1; i++) {
      table[current] = ByteUtils.composeLong(ixStart, i + 1);
      int next = (int)((sortedOids[i + 1] - oidStart) >>> shift);
      if (next != current) {
        if (next <= current) {
          Assertions.assertionFailed();
        }
        ixStart = i + 1;
        for (int c = current + 1; c <= next; c++) {
          table[c] = ByteUtils.composeLong(ixStart, ixStart + 1);
        }
        current = next;
      }
    }

    // The last bucket's range so far stops one short of the final id; this widens it to ixEnd and
    // also fills every bucket above it.
    for (int i = current; i < table.length; i++) {
      table[i] = ByteUtils.composeLong(ixStart, ixEnd);
    }

    return new Segment(table, oidStart, shift);
  }

  @NotNull
  Segment buildNegative(@NotNull long[] sortedOids, int maxIndex) {
    long[] table = new long[TABLE_SIZE];
    int ixStart = 0;
    int ixEnd = maxIndex + 1;

    // The base is the negated id closest to zero, so negated ids fall in descending bucket order
    // as the index rises, and the table is filled from high buckets down.
    long oidStart = -sortedOids[maxIndex];
    long oidEnd = -sortedOids[0];
    int shift = 0;
    while (((oidEnd - oidStart) >>> shift) >= table.length) {
      shift++;
    }

    int current = (int)((-sortedOids[ixStart] - oidStart) >>> shift);
    for (int i = ixStart; i < ixEnd - 1; i++) {
      table[current] = ByteUtils.composeLong(ixStart, i + 1);
      int next = (int)((-sortedOids[i + 1] - oidStart) >>> shift);
      if (next != current) {
        if (next >= current) {
          Assertions.assertionFailed();
        }
        ixStart = i + 1;
        for (int c = current - 1; c >= next; c--) {
          table[c] = ByteUtils.composeLong(ixStart, ixStart + 1);
        }
        current = next;
      }
    }

    // Example for ids -30, -20, -5: base 5, table[25]=(0,1), table[24..15]=(1,2),
    // table[14..0]=(2,3), so looking up -7 gives bucket 2 and the range of -5.
    for (int i = current; i >= 0; i--) {
      table[i] = ByteUtils.composeLong(ixStart, ixEnd);
    }

    return new Segment(table, oidStart, shift);
  }

  long lookup(long oid) {
    if (oid < 0) {
      return negativeTable.lookup(-oid);
    }
    return positiveTable.lookup(oid);
  }

  private static final class Segment {
    /**
     * Base 1 satisfies the base > 0 check, and with no entries every index is out of range, so
     * lookup returns 0.
     */
    static final Segment EMPTY = new Segment(new long[0], 1, 0);

    private final long[] values;
    private final int shift;
    private final long base;

    public Segment(@NotNull long[] values, long base, int shift) {
      if (base <= 0) {
        Assertions.assertionFailed();
      }
      this.base = base;
      this.values = values;
      this.shift = shift;
    }

    long lookup(long oid) {
      // The difference is shifted as unsigned and then cast to int, so only results in [0,
      // values.length) reach the table.
      int index = (int)((oid - base) >>> shift);
      if (index < 0 || index >= values.length) {
        return 0;
      }
      return values[index];
    }
  }

}
