package com.alvero.remote;

import org.jetbrains.annotations.NotNull;

/**
 * How a user logs in to an SSH host: a password (Credentials) or a private key
 * (aa.sftp.SshCredentials).
 */
public interface AuthParams {
  @NotNull
  String getUser();

  void setUser(@NotNull String user);

  /**
   * An independent copy, so a dialog can edit it and the original stays until it is confirmed.
   */
  @NotNull
  AuthParams copyParams();
}
