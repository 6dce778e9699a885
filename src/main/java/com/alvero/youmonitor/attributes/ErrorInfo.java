package com.alvero.youmonitor.attributes;

import com.google.gson.annotations.SerializedName;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An error an event ended with: the exception class, its message and where it was thrown.
 */
public final class ErrorInfo {
  @SerializedName("type")
  @Nullable
  public String type;

  @SerializedName("message")
  @Nullable
  public String message;

  @SerializedName("stack")
  @Nullable
  public StackTrace stack;

  @NotNull
  @Override
  public String toString() {
    return (type != null ? type + ": " : "") + (message != null ? message : "");
  }
}
