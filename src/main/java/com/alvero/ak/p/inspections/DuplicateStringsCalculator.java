/*
 * Finds groups of string objects with identical text and measures how much memory the extra copies
 * take. The constructor runs in three progress phases. First it marks the string instances among
 * the given nodes and collects their nonzero sizes. Then it sorts them by size and buckets the ids
 * by text. Finally it keeps only the groups that have at least minDuplicates members and whose
 * waste reaches minSize. All kept groups go into a single DuplicateStringsGroup result, with one
 * DuplicateStringEntry per text; Phd heap databases yield no results.
 */
package com.alvero.ak.p.inspections;

import com.alvero.collections.primitive.IntList;
import com.alvero.collections.primitive.IntSet;
import com.alvero.snapshot2.BitMarkerIterator;
import com.alvero.heap.stats.HeapSnapshot;
import com.alvero.heap.stats.ObjectNode;
import com.alvero.heap.stats.OopsWidth;
import com.alvero.ui.ProgressMonitor;
import com.alvero.ak.heapview.ObjectRange;
import com.alvero.util.Checks;
import com.alvero.util.CollectionUtils;
import com.alvero.util.MathUtil;
import com.alvero.util.UnexpectedTypeException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

final class DuplicateStringsCalculator implements ResultProvider {
  private final HeapInspection.InspectionResult[] results;

