package com.alvero.proxy;

import org.jetbrains.annotations.NotNull;

/**
 * How connections to the outside find their proxy; saved by name in the proxy settings file.
 */
public enum ProxyType {
    NO_PROXY("No proxy"),
    DETECT_PROXY("Auto-detect proxy settings"),
    PAC_PROXY("Proxy auto-configuration URL"),
    MANUAL_PROXY("Manual proxy configuration");

    @NotNull
    private final String displayName;

    ProxyType(@NotNull String displayName) {
        this.displayName = displayName;
    }

    @Override
    public String toString() {
        return displayName;
    }
}
