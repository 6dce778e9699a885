package com.alvero.ui.graph;

import com.alvero.ak.table.TreeModel2;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.function.Predicate;
import java.util.function.ToLongFunction;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The nodes of a flame graph: the rows of a tree model that the filter accepts, each as wide as
 * its weight. The children of a node are drawn over it, in the order of the comparator.
 */
public final class GraphModel<T> {
  @NotNull
  private final TreeModel2<T> tree;
  @NotNull
  private final ToLongFunction<? super T> weight;
  @NotNull
  private final Predicate<? super T> filter;

  public GraphModel(@NotNull TreeModel2<T> tree, @NotNull ToLongFunction<? super T> weight, @NotNull Predicate<? super T> filter) {
    this.tree = tree;
    this.weight = weight;
    this.filter = filter;
  }

  public long getWeight(@NotNull T node) {
    return Math.max(0, weight.applyAsLong(node));
  }

  public void setComparator(@Nullable Comparator<? super T> comparator) {
    tree.setComparator(comparator);
  }

  /**
   * The accepted children of the node, or the roots for null.
   */
  @NotNull
  public ArrayList<T> getChildren(@Nullable T parent) {
    ArrayList<T> result = new ArrayList<>();
    for (T child : parent == null ? tree.getRoots() : tree.getChildren(parent)) {
      if (filter.test(child)) result.add(child);
    }
    return result;
  }

  public void addListener(@NotNull TreeModel2.Listener<T> listener) {
    tree.addListener(listener);
  }
}
