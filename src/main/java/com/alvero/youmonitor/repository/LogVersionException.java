package com.alvero.youmonitor.repository;

import com.alvero.util.ProfilerException;

import org.jetbrains.annotations.NotNull;

/**
 * A log written in a format version this program does not read.
 */
public class LogVersionException extends ProfilerException {
  public LogVersionException(@NotNull String message) {
    super(message);
  }
}
