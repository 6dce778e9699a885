package com.alvero.youmonitor.repository;

import org.jetbrains.annotations.NotNull;

/**
 * A log that does not follow the log format.
 */
public class LogFormatException extends RuntimeException {
  public LogFormatException(@NotNull String message) {
    super(message);
  }
}
