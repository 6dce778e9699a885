package com.alvero.snapshot2;

import org.jetbrains.annotations.NotNull;

/**
 * Told after each database update, with the per-category row counts of the database.
 */
public interface RowConsumer {
  void accept(@NotNull int[] versions);
}
