package com.alvero.ak.table;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;

/**
 * Walks the elements of a tree model depth first, in the order the model shows them, and calls
 * accept for each; the walk ends at the first element for which accept returns false.
 */
public abstract class NodeVisitor<T> {
  private final @NotNull TreeModel2<T> model;

  protected NodeVisitor(final @NotNull TreeModel2<T> model) {
    this.model = model;
  }

  /**
   * Returns false to stop the walk. Subclasses of any element type take the element as Object.
   */
  protected abstract boolean accept(@NotNull Object element);

  /**
   * Returns false when the walk was stopped by accept.
   */
  public final boolean visit() {
    final ArrayList<T> stack = new ArrayList<>();
    pushChildren(stack, null);
    while (!stack.isEmpty()) {
      final T element = stack.remove(stack.size() - 1);
      if (!accept(element)) {
        return false;
      }
      pushChildren(stack, element);
    }
    return true;
  }

  private void pushChildren(final @NotNull ArrayList<T> stack, final T parent) {
    final T[] children = model.getChildren(parent);
    for (int i = children.length - 1; i >= 0; i--) {
      stack.add(children[i]);
    }
  }
}
