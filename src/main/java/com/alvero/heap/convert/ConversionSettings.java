package com.alvero.heap.convert;

import org.jetbrains.annotations.Nullable;

import java.util.Arrays;

/**
 * Maps object ids of a dump to object indices 1..size. With the sorted oids of pass 1, index i + 1
 * is the oid at offsets[i]; without them the ids in the file already are the indices.
 */
final class ConversionSettings {
  private final int size;
  @Nullable
  final long[] offsets;
  private final OidLookup lookup;

  ConversionSettings(int size, @Nullable long[] sortedOids) {
    this.size = size;
    this.offsets = sortedOids;
    this.lookup = new OidLookup(sortedOids);
  }

  int getSize() {
    return size;
  }

  /**
   * Returns 0 for an unknown id or id 0.
   */
  int toIndex(long oid) {
    if (oid == 0) {
      return 0;
    }
    if (offsets == null) {
      return oid > 0 && oid <= size ? (int) oid : 0;
    }
    long range = lookup.lookup(oid);
    if (range == 0) {
      return 0;
    }
    // The range packs the first index in its low half and the end index in its high half.
    int found = Arrays.binarySearch(offsets, (int) range, (int) (range >>> 32), oid);
    return found >= 0 ? found + 1 : 0;
  }
}
