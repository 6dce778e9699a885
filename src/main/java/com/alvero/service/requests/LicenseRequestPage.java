package com.alvero.service.requests;

import com.alvero.util.ServerInfo;

import org.jetbrains.annotations.NotNull;

/**
 * The page where a license, or the renewal of one, is purchased.
 */
public final class LicenseRequestPage extends ServiceRequest {
  public LicenseRequestPage(@NotNull ServerInfo server, @NotNull String key) {
    super(server, "/m/license/purchase");
    put("key", key);
  }
}
