package com.alvero.ui;

import org.jetbrains.annotations.NotNull;

/**
 * Whether call tree labels mark methods that adaptive tracing skipped; CPU times are the only
 * data adaptive tracing changes.
 */
public enum TracingMode {
  MARK_ADAPTIVE_TRACING,
  NONE;

  public static @NotNull TracingMode of(@NotNull SampleKind kind) {
    return kind == SampleKind.CPU ? MARK_ADAPTIVE_TRACING : NONE;
  }
}
