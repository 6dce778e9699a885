/*
 * Builds per-class instance counts and shallow byte totals for a heap snapshot, split by
 * reachability level, and answers lookups on them. The constructor runs a parallel scan in which
 * each worker fills its own Totals, then merges the results. The plain maps get each class's own
 * figures, while the pending maps add those figures to the class and to every supertype and
 * interface reachable from it. The constructor then fills instanceCounts and outCounts from chain
 * flow analyses. Retained sizes and child counts are computed on demand and cached, with zero
 * stored as -1 so that 0 marks an empty slot.
 */
package com.alvero.heap.stats;

import com.alvero.collections.primitive.IntByteMap;
import com.alvero.collections.primitive.IndexMap;
import com.alvero.collections.primitive.IntLongMap;
import com.alvero.collections.primitive.IntSet;
import com.alvero.snapshot2.BitMarkerIterator;
import com.alvero.snapshot2.ParallelScan;
import com.alvero.heap.stats.flow.ChainFlow;
import com.alvero.i.b.a.FlowAnalysis;
import com.alvero.heap.stats.collections.IntMarkSet;
import com.alvero.ui.ProgressMonitor;
import com.alvero.util.Assertions;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;

public final class RetainedSizeCalculator {

  /**
   * Retained size per node, stored through encodeSize so that a zero slot means not yet computed.
   */
  @NotNull
  private final IntLongMap cachedSizes = new IntLongMap();
  /**
   * Record counts per child node, filled by computeInstanceCounts.
   */
  @NotNull
  private final CountStore instanceCounts = new CountStore();
  /**
   * Child counts per node, stored through encodeCount. Counted chains fill it eagerly, and
   * countChildren fills it lazily.
   */
  @NotNull
  private final IndexMap outCounts = new IndexMap();
  /**
   * Indexed by ReachabilityLevel ordinal; each map takes a class to the count of its own instances
   * at that level.
   */
  private final IndexMap[] retainedCounts;
  /**
   * Same layout, but each class total also includes the counts of its subclasses and implementors,
   * which propagateCounts adds.
   */
  private final IndexMap[] pendingCounts;
  private final IntLongMap[] retainedBytes;
  private final IntLongMap[] pendingBytes;
  @NotNull
  private final HeapSnapshot graph;

  public RetainedSizeCalculator(final @NotNull HeapSnapshot snapshot) {
    graph = snapshot;
    final ProgressMonitor progress = ProgressMonitor.getInstance();

    count_it_all: {
      final int[] objects = snapshot.getClassIds();
      retainedCounts = new IndexMap[] {
        new IndexMap(objects.length, 1f), new IndexMap(objects.length, 1f),
        new IndexMap(objects.length, 1f), new IndexMap(objects.length, 1f),
      };
      // The arrays are literal four-element lists, so this check catches any change in the number
      // of reachability levels.
      Assertions.checkEquals(retainedCounts.length, ReachabilityLevel.values().length);
      pendingCounts = new IndexMap[] {
        new IndexMap(objects.length, 1f), new IndexMap(objects.length, 1f),
        new IndexMap(objects.length, 1f), new IndexMap(objects.length, 1f),
      };
      Assertions.checkEquals(pendingCounts.length, ReachabilityLevel.values().length);
      retainedBytes = new IntLongMap[] {
        new IntLongMap(objects.length, 1f), new IntLongMap(objects.length, 1f),
        new IntLongMap(objects.length, 1f), new IntLongMap(objects.length, 1f),
      };
      Assertions.checkEquals(retainedBytes.length, ReachabilityLevel.values().length);
      pendingBytes = new IntLongMap[] {
        new IntLongMap(objects.length, 1f), new IntLongMap(objects.length, 1f),
        new IntLongMap(objects.length, 1f), new IntLongMap(objects.length, 1f),
      };
      Assertions.checkEquals(pendingBytes.length, ReachabilityLevel.values().length);
      progress.setRange(0, 90);
      try {
        // First step: create per-RC maps for counts and byte sizes, each mapping class_index->count/size of this class's ordinary instances
        final ArrayList<Totals> totals =
          new ParallelScan<Totals>() {

            // Runs once for each object in the scan and adds one instance and its shallow size to
            // the worker's own Totals, so each worker writes only to its own maps.
            @Override
            protected boolean accept(final int node, final @NotNull Totals totals) {
              final int cls = snapshot.getClassId(node);
              totals.add(snapshot.getReferenceKind(node).ordinal(), cls, snapshot.getShallowSizeRaw(node));
              return true;
            }

            @Override
            protected @NotNull Totals createResult() {
              return new Totals(snapshot);
            }
          }.collect(snapshot.getObjectsSet());

        // Second step: combine data from all the maps per RC into flat counts/byte size with count propagated to super classes
        final IntSet done = new IntSet();
        // Merges every worker's Totals level by level, adding both the direct figures and the
        // propagated ones.
        for (int refKind = 0; refKind < ReachabilityLevel.values().length; ++refKind) {
          for (final Totals t : totals) {
            final IndexMap counts = retainedCounts[refKind];
            final IndexMap pendingCounts = this.pendingCounts[refKind];
            t.countsByKind[refKind].forEach((cls, count) -> {
              // Cleared for each class, so a single propagation visits each supertype at most
              // once.
              done.clear();
              counts.add(cls, count);
              propagateCounts(cls, count, pendingCounts, done, snapshot);
              return true;
            });

            final IntLongMap bytes = retainedBytes[refKind];
            final IntLongMap pendingBytes = this.pendingBytes[refKind];
            t.bytesByKind[refKind].forEach((cls, size) -> {
              done.clear();
              bytes.add(cls, size);
              propagateBytes(cls, size, pendingBytes, done, snapshot);
              return true;
            });
          }
        }
      }
      finally {
        progress.finish();
      }
      computeInstanceCounts();
      progress.setStep(95);
    } // end count_it_all
  }

