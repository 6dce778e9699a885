package com.alvero.controller;

import org.jetbrains.annotations.NotNull;

/**
 * Two entry points: a single object, or a range given as a start id and a count.
 */
public interface HeapVisitor {
  void visitObject(@NotNull ProfilerController controller);
  void visitRange(@NotNull ProfilerController controller, long objectId, long count);
}
