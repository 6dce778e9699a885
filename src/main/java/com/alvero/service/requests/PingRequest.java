package com.alvero.service.requests;

import com.alvero.util.ServerInfo;

import org.jetbrains.annotations.NotNull;

/**
 * Whether the service can be reached at all.
 */
public final class PingRequest extends ServiceRequest {
  public PingRequest(@NotNull ServerInfo server) {
    super(server, "/m/license/ping");
  }
}