  private void propagateCounts(int nodeOfClass, final int inc, final @NotNull IndexMap pendingCounts, final @NotNull IntSet done, final @NotNull HeapSnapshot snapshot) {
    if (done.contains(nodeOfClass)) {
      return;
    }
    done.add(nodeOfClass);
    pendingCounts.add(nodeOfClass, inc);

    final ClassInfo c = snapshot.getClassInfo(nodeOfClass);

    final int superIndex = c.getSuperIndex();
    // A super index of 0 marks a class with no superclass.
    if (superIndex != 0) {
      propagateCounts(superIndex, inc, pendingCounts, done, snapshot);
    }

    final int interfaceCount = c.getExtraIndexCount();
    for (int i = 0; i < interfaceCount; ++i) {
      propagateCounts(c.getExtraIndex(i), inc, pendingCounts, done, snapshot);
    }
  }

  /**
   * Byte-size counterpart of propagateCounts, following the same visiting rules.
   */
  private void propagateBytes(int nodeOfClass, final long inc, final IntLongMap pendingBytes, final IntSet done, final HeapSnapshot snapshot) {
    if (done.contains(nodeOfClass)) {
      return;
    } else {
      done.add(nodeOfClass);
      pendingBytes.add(nodeOfClass, inc);
    }
    final ClassInfo klass = snapshot.getClassInfo(nodeOfClass);

    final int superIndex = klass.getSuperIndex();
    if (superIndex != 0) {
      propagateBytes(superIndex, inc, pendingBytes, done, snapshot);
    }

    final int interfaceCount = klass.getExtraIndexCount();
    for (int i = 0; i < interfaceCount; ++i) {
      propagateBytes(klass.getExtraIndex(i), inc, pendingBytes, done, snapshot);
    }
  }

  public int getCount(final int node, final boolean pending, final ReachabilityLevel r) {
    // Node 0 is rejected here. The pending flag selects the propagated totals instead of the
    // class's own figures.
    if (node == 0) Assertions.fail();
    if (pending) {
      return pendingCounts[r.ordinal()].get(node);
    } else {
      return retainedCounts[r.ordinal()].get(node);
    }
  }

  public long getBytes(final int node, final boolean pending, final ReachabilityLevel r) {
    if (node == 0) Assertions.fail();
    if (pending) {
      return pendingBytes[r.ordinal()].get(node);
    } else {
      return retainedBytes[r.ordinal()].get(node);
    }
  }

  // Computed sizes are cached; a stored 0 means "not computed yet"
  public long getRetainedSize(final int node) {
    final long encoded = cachedSizes.get(node);
    if (encoded != 0) {
      return decodeSize(encoded);
    }
    // Computed through the snapshot on the first request and then cached; a size of 0 is stored as
    // -1 so that it is not recomputed.
    final long size = graph.countZeroes(node);
    cachedSizes.put(node, encodeSize(size));
    return size;
  }

  public int getInstanceCount(final int node) {
    return instanceCounts.getCount(node);
  }

