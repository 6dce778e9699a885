/*
 * Holds a process's command line as Gson reads it from the JSON keys "args" and "dir", and prints
 * the arguments joined by single spaces.
 */
package com.alvero.youmonitor.attributes;

import com.google.gson.annotations.SerializedName;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The command line a process was started with.
 */
public final class CommandLine {
  @SerializedName("args")
  @Nullable
  private String[] args;

  @SerializedName("dir")
  @Nullable
  public String workingDirectory;

  @NotNull
  public String[] getArgs() {
    // When "args" is absent the field stays null, so a new empty array is returned; callers and
    // toString never see null.
    return args != null ? args : new String[0];
  }

  @NotNull
  @Override
  public String toString() {
    return String.join(" ", getArgs());
  }
}
