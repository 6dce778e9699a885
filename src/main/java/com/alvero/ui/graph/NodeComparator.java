package com.alvero.ui.graph;

import java.util.Comparator;

import org.jetbrains.annotations.NotNull;

/**
 * Orders the nodes of a flame graph by their width, narrowest first.
 */
public final class NodeComparator<T> implements Comparator<T> {
  @NotNull
  private final GraphModel<T> model;

  public NodeComparator(@NotNull GraphModel<T> model) {
    this.model = model;
  }

  @Override
  public int compare(T o1, T o2) {
    return Long.compare(model.getWeight(o1), model.getWeight(o2));
  }
}