  public DuplicateStringsCalculator(HeapSnapshot mem, ObjectNode nodes, int minDuplicates, final int minSize) {
    if (mem.getDatabase().isPhd()) {
      results = HeapInspection.InspectionResult.EMPTY3;
      return;
    }

    ProgressMonitor monitor = ProgressMonitor.getInstance();

    final ObjectNode stringNodes = mem.acquireMarker();
    for (BitMarkerIterator it = nodes.iterator(); it.advance(); ) {
      int id = it.getMyValue();
      if (mem.isStringInstance(id)) {
        stringNodes.mark(id);
      }
    }

    // Sized for every marked string. count tracks how many slots are filled, because strings whose
    // size is 0 are left out.
    final IndexedSize[] indexSizePairs = new IndexedSize[stringNodes.getCount()];
    int count = 0;

    monitor.setRange(1, 9);
    try {
      ProgressMonitor.NodeIterator it = monitor.iterate(stringNodes);
      while (it.hasNext()) {
        int stringNode = it.next();

        long size = mem.getSizeOf(stringNode);
        if (size != 0) {
          indexSizePairs[count++] = new IndexedSize(stringNode, size);
        }
      }
    } finally {
      monitor.finish();
    }

    // Only the filled prefix is sorted, ascending by size, so the ids within each text group are
    // added in that order.
    Arrays.sort(indexSizePairs, 0, count, Comparator.comparingLong(o -> o.retainedSize));

    // Maps each text to the ids of the strings holding it. A string for which readString returns
    // null is dropped.
    HashMap<String, IntList> stringDuplicates = new HashMap<>(count, 1);

    ProgressMonitor.Counter progressIterator = monitor.startSteps(10, 90, count);
    try {
      for (int i = 0; i < count; i++) {
        int id = indexSizePairs[i].index;

        String stringValue = mem.readString(id, true);

        if (stringValue != null) {
          CollectionUtils.getOrCreateValue(stringDuplicates, stringValue, 2).add(id);
        }
        progressIterator.step();
      }
    } finally {
      monitor.finish();
    }

    final boolean compactOffsets = mem.hasCompactOffsets();
    final ObjectNode visited = mem.acquireMarker();
    // Without compact offsets, arrays that have already been counted are remembered in one marker
    // shared across all groups. With compact offsets, a fresh IntSet per group does this instead.
    ObjectNode toMark = compactOffsets ? null : mem.acquireMarker();

    final int size = stringDuplicates.size();
    progressIterator = monitor.startSteps(90, 99, size);
    try {
      ArrayList<DuplicateStringsInspection.DuplicateStringEntry> stringsList = new ArrayList<>(size);
      long totalWaste = 0;

      for (Iterator<Map.Entry<String, IntList>> it = stringDuplicates.entrySet().iterator(); it.hasNext(); ) {
        progressIterator.step();

        Map.Entry<String, IntList> entry = it.next();

        if (entry.getValue().size() < minDuplicates) {
          it.remove();
          continue;
        }

        final IntSet deduplicator = compactOffsets ? new IntSet() : null;
        int[] value = entry.getValue().toArray();

        // occupied sums the shallow size of every copy plus each distinct backing primitive array.
        // dataSize is what a single copy would need.
        long occupied = 0;
        long dataSize = 0;
        for (int n : value) {
          long nodeSize = mem.getShallowSizeRaw(n);
          occupied += nodeSize;

          // the first referenced array is counted once per distinct instance
          int cnt = mem.getRefCount(n);
          // Scanning starts at reference 1 and stops at the first nonzero primitive-array
          // reference, so at most one array per string is counted.
          for (int j = 1; j < cnt; j++) {
            int targetId = mem.referenceAt(n, j);
            if (targetId != 0 && mem.isPrimitiveArray(targetId)) {
              long byteArraySize = mem.getShallowSizeRaw(targetId);

              if (compactOffsets) {
                if (deduplicator.add(targetId)) {
                  occupied += byteArraySize;
                }
              } else {
                if (!toMark.isSetSafe(targetId)) {
                  occupied += byteArraySize;
                  toMark.mark(targetId);
                }
              }
              break;
            }
          }

          // dataSize is set from the first string of the group only: its shallow size plus the
          // array size estimated from the text's length.
          if (dataSize == 0) {
            dataSize = nodeSize + estimateArraySize(entry.getKey().length(), mem.getBitness());
          }
        }

        if (dataSize <= 0) {
          Checks.assertionFailed();
        }

        // Example: three strings of 24 bytes each, each with its own 40-byte array, give occupied
        // 192. If the estimate is also 40, dataSize is 64 and the waste is 128.
        long waste = occupied - dataSize;
        if (waste < minSize) {
          it.remove();
          continue;
        }

        for (int nodeIndex : value) {
          visited.mark(nodeIndex);
        }

        stringsList.add(new DuplicateStringsInspection.DuplicateStringEntry(entry.getKey(), value, waste));

        // Every processed entry is removed from the map, whether it is kept or dropped, so the map
        // empties as the loop runs.
        it.remove();
        totalWaste += waste;
      }

      // visited holds only the ids of strings in kept groups, so the group's count is the number
      // of duplicate strings reported.
      results = new HeapInspection.InspectionResult[]{new DuplicateStringsInspection.DuplicateStringsGroup(visited.toArray(), stringsList.toArray(ObjectRange.EMPTY), totalWaste)};
    } finally {
      monitor.finish();
    }
  }

  /**
   * Adds a header overhead chosen by pointer width to two bytes per char, then passes the total
   * through MathUtil.align. For example, length 5 on compressed 64-bit gives 16 + 10 = 26 before
   * alignment. Any other width throws.
   */
  private static long estimateArraySize(int stringLength, @NotNull OopsWidth bitness) {
    int overhead;
    switch (bitness) {
      case _32_BIT:
        overhead = 12;  // header
        break;
      case _64_BIT_COMPRESSED:
        overhead = 16;
        break;
      case _64_BIT_FULL:
        overhead = 24;
        break;
      default:
        throw new UnexpectedTypeException(bitness);
    }
    return MathUtil.align(overhead + 2L * stringLength);
  }

  @Override
  public HeapInspection.InspectionResult[] getResults() {
    return results;
  }

  private static class IndexedSize {
    final int index;
    final long retainedSize;

    IndexedSize(int index, long retainedSize) {
      this.index = index;
      this.retainedSize = retainedSize;
    }
  }
}
