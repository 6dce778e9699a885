package com.alvero.remote;

import com.google.gson.annotations.SerializedName;
import com.alvero.aa.sftp.SshTarget;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * The intermediate SSH hosts of a tunnel, in the order they are passed through.
 */
public final class HostList {
  @NotNull
  @SerializedName("hosts")
  private final ArrayList<SshTarget> hosts = new ArrayList<>();

  public void add(@NotNull SshTarget host) {
    hosts.add(host);
  }

  @NotNull
  public List<SshTarget> getHosts() {
    return hosts;
  }

  public boolean isEmpty() {
    return hosts.isEmpty();
  }
}
