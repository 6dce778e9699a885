package com.alvero.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Walks the child elements of a parent, all of them or those with one tag name, in document order.
 * The children are taken when the iterator is created. It can also serve a for-each loop once.
 */
public final class ElementIterator implements Iterator<Element>, Iterable<Element> {
  @NotNull private final List<Element> elements = new ArrayList<>();
  private int index;

  public ElementIterator(@NotNull Element parent) {
    this(parent, null);
  }

  public ElementIterator(@NotNull Element parent, @Nullable String tagName) {
    for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
      if (node instanceof Element && (tagName == null || tagName.equals(((Element)node).getTagName()))) {
        elements.add((Element)node);
      }
    }
  }

  @Override
  public boolean hasNext() {
    return index < elements.size();
  }

  @Override
  @NotNull
  public Element next() {
    return nextElement();
  }

  @NotNull
  public Element nextElement() {
    if (!hasNext()) throw new NoSuchElementException();
    return elements.get(index++);
  }

  /**
   * The element next() would return, without moving on.
   */
  @NotNull
  public Element peek() {
    if (!hasNext()) throw new NoSuchElementException();
    return elements.get(index);
  }

  /**
   * How many elements are left.
   */
  public int count() {
    return elements.size() - index;
  }

  @Override
  @NotNull
  public Iterator<Element> iterator() {
    return this;
  }
}
