package com.alvero.remote.error;

import com.google.gson.annotations.SerializedName;
import com.alvero.remote.AgentAddress;
import com.alvero.remote.HostList;
import com.alvero.remote.RemoteSession;
import com.alvero.remote.SshConfig;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A connection of the "Monitor Applications" list, as the connection editor sets it up and
 * snapshot2.RemoteHostStore keeps it. Simple discovery scans the agent ports of the host;
 * advanced discovery logs in to the host over SSH and lists and attaches its JVMs. Either can go
 * through an SSH tunnel of intermediate hosts.
 */
public class ConnectionSettings {
  @SerializedName("id")
  private int id;
  @NotNull
  @SerializedName("name")
  private String name = "";
  @SerializedName("local")
  private boolean local;
  @SerializedName("advanced")
  private boolean advanced;
  @NotNull
  @SerializedName("address")
  private AgentAddress address = new AgentAddress("", "10001-10010");
  @NotNull
  @SerializedName("ssh")
  private SshProfile sshProfile = new SshProfile();
  @SerializedName("tunnel")
  private boolean tunnelEnabled;
  @NotNull
  @SerializedName("tunnelHosts")
  private HostList hostList = new HostList();
  @Nullable
  @SerializedName("hostOverride")
  private String hostOverride;

  public ConnectionSettings() {
    // a new connection gets an id no stored one has
    id = (int) (System.nanoTime() & 0x7FFFFFFF);
  }

  public int getId() {
    return id;
  }

  public void setId(int id) {
    this.id = id;
  }

  @NotNull
  public String getName() {
    return name;
  }

  public void setName(@NotNull String name) {
    this.name = name;
  }

  public boolean isLocal() {
    return local;
  }

  public void setLocal(boolean local) {
    this.local = local;
  }

  public boolean isAdvanced() {
    return advanced;
  }

  public void setAdvanced(boolean advanced) {
    this.advanced = advanced;
  }

  @NotNull
  public AgentAddress getAddress() {
    return address;
  }

  public void setAddress(@NotNull AgentAddress address) {
    this.address = address;
  }

  @NotNull
  public SshProfile getSshProfile() {
    return sshProfile;
  }

  /**
   * Whether the SSH tunnel is on.
   */
  public boolean isEnabled() {
    return tunnelEnabled;
  }

  public void setEnabled(boolean enabled) {
    tunnelEnabled = enabled;
  }

  @NotNull
  public HostList getHostList() {
    return hostList;
  }

  public void setHostList(@NotNull HostList hostList) {
    this.hostList = hostList;
  }

  public boolean hasHostOverride() {
    return hostOverride != null && !hostOverride.isEmpty();
  }

  @Nullable
  public String getHostOverride() {
    return hostOverride;
  }

  /**
   * Whether the host is reached through an SSH tunnel.
   */
  public boolean hasSsh() {
    return tunnelEnabled && !hostList.isEmpty();
  }

  @Nullable
  public SshConfig getSshConfig() {
    return hasSsh() ? new SshConfig(hostList.getHosts()) : null;
  }

  /**
   * The agent ports of the host (simple discovery). A port list that does not parse scans none.
   */
  @NotNull
  public RemoteSession createSession() {
    int[] ports = AgentAddress.parsePorts(address.ports);
    return new RemoteSession(address.getHost(), ports != null ? ports : new int[0]);
  }

  /**
   * The SSH login to the host (advanced discovery).
   */
  @NotNull
  public RemoteConnection createConnection() {
    return new RemoteConnection(sshProfile, createSession());
  }
}
