/*
 * Data holder for Gson; because the default constructor runs, pid stays -1 when its key is absent.
 */
package com.alvero.youmonitor.model;

import com.google.gson.annotations.SerializedName;

import org.jetbrains.annotations.Nullable;

/**
 * The logged process.
 */
public final class ProcessInfo {
  @SerializedName("pid")
  public int pid = -1;

  @SerializedName("name")
  @Nullable
  public String name;
}
