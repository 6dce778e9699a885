package com.alvero.ui;

import com.alvero.heap.stats.ObjectNode;

import org.jetbrains.annotations.NotNull;

/**
 * Objects of a row that can also be collected while leaving some out.
 */
public interface ReferrerEntry extends IncomingRef {
  void markMatching(@NotNull ObjectNode marks, @NotNull ObjectNode exclude);
}
