package com.alvero.youmonitor.server.protocol;

import com.google.gson.annotations.SerializedName;

import org.jetbrains.annotations.Nullable;

/**
 * One digest per requested range, in the order of the ranges; see SyncPlan.digest.
 */
public final class RangesResponse extends Message {
  @SerializedName("hashes")
  @Nullable
  public String[] hashes;
}
