/*
 * Mutable pair of host address and authentication parameters naming where and as whom to connect
 * over SSH. The SerializedName annotations fix the Gson field names as hostPort and authParams.
 */
package com.alvero.aa.sftp;

import com.google.gson.annotations.SerializedName;
import com.alvero.remote.AuthParams;
import com.alvero.util.HostPort;

import org.jetbrains.annotations.NotNull;

public class SshTarget {

    @SerializedName("hostPort")
    @NotNull
    private HostPort hostPort;
    @SerializedName("authParams")
    @NotNull
    private AuthParams authParams;

    public SshTarget(@NotNull HostPort hostPort, @NotNull AuthParams authParams) {
        this.hostPort = hostPort;
        this.authParams = authParams;
    }

    @NotNull
    public HostPort getHostPort() {
        return this.hostPort;
    }

    public void setHostPort(@NotNull HostPort hostPort) {
        this.hostPort = hostPort;
    }

    @NotNull
    public String getHost() {
        return hostPort.host;
    }

    /**
     * Another host at the same port.
     */
    public void setHost(@NotNull String host) {
        // A new HostPort is built, so a target on port 2222 moved to another host still uses port
        // 2222.
        this.hostPort = new HostPort(host, hostPort.getPort());
    }

    @NotNull
    public AuthParams getAuthParams() {
        return this.authParams;
    }

    public void setAuthParams(@NotNull AuthParams authParams) {
        // Replacing the credentials changes the authentication type that the next SSH session
        // uses.
        this.authParams = authParams;
    }
}
