package com.alvero.youmonitor.server.protocol;

import com.google.gson.annotations.SerializedName;

import org.jetbrains.annotations.NotNull;

/**
 * A repository's identity: its guid and the name the user gave it. Stored in
 * .youmonitor/repository.json and sent by the sharing service.
 */
public final class RepositoryInfo extends Message {
  @SerializedName("guid")
  @NotNull
  private final String guid;

  @SerializedName("name")
  @NotNull
  private final String name;

  public RepositoryInfo(@NotNull String guid, @NotNull String name) {
    this.guid = guid;
    this.name = name;
  }

  @NotNull
  public String getGuid() {
    return guid;
  }

  @NotNull
  public String getName() {
    return name != null ? name : "";
  }

  /**
   * The name, or the guid for a repository without a name.
   */
  @NotNull
  public String getDisplayName() {
    return getName().isEmpty() ? guid : name;
  }
}
