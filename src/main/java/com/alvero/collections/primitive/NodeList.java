package com.alvero.collections.primitive;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.AbstractList;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Doubly linked list of nodes that carry their own links, so inserting next to a known node takes
 * constant time. A node belongs to at most one list.
 */
public class NodeList<E extends ListNode> extends AbstractList<E> {
  @Nullable private ListNode head;
  @Nullable private ListNode tail;
  private int size;

  @Override
  public int size() {
    return size;
  }

  /** Walks from the head, so it takes time linear in the index. */
  @Override
  @SuppressWarnings("unchecked")
  public E get(int index) {
    if (index < 0 || index >= size) throw new IndexOutOfBoundsException(index + " of " + size);
    ListNode node = head;
    for (int i = 0; i < index; i++) node = node.next;
    return (E) node;
  }

  /** The last node, or null for an empty list. */
  @Nullable
  @SuppressWarnings("unchecked")
  public E tail() {
    return (E) tail;
  }

  public void append(@NotNull E node) {
    node.prev = tail;
    node.next = null;
    if (tail == null) {
      head = node;
    } else {
      tail.next = node;
    }
    tail = node;
    size++;
  }

  /** Puts node in front of pos, which must be in this list. */
  public void insertBefore(@NotNull E pos, @NotNull E node) {
    node.next = pos;
    node.prev = pos.prev;
    if (pos.prev == null) {
      head = node;
    } else {
      pos.prev.next = node;
    }
    pos.prev = node;
    size++;
  }

  public void removeTail() {
    final ListNode last = tail;
    if (last == null) throw new NoSuchElementException();
    tail = last.prev;
    if (tail == null) {
      head = null;
    } else {
      tail.next = null;
    }
    last.prev = null;
    size--;
  }

  @NotNull
  @Override
  public Iterator<E> iterator() {
    return new Iterator<E>() {
      private ListNode next = head;

      @Override
      public boolean hasNext() {
        return next != null;
      }

      @Override
      @SuppressWarnings("unchecked")
      public E next() {
        if (next == null) throw new NoSuchElementException();
        final ListNode node = next;
        next = node.next;
        return (E) node;
      }
    };
  }
}
