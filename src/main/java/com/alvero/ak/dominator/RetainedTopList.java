/*
 * Keeps up to capacity heap indices with their retained sizes, largest first, in a linked
 * NodeList, and merges several such lists into one. offer inserts before the first strictly
 * smaller entry, so ties keep arrival order. It drops the tail on overflow and returns whether the
 * entry was taken.
 */
package com.alvero.ak.dominator;

import com.alvero.collections.primitive.ListNode;
import com.alvero.collections.primitive.NodeList;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public final class RetainedTopList {
  private final NodeList<IndexedEntry> entries = new NodeList<>();
  private final int capacity;

  public static final class IndexedEntry extends ListNode {
    public final int index;
    public final long retainedSize;

    public IndexedEntry(int index, long retainedSize) {
      this.index = index;
      this.retainedSize = retainedSize;
    }
  }

  public RetainedTopList(int capacity) {
    this.capacity = capacity;
  }

  @NotNull
  public static RetainedTopList merge(int capacity, @NotNull List<RetainedTopList> part) {
    RetainedTopList ret = new RetainedTopList(capacity);
    for (RetainedTopList list : part) {
      for (IndexedEntry indexedEntry : list.entries) {
        // Parts are sorted largest first and a full list's tail only grows, so after one rejection
        // the rest of that part cannot enter.
        if (!ret.offer(indexedEntry.index, indexedEntry.retainedSize)) {
          break;
        }
      }
    }
    RetainedTopList retainedTopList = ret;
    if (retainedTopList == null) {
      throw new IllegalStateException("Method must not return null");
    }
    return retainedTopList;
  }

  public boolean offer(int objectIndex, long retainedSize) {
    // Unlike BoundedTopList, a size equal to the tail is refused here, so merge stops on ties too.
    if (entries.size() == capacity && retainedSize <= entries.tail().retainedSize) {
      return false;
    }
    boolean inserted = false;
    for (IndexedEntry pos : entries) {
      if (retainedSize > pos.retainedSize) {
        entries.insertBefore(pos, new IndexedEntry(objectIndex, retainedSize));
        inserted = true;
        break;
      }
    }
    if (!inserted) {
      entries.append(new IndexedEntry(objectIndex, retainedSize));
    }
    if (entries.size() == capacity + 1) {
      entries.removeTail();
    }
    return true;
  }

  @NotNull
  public List<IndexedEntry> getEntries() {
    NodeList<IndexedEntry> indexedEntries = entries;
    if (indexedEntries == null) {
      throw new IllegalStateException("Method must not return null");
    }
    return indexedEntries;
  }
}
