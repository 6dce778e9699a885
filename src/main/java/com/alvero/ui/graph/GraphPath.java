/*
 * Links a node to its parent path, so a path is a chain from the node down to a root, and equality
 * and hashing take the whole chain into account.
 */
package com.alvero.ui.graph;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A node of a flame graph with the path of its callers down to a root.
 */
public final class GraphPath<T> {
  @Nullable
  private final GraphPath<T> parent;
  @NotNull
  private final T value;

  GraphPath(@Nullable GraphPath<T> parent, @NotNull T value) {
    this.parent = parent;
    this.value = value;
  }

  @NotNull
  public T getValue() {
    return value;
  }

  public int getDepth() {
    // A root has depth 0 and its child has depth 1; each call walks the whole chain.
    return parent == null ? 0 : parent.getDepth() + 1;
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof GraphPath)) return false;
    GraphPath<?> other = (GraphPath<?>) o;
    // The same value reached through different callers gives unequal paths, because the parents
    // are compared down to the root.
    return value.equals(other.value) && (parent == null ? other.parent == null : parent.equals(other.parent));
  }

  @Override
  public int hashCode() {
    // Parents are hashed down the chain, which keeps the hash consistent with equals.
    return value.hashCode() * 31 + (parent == null ? 0 : parent.hashCode());
  }
}
