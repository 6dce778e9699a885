package com.alvero.snapshot2;

import org.jetbrains.annotations.NotNull;

/**
 * Told after each database update, with the per-category row counts the database had before it.
 */
public interface RowConsumer {
  void accept(@NotNull int[] versions);
}