  /**
   * For each object whose class uses a ChainFlow, counts the records of each plain child and
   * stores that count per child in instanceCounts. When the chain is counted, it caches the sum in
   * outCounts for countChildren.
   */
  private void computeInstanceCounts() {
    final HeapSnapshot graph = this.graph;
    for (final BitMarkerIterator cls = graph.getObjectsSet().iterator(); cls.advance(); ) {
      final int clsNode = cls.getMyValue();
      final FlowAnalysis flowData = graph.getClassInfoOf(clsNode).getFlowAnalysis();
      if (!(flowData instanceof ChainFlow)) {
        continue;
      }

      final ChainFlow chain = (ChainFlow)flowData;

      int count = 0;
      for (IntMarkSet plain = chain.plainChildren(graph, clsNode); plain.moveNext(); ) {
        final int r = plain.currentId();
        // Child id 0 is skipped.
        if (r == 0) {
          continue;
        }

        final FlowAnalysis rData = graph.getClassInfoOf(r).getFlowAnalysis();
        if (rData == null) {
          continue;
        }

        int rCount = 0;
        // Counts the records by running the iterator to the end; the loop has an empty body.
        for (final IntMarkSet objects = rData.records(graph, r); objects.moveNext(); ++rCount);

        instanceCounts.setCount(r, rCount);
        count += rCount;
      }

      // Only counted chains are cached here; countChildren computes the others on demand.
      if (chain.isCounted()) {
        outCounts.put(clsNode, encodeCount(count));
      }
    }
  }

  public int countChildren(final @NotNull HeapSnapshot snapshot, final @NotNull FlowAnalysis object, final int liveNode) {
    final int encoded = outCounts.get(liveNode);
    if (encoded != 0) {
      return decodeCount(encoded);
    }

    int count = 0;
    // On a cache miss, the records are counted in one walk, and the result is cached even when it
    // is zero.
    for (final IntMarkSet children = object.records(snapshot, liveNode); children.moveNext(); ++count);

    outCounts.put(liveNode, encodeCount(count));
    return count;
  }

  // Zero is stored as -1 so that 0 can mean "not cached"
  private static int encodeCount(final int count) {
    if (count < 0) Assertions.fail();
    // For example, 0 becomes -1 and 5 stays 5; a negative input fails the assertion.
    return count == 0 ? -1 : count;
  }

  private static int decodeCount(final int encoded) {
    // Maps the -1 marker back to 0.
    return Math.max(encoded, 0);
  }

  // Zero is stored as -1 so that 0 can mean "not cached"
  private static long encodeSize(final long size) {
    if (size < 0) Assertions.fail();
    return size == 0 ? -1 : size;
  }

  private static long decodeSize(final long encoded) {
    return encoded < 0 ? 0 : encoded;
  }

  /**
   * Per-worker accumulator for the parallel scan, holding one count map and one byte map per
   * reachability level, keyed by class id.
   */
  private static class Totals {
    @NotNull
    private final IndexMap[] countsByKind;
    @NotNull
    private final IntLongMap[] bytesByKind;

    public Totals(@NotNull final HeapSnapshot snapshot) {
      final int[] objects = snapshot.getClassIds();
      countsByKind = new IndexMap[] {
        new IndexMap(objects.length, 1f), new IndexMap(objects.length, 1f),
        new IndexMap(objects.length, 1f), new IndexMap(objects.length, 1f),
      };
      Assertions.checkEquals(countsByKind.length, ReachabilityLevel.values().length);
      bytesByKind = new IntLongMap[] {
        new IntLongMap(objects.length, 1f), new IntLongMap(objects.length, 1f),
        new IntLongMap(objects.length, 1f), new IntLongMap(objects.length, 1f),
      };
      Assertions.checkEquals(bytesByKind.length, ReachabilityLevel.values().length);
    }

    public void add(final int refKind, final int cls, final long size) {
      countsByKind[refKind].add(cls, 1);
      bytesByKind[refKind].add(cls, size);
    }
  }

  /**
   * Stores instance counts compactly: small ones fit in a byte, and larger ones spill into an int
   * map.
   */
  private static class CountStore {
    final IntByteMap smallCounts = new IntByteMap();
    final IndexMap largeCounts = new IndexMap();

    public int getCount(final int node) {
      final byte small = smallCounts.get(node);
      // A non-negative byte is the count itself; -1 means the count was too large for the byte map
      // and is kept in largeCounts.
      if (small >= 0) {
        return small;
      }

      return largeCounts.get(node);
    }

    // Counts up to 127 fit in the byte map; larger ones are marked with -1 there and kept in the int map
    public void setCount(final int node, final int count) {
      if (count < 0) Assertions.fail();
      // For example, 100 goes into the byte map, while 200 stores -1 there and 200 in largeCounts.
      if (count <= 0x7f) {
        smallCounts.put(node, (byte)count);
      } else {
        smallCounts.put(node, (byte)-1);
        largeCounts.put(node, count);
      }
    }
  }
}
