package com.alvero.component;

import org.jetbrains.annotations.NotNull;

/**
 * How the application ends: the process exit code and a description for the log.
 */
public enum ProfilerAction {
  OK(0, "OK"),
  ERROR(-1, "Error"),
  RESTART(-2, "Restart"),
  EULA_REJECTED(-10, "EULA rejected"),
  BAD_LICENSE(-11, "No valid license"),
  INVALID_COMMAND_LINE(-12, "Invalid command line"),
  INVALID_WINDOWS_TMP_DIR(-14, "Invalid TMP or TEMP directory");

  private final int code;
  private final @NotNull String description;

  ProfilerAction(int code, @NotNull String description) {
    this.code = code;
    this.description = description;
  }

  public int getCode() {
    return code;
  }

  public @NotNull String getDescription() {
    return description;
  }
}
