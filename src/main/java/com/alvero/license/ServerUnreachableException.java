/*
 * LicenseException with a fixed message that carries the ServerInfo of the request that could not
 * be sent.
 */
package com.alvero.license;

import com.alvero.util.ServerInfo;

import org.jetbrains.annotations.NotNull;

public final class ServerUnreachableException extends LicenseException {
  @NotNull
  public final ServerInfo response;

  public ServerUnreachableException(@NotNull ServerInfo response) {
    super("Cannot connect to the license server");
    this.response = response;
  }
}
