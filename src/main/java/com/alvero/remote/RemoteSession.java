package com.alvero.remote;

import com.alvero.aa.sftp.SshException;
import com.alvero.util.HostPort;
import com.alvero.util.NetUtils;

import java.io.Closeable;
import java.net.InetAddress;
import java.net.UnknownHostException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The agent ports of a remote host, reached directly or through an SSH tunnel. After connect()
 * and login(), getHostPorts() gives where to connect for each agent port: the host itself, or a
 * local port forwarded through the tunnel (getLocalPorts() in the same order).
 */
public final class RemoteSession implements Closeable {
  @NotNull
  private final String hostName;
  @NotNull
  private final int[] ports;
  @Nullable
  private SshConfig sshConfig;
  @NotNull
  private HostPort[] hostPorts = new HostPort[0];
  @NotNull
  private int[] localPorts = new int[0];

  public RemoteSession(@NotNull String hostName, @NotNull int[] ports) {
    this.hostName = hostName;
    this.ports = ports;
  }

  public void applySshConfig(@Nullable SshConfig sshConfig) {
    this.sshConfig = sshConfig;
  }

  @Nullable
  public SshConfig getSshConfig() {
    return sshConfig;
  }

  @NotNull
  public String getHostName() {
    return hostName;
  }

  /**
   * Resolves the host, or with a tunnel logs in to its hosts (the last of them resolves it).
   */
  public void connect() throws SshException, UnknownHostException {
    if (sshConfig == null) {
      InetAddress.getByName(hostName);
    } else {
      sshConfig.connect();
    }
  }

  /**
   * Makes the agent ports reachable; through a tunnel each is forwarded to a local port.
   */
  public synchronized void login() throws SshException {
    HostPort[] pairs = new HostPort[ports.length];
    int[] local = new int[ports.length];
    for (int i = 0; i < ports.length; i++) {
      if (sshConfig == null) {
        pairs[i] = new HostPort(hostName, ports[i]);
        local[i] = ports[i];
      } else {
        local[i] = sshConfig.forward(hostName, ports[i]);
        pairs[i] = new HostPort(NetUtils.getLocalhost(), local[i]);
      }
    }
    hostPorts = pairs;
    localPorts = local;
  }

  @NotNull
  public synchronized HostPort[] getHostPorts() {
    return hostPorts;
  }

  @NotNull
  public synchronized int[] getLocalPorts() {
    return localPorts;
  }

  @Override
  public synchronized void close() {
    if (sshConfig != null) {
      sshConfig.close();
    }
    hostPorts = new HostPort[0];
    localPorts = new int[0];
  }
}
