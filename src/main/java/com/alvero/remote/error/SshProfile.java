package com.alvero.remote.error;

import com.google.gson.annotations.SerializedName;
import com.alvero.aa.sftp.SshTarget;
import com.alvero.remote.Credentials;
import com.alvero.util.HostPort;

import org.jetbrains.annotations.NotNull;

/**
 * How the remote host is reached over SSH (host, port and login) and the Java there.
 */
public final class SshProfile {
  @NotNull
  @SerializedName("target")
  private SshTarget target = new SshTarget(new HostPort("", 22), new Credentials("", new byte[0]));
  @NotNull
  @SerializedName("java")
  private JavaSettings javaSettings = new JavaSettings();

  @NotNull
  public SshTarget getTarget() {
    return target;
  }

  @NotNull
  public JavaSettings getJavaSettings() {
    return javaSettings;
  }
}
