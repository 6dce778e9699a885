/*
 * Holds one process's identity, its optional agent port and its latest CPU-time sample, serialized
 * with Gson under the given field names. The pid-only constructor asks native code for bitness,
 * owner and host id, while the other constructor takes them as given. The CPU fields start unset
 * and are filled later through the setters.
 */
package com.alvero.attach;

import com.google.gson.annotations.SerializedName;
import com.alvero.Natives;
import com.alvero.util.Bitness;
import com.alvero.util.StringUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@AttachApi
public class ProcessInfo2 {
  @SerializedName("pid") public final int pid;
  @SerializedName("session") @NotNull public final ProcessInfo session;
  @SerializedName("user") @Nullable public final String user;
  @SerializedName("bitness") @NotNull public final String bitness;

  /**
   * Zero or less means no agent is attached, and hasAgentPort tests for a positive value.
   */
  @SerializedName("agentPort") private int agentPort;
  @SerializedName("hostId") private final String hostId;

  /**
   * -1 marks that no CPU-time sample has been stored yet.
   */
  @SerializedName("cpuTimeNs") private long cpuTimeNs = -1;
  @SerializedName("timeNs") private long timeNs;
  /**
   * Defaults to 1 until a sample sets it.
   */
  @SerializedName("cpuCount") private int cpuCount = 1;

  /**
   * Transient, so Gson leaves it out of the serialized form.
   */
  private transient int lastIndex = -1;

  public ProcessInfo2(int pid, @NotNull ProcessInfo session) {
    this.pid = pid;
    this.session = session;
    bitness = Natives.getProcessBitness(pid).getName();
    user = Natives.getProcessOwner(pid);
    agentPort = 0;
    hostId = Natives.getHostId();
  }

  /**
   * Unlike the pid-only constructor, this makes no native calls, and cpuTimeNs stays -1 and timeNs
   * 0.
   */
  public ProcessInfo2(int pid, @NotNull String hostId, @NotNull ProcessInfo session, @Nullable String user, @NotNull Bitness bitness, int agentPort) {
    this.pid = pid;
    this.hostId = hostId;
    this.session = session;
    this.user = user;
    this.bitness = bitness.getName();
    this.agentPort = agentPort;
  }

  @NotNull
  public String getUser() {
    // A null owner is reported as "<unknown>" instead of null.
    String name = StringUtils.defaultIfNull(user, "<unknown>");
    if (name == null) {
      throw new IllegalStateException("Method must not return null");
    }
    return name;
  }

  public int getPid() {
    return pid;
  }

  @NotNull
  public String getHostId() {
    String hostIdLocal = hostId;
    if (hostIdLocal == null) {
      throw new IllegalStateException("Method must not return null");
    }
    return hostIdLocal;
  }

  public boolean hasAgentPort() {
    return agentPort > 0;
  }

  public int getAgentPort() {
    return agentPort;
  }

  public void setAgentPort(int agentPort) {
    this.agentPort = agentPort;
  }

  public String getCommandLine() {
    return session.commandLine;
  }

  public String getSessionName() {
    return session.sessionName;
  }

  public long getCpuTimeNs() {
    return cpuTimeNs;
  }

  public void setCpuTimeNs(long cpuTimeNs) {
    this.cpuTimeNs = cpuTimeNs;
  }

  public long getTimeNs() {
    return timeNs;
  }

  public void setTimeNs(long timeNs) {
    this.timeNs = timeNs;
  }

  public int getCpuCount() {
    return cpuCount;
  }

  public void setCpuCount(int cpuCount) {
    this.cpuCount = cpuCount;
  }

  public int getLastIndex() {
    return lastIndex;
  }

  public void setLastIndex(int lastIndex) {
    this.lastIndex = lastIndex;
  }
}
