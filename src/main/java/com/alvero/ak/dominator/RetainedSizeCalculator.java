/*
 * Estimates and then computes retained sizes for group nodes that a subclass maps marked members
 * onto. The constructor credits each member's raw retained size to its node and to that node's
 * children. A node credited once keeps that value as final, while a node credited more often holds
 * the negated sum and is queued in pending, largest first. Each release call pops one pending node
 * and replaces its estimate with the exact size of the members that map to it.
 */
package com.alvero.ak.dominator;

import com.alvero.heap.stats.HeapSnapshot;
import com.alvero.heap.stats.ObjectNode;
import com.alvero.snapshot2.BitMarkerIterator;
import com.alvero.util.ArrayUtils;
import com.alvero.util.Checks;
import com.alvero.collections.primitive.LongList;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class RetainedSizeCalculator<G extends RetainedNode> {

  /**
   * Sizes by RetainedNode.index, grown with zeros; 0 is unclaimed, positive is final, negative is
   * a pending estimate.
   */
  private final LongList retainedSizes;
  @NotNull
  public final HeapSnapshot memory;

  @NotNull
  protected abstract G nodeAt(int i);

  @NotNull
  protected abstract G[] children(@NotNull G obj, @NotNull ObjectNode parent);

  private final ObjectNode snapshot;

  /**
   * Nodes first claimed as a child; after the constructor only those still pending remain, and
   * available subtracts their count.
   */
  private final HashSet<G> excluded;

  /**
   * Returns true only on an index's first claim. Example: raw sizes 100 then 40 take the slot from
   * 0 to 100 to -140.
   */
  private boolean claim(G id, long retainedSize) {
    int idx = id.index(memory);

    while (idx >= retainedSizes.size()) {
      retainedSizes.add(0);
    }
    final long currentSize = retainedSizes.get(idx);
    if (currentSize == 0) {
      storeSize(retainedSize, idx);
      return true;
    }

    // a repeated claim stores the accumulated raw sizes as a negative value
    if (currentSize > 0) {
      retainedSizes.set(idx, -currentSize - retainedSize);
    } else {
      retainedSizes.addTo(idx, -retainedSize);
    }

    return false;
  }

  public RetainedSizeCalculator(@NotNull ObjectNode snapshot) {
    retainedSizes = new LongList();
    memory = snapshot.getMemPart();
    this.snapshot = snapshot;
    excluded = new HashSet<>();

    ArrayList<G> list = new ArrayList<>();
    BitMarkerIterator iterator = snapshot.iterator();
    while (iterator.advance()) {
      final int index = iterator.getMyValue();
      G n = nodeAt(index);
      long rawSize = memory.getRetainedSizeRaw(index);
      if (claim(n, rawSize)) {
        list.add(n);
      }
      for (G n2 : children(n, this.snapshot)) {
        if (claim(n2, rawSize)) {
          list.add(n2);
          excluded.add(n2);
        }
      }
    }

    // Each index is first claimed once, so list never exceeds this capacity and nothing is
    // dropped; the list only sorts.
    BoundedTopList<G> sorted = new BoundedTopList<>(retainedSizes.size());
    for (G id : list) {
      final long size = getRetainedSize(id);
      // Negative values mark nodes claimed more than once, offered by their summed raw size;
      // positive ones are final.
      if (size <= 0) {
        sorted.offer(id, -size);
      } else {
        excluded.remove(id);
      }
    }

    pending = new LinkedList<>();
    for (G val : sorted) {
      pending.add(val);
    }
  }

  private final LinkedList<G> pending;

  private G pollNext(boolean calculateParent, @Nullable HashSet<G> fromSet) {
    Iterator<G> linkedListIterator = pending.iterator();
    while (linkedListIterator.hasNext()) {
      final G id = linkedListIterator.next();
      if (fromSet != null && !fromSet.contains(id)) {
        continue;
      }
      final boolean excludedObject = id.isExcluded();
      if (!calculateParent && excludedObject) {
        continue;
      }
      linkedListIterator.remove();
      if (excludedObject) {
        excluded.remove(id);
      }
      return id;
    }
    return null;
  }

  public void release(final boolean calculateParent, HashSet<G> fromSet) {
    final G id;

    synchronized (this) {
      final int count = available(calculateParent);
      if (count == 0) {
        return;
      }
      // fromSet must be non-null; an empty or unmatched set falls back to the head of pending.
      G pick = fromSet.isEmpty() ? null : pollNext(calculateParent, fromSet);
      if (pick == null) {
        pick = pollNext(calculateParent, null);
      }
      if (pick == null) {
        Checks.fail();
      }
      id = pick;
    }

    // Computed outside the lock so other callers are not blocked; id has already left pending, so
    // no one else picks it.
    long retainedSize = -1;
    try (ObjectNode approx = memory.acquireMarker()) {
      final BitMarkerIterator iterator = snapshot.iterator();
      while (iterator.advance()) {
        final int idx = iterator.getMyValue();
        G node = nodeAt(idx);
        if (node.equals(id) || (calculateParent && ArrayUtils.contains(children(node, snapshot), id))) {
          approx.mark(idx);
        }
      }
      approx.assertNotEmpty();
      retainedSize = memory.getSizeCalculator().sizeOfSet(approx);
    }
    synchronized (this) {
      storeSize(retainedSize, id.index(memory));
    }
  }

  private void storeSize(long retainedSize, int idx) {
    // Only a positive size may replace 0 or a negative estimate.
    if (retainedSize <= 0) {
      Checks.fail();
    }
    final long currentRetained = retainedSizes.get(idx);
    if (currentRetained > 0) {
      Checks.fail();
    }
    retainedSizes.set(idx, retainedSize);
  }

  public synchronized int available(boolean calculateParent) {
    return calculateParent ? pending.size() : pending.size() - excluded.size();
  }

  public synchronized long getRetainedSize(@NotNull G id) {
    int idx = id.index(memory);

    if (idx >= retainedSizes.size()) {
      return 0;
    }
    return retainedSizes.get(idx);
  }
}
