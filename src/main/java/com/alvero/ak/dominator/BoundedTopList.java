/*
 * Keeps at most capacity values ordered by retained size, largest first, in a linked NodeList, and
 * iterates over the values alone. offer inserts before the first entry with a strictly smaller
 * size, so equal sizes keep arrival order, and trims the tail once the list holds capacity + 1
 * entries.
 */
package com.alvero.ak.dominator;

import com.alvero.collections.primitive.ListNode;
import com.alvero.collections.primitive.NodeList;

import java.util.Iterator;

public final class BoundedTopList<E> implements Iterable<E> {
  private final NodeList<Entry<E>> entries = new NodeList<>();
  private final int capacity;

  private static final class Entry<E> extends ListNode {
    final E value;
    final long retainedSize;

    public Entry(E value, long retainedSize) {
      this.value = value;
      this.retainedSize = retainedSize;
    }
  }

  public BoundedTopList(int capacity) {
    this.capacity = capacity;
  }

  public void offer(E newValue, long retainedSize) {
    // A size equal to a full list's tail passes this test, but it is appended and then removed as
    // the new tail, so the list is unchanged.
    if (entries.size() == capacity && retainedSize < entries.tail().retainedSize) {
      return;
    }
    boolean inserted = false;
    for (Entry<E> pos : entries) {
      if (retainedSize > pos.retainedSize) {
        entries.insertBefore(pos, new Entry<>(newValue, retainedSize));
        inserted = true;
        break;
      }
    }
    if (!inserted) {
      entries.append(new Entry<>(newValue, retainedSize));
    }
    if (entries.size() == capacity + 1) {
      entries.removeTail();
    }
  }

  public int size() {
    return entries.size();
  }

  private class ValueIterator implements Iterator<E> {
    private final Iterator<Entry<E>> iterator;

    private ValueIterator() {
      iterator = entries.iterator();
    }

    @Override
    public boolean hasNext() {
      return iterator.hasNext();
    }

    @Override
    public E next() {
      return iterator.next().value;
    }

    @Override
    public void remove() {
      // Read-only: removal through the iterator is refused.
      throw new UnsupportedOperationException();
    }
  }

  @Override
  public Iterator<E> iterator() {
    return new ValueIterator();
  }
}
