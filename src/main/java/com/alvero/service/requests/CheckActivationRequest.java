package com.alvero.service.requests;

import com.alvero.util.ServerInfo;

import org.jetbrains.annotations.NotNull;

/**
 * Tells the service that the floating license of this client is still in use.
 */
public final class CheckActivationRequest extends ServiceRequest {
  public CheckActivationRequest(@NotNull ServerInfo server, @NotNull String key, @NotNull String hostId, @NotNull String clientId) {
    super(server, "/m/license/check");
    put("key", key);
    put("host_id", hostId);
    put("client_id", clientId);
  }
}
