/*
 * Holds a PAC script URL, which Gson stores under the JSON key "url".
 */
package com.alvero.proxy;

import com.google.gson.annotations.SerializedName;

import org.jetbrains.annotations.NotNull;

/**
 * The URL of a proxy auto-configuration (PAC) script.
 */
public final class PacConfig {
    @SerializedName("url")
    @NotNull
    private final String url;

    /**
     * The no-argument form lets Gson and callers start from an empty URL.
     */
    public PacConfig() {
        this("");
    }

    public PacConfig(@NotNull String url) {
        this.url = url;
    }

    @NotNull
    public String getUrl() {
        return url;
    }
}
