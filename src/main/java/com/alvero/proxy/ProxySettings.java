/*
 * Immutable proxy configuration that Gson reads and writes under the shown field names. It holds
 * the active type, one section each for the manual and PAC types, and the credentials. The with*
 * methods return copies that change the type or the credentials and keep every other section, so
 * switching type never discards another type's values.
 */
package com.alvero.proxy;

import com.google.gson.annotations.SerializedName;
import com.alvero.remote.Credentials;

import org.jetbrains.annotations.NotNull;

import static com.alvero.proxy.ProxyType.DETECT_PROXY;
import static com.alvero.proxy.ProxyType.MANUAL_PROXY;
import static com.alvero.proxy.ProxyType.NO_PROXY;
import static com.alvero.proxy.ProxyType.PAC_PROXY;

public class ProxySettings {
    /**
     * Defaults are no proxy, empty server and PAC sections, authentication off, an empty user and
     * a zero-length password. Gson uses this constructor, so fields missing from the JSON keep
     * these values.
     */
    public ProxySettings() {
        this(NO_PROXY, new ProxyServer(), new PacConfig(), false, new Credentials("", new byte[0]));
    }

    @SerializedName("type")
    @NotNull
    private final ProxyType type;
    @SerializedName("manual")
    @NotNull
    private final ProxyServer manual;
    @SerializedName("pac")
    @NotNull
    private final PacConfig pac;
    @SerializedName("useAuth")
    private final boolean useAuth;
    @SerializedName("passwordParams")
    @NotNull
    private final Credentials passwordParams;

    @NotNull
    public ProxyType getType() {
        return type;
    }

    @NotNull
    public ProxyServer getManual() {
        return manual;
    }

    @NotNull
    public PacConfig getPac() {
        return pac;
    }

    public boolean isUseAuth() {
        return useAuth;
    }

    @NotNull
    public Credentials getPasswordParams() {
        return passwordParams;
    }

    public ProxySettings(
        @NotNull ProxyType type,
        @NotNull ProxyServer manual,
        @NotNull PacConfig pac,
        boolean useAuth,
        @NotNull Credentials passwordParams
    ) {
        this.type = type;
        this.manual = manual;
        this.pac = pac;
        this.useAuth = useAuth;
        this.passwordParams = passwordParams;
    }

    // region builders

    @NotNull
    public ProxySettings withManual(@NotNull ProxyServer manual) {
        // Sets the type together with its section. For example, withManual(server) on a PAC
        // setting gives MANUAL_PROXY with the new server and keeps the old PAC URL.
        return new ProxySettings(MANUAL_PROXY, manual, pac, useAuth, passwordParams);
    }

    @NotNull
    public ProxySettings withPac(@NotNull PacConfig pac) {
        return new ProxySettings(PAC_PROXY, manual, pac, useAuth, passwordParams);
    }

    @NotNull
    public ProxySettings withAutoDetect() {
        return new ProxySettings(DETECT_PROXY, manual, pac, useAuth, passwordParams);
    }

    @NotNull
    public ProxySettings withNoProxy() {
        return new ProxySettings(NO_PROXY, manual, pac, useAuth, passwordParams);
    }

    @NotNull
    public ProxySettings withAuth(boolean useAuth, @NotNull Credentials credentials) {
        // Keeps the type and sections, replacing only the auth flag and the credentials.
        return new ProxySettings(type, manual, pac, useAuth, credentials);
    }

    // endregion
}
