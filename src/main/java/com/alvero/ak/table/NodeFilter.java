package com.alvero.ak.table;

import org.jetbrains.annotations.NotNull;

/**
 * Decides whether an element of a tree model is shown.
 */
@FunctionalInterface
public interface NodeFilter<T> {
  boolean accept(@NotNull T element);
}
