package com.alvero.youmonitor.attributes;

import com.google.gson.annotations.SerializedName;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A stack trace written into a log: its frames, innermost first, one text line each.
 */
public final class StackTrace {
  @SerializedName("frames")
  @Nullable
  private String[] frames;

  @NotNull
  public String[] getFrames() {
    return frames != null ? frames : new String[0];
  }

  @Override
  public String toString() {
    return String.join("\n", getFrames());
  }
}
