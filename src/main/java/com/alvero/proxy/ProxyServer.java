/*
 * Holds a manual proxy's host, port and SOCKS flag in final fields, which Gson stores under the
 * keys host, port and socks.
 */
package com.alvero.proxy;

import com.google.gson.annotations.SerializedName;

import org.jetbrains.annotations.NotNull;

/**
 * A manually configured proxy. Port 0 means none is set yet.
 */
public final class ProxyServer {
    @SerializedName("host")
    @NotNull
    private final String host;
    @SerializedName("port")
    private final int port;
    @SerializedName("socks")
    private final boolean socks;

    /**
     * Defaults to an empty host, port 0 and not SOCKS, the state the class comment calls not yet
     * set.
     */
    public ProxyServer() {
        this("", 0, false);
    }

    public ProxyServer(@NotNull String host, int port, boolean socks) {
        this.host = host;
        this.port = port;
        this.socks = socks;
    }

    @NotNull
    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public boolean isSocks() {
        return socks;
    }
}
