/*
 * Data holder for Gson: three nullable strings named after their JSON keys, each left null when
 * its key is absent.
 */
package com.alvero.youmonitor.model;

import com.google.gson.annotations.SerializedName;

import org.jetbrains.annotations.Nullable;

/**
 * The JVM of the logged process.
 */
public final class JavaInfo {
  @SerializedName("version")
  @Nullable
  public String version;

  @SerializedName("vendor")
  @Nullable
  public String vendor;

  @SerializedName("home")
  @Nullable
  public String home;
}
