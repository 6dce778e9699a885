/*
 * Builds the release query from the key, host id and client id, which together identify the
 * floating license to give back.
 */
package com.alvero.service.requests;

import com.alvero.util.ServerInfo;

import org.jetbrains.annotations.NotNull;

/**
 * Returns a floating license to the pool.
 */
public final class ReleaseRequest extends ServiceRequest {
  public ReleaseRequest(@NotNull ServerInfo server, @NotNull String key, @NotNull String hostId, @NotNull String clientId) {
    super(server, "/m/license/release");
    put("key", key);
    put("host_id", hostId);
    put("client_id", clientId);
  }
}
