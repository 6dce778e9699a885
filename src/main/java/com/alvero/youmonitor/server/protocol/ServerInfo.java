/*
 * Holds the service name and version that Gson reads from the reply's "name" and "version" keys;
 * the constructor sets both for replies built in code.
 */
package com.alvero.youmonitor.server.protocol;

import com.google.gson.annotations.SerializedName;

import org.jetbrains.annotations.NotNull;

/**
 * The reply to /v1/info: which service answers.
 */
public final class ServerInfo extends Message {
  @SerializedName("name")
  @NotNull
  public final String myName;

  @SerializedName("version")
  @NotNull
  public final String version;

  public ServerInfo(@NotNull String name, @NotNull String version) {
    this.myName = name;
    this.version = version;
  }
}
