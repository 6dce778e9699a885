package com.alvero.ak.table;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;

import javax.swing.tree.TreePath;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The tree behind a TreeTable. Subclasses supply the top-level elements (getElements) and the
 * children of an element (childrenOf); this class filters, sorts and caches them, so that an
 * element keeps its identity while it stays loaded, and remembers each loaded element's parent.
 * The hidden root is the null element; Swing sees it as the root object.
 */
public abstract class TreeModel2<T> {
  public final @NotNull Object root = new Object() {
    @Override
    public String toString() {
      return "root";
    }
  };
  /**
   * An empty array of the element type, used to build typed result arrays.
   */
  public final @NotNull T[] elementArray;
  private @Nullable Comparator<? super T> comparator;
  private @Nullable NodeFilter<T> filter;
  private @Nullable T[] roots;
  private final @NotNull HashMap<T, T[]> children = new HashMap<>();
  private final @NotNull HashMap<T, Entry<T>> entries = new HashMap<>();
  private final @NotNull ArrayList<Listener<T>> listeners = new ArrayList<>();

  protected TreeModel2(final @NotNull T[] elementArray) {
    this(elementArray, null);
  }

  protected TreeModel2(final @NotNull T[] elementArray, final @Nullable NodeFilter<T> filter) {
    this.elementArray = Arrays.copyOf(elementArray, 0);
    this.filter = filter;
  }

  /**
   * The top-level elements, unsorted and unfiltered.
   */
  protected abstract @NotNull T[] getElements();

  /**
   * The children of an element, unsorted and unfiltered. Flat models keep the default.
   */
  protected @NotNull T[] childrenOf(final @NotNull T parent) {
    return elementArray;
  }

  /**
   * Elements for which this returns false are not shown, like those the filter rejects.
   */
  protected boolean isElementVisible(final @NotNull T element) {
    return true;
  }

  public boolean isLeaf(final @NotNull T element) {
    return loadChildren(element).length == 0;
  }

  /**
   * Identifies an element across reloads, for restoring expansion and selection.
   */
  public @NotNull Object getKey(final @NotNull T element) {
    return element;
  }

  /**
   * Adds further keys that stand for an expanded element; none by default.
   */
  public void collectChildKeys(final @NotNull HashSet<Object> keys, final @NotNull T element) {
  }

  public final @NotNull T[] getRoots() {
    return getChildren(null);
  }

  /**
   * The shown children of an element in the current order; null stands for the root.
   */
  public final @NotNull T[] getChildren(final @Nullable T parent) {
    if (parent != null && isLeaf(parent)) {
      return elementArray;
    }
    return loadChildren(parent);
  }

  private @NotNull T[] loadChildren(final @Nullable T parent) {
    T[] result = parent == null ? roots : children.get(parent);
    if (result != null) {
      return result;
    }
    final T[] all = parent == null ? getElements() : childrenOf(parent);
    final ArrayList<T> shown = new ArrayList<>(all.length);
    for (final T element : all) {
      if (isElementVisible(element) && (filter == null || filter.accept(element))) {
        shown.add(element);
      }
    }
    result = shown.toArray(elementArray);
    if (comparator != null) {
      Arrays.sort(result, comparator);
    }
    for (final T element : result) {
      entries.put(element, new Entry<>(element, parent));
    }
    if (parent == null) {
      roots = result;
    } else {
      children.put(parent, result);
    }
    return result;
  }

  /**
   * The parent of a loaded element; null for a top-level or unknown element.
   */
  public final @Nullable T getParent(final @NotNull T element) {
    final Entry<T> entry = entries.get(element);
    return entry != null ? entry.parent : null;
  }

  public final @NotNull T[] getSiblings(final @NotNull T element) {
    return getChildren(getParent(element));
  }

  public final @NotNull TreePath getRootPath() {
    return new TreePath(root);
  }

