package com.alvero.remote;

import com.alvero.aa.sftp.SshConnection;
import com.alvero.aa.sftp.SshException;
import com.alvero.aa.sftp.SshTarget;
import com.alvero.util.HostPort;
import com.alvero.util.NetUtils;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * An SSH tunnel: hosts passed through in order, each reached through a port forwarded by the one
 * before it. The connections exist from connect() to close().
 */
public final class SshConfig {
  @NotNull
  private final ArrayList<SshTarget> targets;
  @NotNull
  private final ArrayList<SshConnection> connections = new ArrayList<>();

  public SshConfig(@NotNull List<SshTarget> targets) {
    this.targets = new ArrayList<>(targets);
  }

  @NotNull
  public ArrayList<SshTarget> getTargets() {
    return targets;
  }

  @NotNull
  public synchronized List<SshConnection> getConnections() {
    return new ArrayList<>(connections);
  }

  /**
   * Connects the hosts in order and returns the connection to the last one.
   */
  @NotNull
  public synchronized SshConnection connect() throws SshException {
    close();
    SshConnection previous = null;
    for (SshTarget target : targets) {
      SshConnection connection;
      if (previous == null) {
        connection = new SshConnection(target);
      } else {
        int port = previous.addPortForward(target.getHostPort().host, target.getHostPort().getPort());
        connection = new SshConnection(new SshTarget(new HostPort(NetUtils.getLocalhost(), port), target.getAuthParams()));
        // errors name the host, not the forwarded port
        connection.setTarget(target);
      }
      connections.add(connection);
      connection.connect();
      previous = connection;
    }
    if (previous == null) throw new IllegalStateException("SSH tunnel without hosts");
    return previous;
  }

  /**
   * Forwards a local port through the tunnel to host:port as the last host sees it.
   */
  public synchronized int forward(@NotNull String host, int port) throws SshException {
    if (connections.isEmpty()) throw new IllegalStateException("SSH tunnel is not connected");
    return connections.get(connections.size() - 1).addPortForward(host, port);
  }

  public synchronized void close() {
    // the last host is reached through the ones before it, so it goes first
    for (int i = connections.size() - 1; i >= 0; i--) {
      connections.get(i).close();
    }
    connections.clear();
  }
}
