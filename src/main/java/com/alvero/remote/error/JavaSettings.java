package com.alvero.remote.error;

import com.google.gson.annotations.SerializedName;

import org.jetbrains.annotations.NotNull;

/**
 * Paths of Java on a remote host, set when it cannot be found there by itself; empty when not set.
 */
public final class JavaSettings {
  @NotNull
  @SerializedName("java32")
  private String java32Path = "";
  @NotNull
  @SerializedName("java64")
  private String java64Path = "";

  @NotNull
  public String getJava32Path() {
    return java32Path;
  }

  public void setJava32Path(@NotNull String java32Path) {
    this.java32Path = java32Path;
  }

  @NotNull
  public String getJava64Path() {
    return java64Path;
  }

  public void setJava64Path(@NotNull String java64Path) {
    this.java64Path = java64Path;
  }
}
