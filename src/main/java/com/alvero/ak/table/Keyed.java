package com.alvero.ak.table;

import org.jetbrains.annotations.NotNull;

/**
 * A row that carries its own identity key.
 */
public interface Keyed {
  @NotNull
  Object key();
}
