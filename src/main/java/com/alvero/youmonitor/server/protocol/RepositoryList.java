/*
 * Gson fills payload from the reply's "repositories" array; payload stays null when the key is
 * absent.
 */
package com.alvero.youmonitor.server.protocol;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

import org.jetbrains.annotations.Nullable;

/**
 * The reply to /v1/repositories.
 */
public final class RepositoryList extends Message {
  @SerializedName("repositories")
  @Nullable
  public ArrayList<RepositoryInfo> payload;
}