  /**
   * The path from the root through the loaded ancestors; null gives the root path.
   */
  public final @NotNull TreePath getPath(final @Nullable T element) {
    if (element == null) {
      return getRootPath();
    }
    final ArrayList<Object> path = new ArrayList<>();
    Entry<T> entry = entries.get(element);
    path.add(entry != null ? entry.element : element);
    while (entry != null && entry.parent != null) {
      path.add(entry.parent);
      entry = entries.get(entry.parent);
    }
    path.add(root);
    final Object[] array = new Object[path.size()];
    for (int i = 0; i < array.length; i++) {
      array[i] = path.get(array.length - 1 - i);
    }
    return new TreePath(array);
  }

  public final @Nullable T getElement(final @NotNull TreePath path) {
    return toElement(path.getLastPathComponent());
  }

  @SuppressWarnings("unchecked")
  public final @Nullable T toElement(final @Nullable Object node) {
    return node == root ? null : (T)node;
  }

  public final int getIndexOfChild(final @Nullable T parent, final @NotNull T child) {
    final T[] array = getChildren(parent);
    for (int i = 0; i < array.length; i++) {
      if (array[i].equals(child)) {
        return i;
      }
    }
    return -1;
  }

  /**
   * True when an equal element has been loaded.
   */
  public final boolean contains(final @NotNull T element) {
    return entries.containsKey(element);
  }

  /**
   * The loaded element equal to the given one, or null.
   */
  public final @Nullable T findEquivalent(final @NotNull T element) {
    final Entry<T> entry = entries.get(element);
    return entry != null ? entry.element : null;
  }

  /**
   * Loads every element of the tree, so that contains and getPath know all of them.
   */
  public final void expandAll() {
    final ArrayList<T> stack = new ArrayList<>(Arrays.asList(getRoots()));
    while (!stack.isEmpty()) {
      final T element = stack.remove(stack.size() - 1);
      stack.addAll(Arrays.asList(getChildren(element)));
    }
  }

  public final @Nullable Comparator<? super T> getComparator() {
    return comparator;
  }

  /**
   * Re-sorts the loaded children in place, so loaded elements and their paths stay valid.
   */
  public final void setComparator(final @Nullable Comparator<? super T> comparator) {
    this.comparator = comparator;
    if (comparator != null) {
      if (roots != null) {
        Arrays.sort(roots, comparator);
      }
      for (final T[] array : children.values()) {
        Arrays.sort(array, comparator);
      }
    }
    fireStructureChanged(Change.SORTED);
  }

  public final @Nullable NodeFilter<T> getFilter() {
    return filter;
  }

  /**
   * Shows only the elements the filter accepts (null shows all) and loads the tree again.
   */
  public final void applyUpdate(final @Nullable NodeFilter<T> filter) {
    this.filter = filter;
    dropCache();
    fireStructureChanged(Change.FILTERED);
  }

  /**
   * Forgets every loaded element and asks the subclass again.
   */
  public final void reload() {
    dropCache();
    fireStructureChanged(Change.RELOADED);
  }

  private void dropCache() {
    roots = null;
    children.clear();
    entries.clear();
  }

  public final void nodeChanged(final @NotNull T element) {
    for (final Listener<T> listener : new ArrayList<>(listeners)) {
      listener.nodeChanged(this, element);
    }
  }

  private void fireStructureChanged(final @NotNull Change change) {
    for (final Listener<T> listener : new ArrayList<>(listeners)) {
      listener.structureChanged(this, change);
    }
  }

  public final void addListener(final @NotNull Listener<T> listener) {
    listeners.add(listener);
  }

  public final void removeListener(final @NotNull Listener<T> listener) {
    listeners.remove(listener);
  }

  public interface Listener<T> {
    void nodeChanged(@NotNull TreeModel2<T> sender, @NotNull T node);

    void structureChanged(@NotNull TreeModel2<T> sender, @NotNull Change change);
  }

  public enum Change {
    RELOADED,
    SORTED,
    FILTERED
  }

  private static final class Entry<T> {
    final @NotNull T element;
    final @Nullable T parent;

    Entry(final @NotNull T element, final @Nullable T parent) {
      this.element = element;
      this.parent = parent;
    }
  }
}
