package com.alvero.util;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Thrown when data read from a file or a document does not have the expected form.
 */
public final class InvalidDataException extends RuntimeException {
  public InvalidDataException(@NotNull final String message) {
    super(message);
  }

  public InvalidDataException(@NotNull final String message, @Nullable final Throwable cause) {
    super(message, cause);
  }
}
