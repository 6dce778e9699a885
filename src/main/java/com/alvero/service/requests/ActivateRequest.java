/*
 * Builds the activation query under /m/license/activate; every value, including the numbers and
 * the flag, is sent as a string parameter.
 */
package com.alvero.service.requests;

import com.alvero.util.ServerInfo;

import java.time.Instant;

import org.jetbrains.annotations.NotNull;

/**
 * Asks for the license of a key on this machine.
 */
public final class ActivateRequest extends ServiceRequest {
  public ActivateRequest(@NotNull ServerInfo server, @NotNull String key, @NotNull String hostId, @NotNull String product,
      @NotNull String clientId, @NotNull Instant buildExpiration, int pid, boolean forced, @NotNull String hostName,
      @NotNull String userName) {
    super(server, "/m/license/activate");
    put("key", key);
    put("host_id", hostId);
    put("product", product);
    put("client_id", clientId);
    // Sent as milliseconds since the epoch; an Instant one second after the epoch becomes "1000".
    put("build_expiration", Long.toString(buildExpiration.toEpochMilli()));
    put("pid", Integer.toString(pid));
    // Sent as "true" or "false".
    put("forced", Boolean.toString(forced));
    put("host_name", hostName);
    put("user", userName);
  }
}
