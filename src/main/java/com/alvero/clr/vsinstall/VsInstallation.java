/*
 * One Visual Studio instance as Gson parses it from vswhere's JSON output. Any of the four fields
 * may be absent from the JSON, so each getter checks for null and calls Assertions.failNull before
 * returning the value under its @NotNull contract.
 */
package com.alvero.clr.vsinstall;

import com.google.gson.annotations.SerializedName;
import com.alvero.util.Assertions;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings({"unused", "UnusedReturnValue"})
public class VsInstallation {
  @SerializedName("instanceId")
  @Nullable
  private String instanceId;
  @SerializedName("installationPath")
  @Nullable
  private String installationPath;
  @SerializedName("installationVersion")
  @Nullable
  private String installationVersion;
  @SerializedName("displayName")
  @Nullable
  private String displayName;

  @NotNull
  public String getInstanceId() {
    if (instanceId == null) Assertions.failNull();
    return instanceId;
  }

  @NotNull
  final String getInstallationVersion() {
    if (installationVersion == null) Assertions.failNull();
    return installationVersion;
  }

  @NotNull
  final String getDisplayName() {
    if (displayName == null) Assertions.failNull();
    return displayName;
  }

  @NotNull
  final String getInstallationPath() {
    if (installationPath == null) Assertions.failNull();
    return installationPath;
  }

  // Returns the display name, so it goes through the same null check as getDisplayName.
  @Override
  public String toString() {
    return getDisplayName();
  }

}
