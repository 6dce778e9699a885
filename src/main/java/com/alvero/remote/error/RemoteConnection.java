package com.alvero.remote.error;

import com.alvero.remote.RemoteSession;

import org.jetbrains.annotations.NotNull;

/**
 * What RemoteClient needs to reach a host over SSH: the login and Java there, and the session
 * that names the host and holds the tunnel to it.
 */
public final class RemoteConnection {
  @NotNull
  private final SshProfile profile;
  @NotNull
  private final RemoteSession sessionHandle;

  public RemoteConnection(@NotNull SshProfile profile, @NotNull RemoteSession sessionHandle) {
    this.profile = profile;
    this.sessionHandle = sessionHandle;
  }

  @NotNull
  public SshProfile getProfile() {
    return profile;
  }

  @NotNull
  public RemoteSession getSessionHandle() {
    return sessionHandle;
  }
}
