package com.alvero.util;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ObjectUtil {
  private ObjectUtil() {
  }

  /**
   * The value, or the default when the value is null.
   */
  public static <T> T orDefault(@Nullable final T value, @NotNull final T defaultValue) {
    return value != null ? value : defaultValue;
  }
}
