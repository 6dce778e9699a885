/*
 * Builds the update query from the key, the host and client ids and the current activation number.
 */
package com.alvero.service.requests;

import com.alvero.util.ServerInfo;

import org.jetbrains.annotations.NotNull;

/**
 * Asks for a newer license text than the given activation.
 */
public final class UpdateActivationRequest extends ServiceRequest {
  public UpdateActivationRequest(@NotNull ServerInfo server, @NotNull String key, @NotNull String hostId, @NotNull String clientId, int activation) {
    super(server, "/m/license/update");
    put("key", key);
    put("host_id", hostId);
    put("client_id", clientId);
    // Sent as decimal text; activation 7 becomes "7".
    put("activation", Integer.toString(activation));
  }
}
