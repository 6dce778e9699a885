/*
 * Base for server sources given by a URL string and optional Basic credentials, both serialized by
 * Gson. The URL is parsed into a ServerInfo lazily by getBaseUri and cached in a transient field.
 * openUrl builds an HttpRequest with the same scheme, host and port and the path produced by the
 * subclass's resolvePath, adding the Authorization header when credentials are set. An unparseable
 * URL raises BadUriException.
 */
package com.alvero.youmonitor.repository.source;

import com.google.gson.annotations.SerializedName;
import com.alvero.util.ProfilerException;
import com.alvero.util.http.HttpRequest;
import com.alvero.util.ServerInfo;
import com.alvero.youmonitor.events.IconSet;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class UrlSource {

    @SerializedName("basicAuth")
    @Nullable
    protected final BasicAuth basicAuth;

    @SerializedName("url")
    @NotNull
    private final String url;

    @Nullable
    private transient ServerInfo resolvedUri;

    public UrlSource(@NotNull final String url, @Nullable final BasicAuth basicAuth) {
        if (url == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        this.url = url;
        this.basicAuth = basicAuth;
        this.getBaseUri(); // fails fast on a bad URL
    }

    public UrlSource(@NotNull final ServerInfo uri, @Nullable final BasicAuth auth) {
        if (uri == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        // Keeps the given ServerInfo as the parsed form, so this instance does not parse its URL
        // again until the transient field is lost.
        url = uri.toUrlString();
        resolvedUri = uri;
        basicAuth = auth;
    }

    @NotNull
    protected abstract String resolvePath(@NotNull String str);

    @NotNull
    public HttpRequest openUrl(@NotNull final String path) {
        if (path == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        final ServerInfo conInfo = getBaseUri();
        final ServerInfo newInfo = new ServerInfo(conInfo.getScheme(), conInfo.getHost(), conInfo.getPort(), this.resolvePath(path));
        final HttpRequest builder = new HttpRequest(newInfo);
        if (basicAuth != null) {
            basicAuth.applyTo(builder);
        }
        final HttpRequest result = builder;
        if (result == null) {
            throw new IllegalStateException("Method must not return null");
        }
        return result;
    }

    @NotNull
    protected ServerInfo getBaseUri() {
        // The transient cache is null after deserialization, so the first call parses the URL
        // again; a failed parse throws BadUriException and leaves the cache null.
        if (resolvedUri == null) {
            resolvedUri = ServerInfo.parse(url);
            if (resolvedUri == null) {
                throw new BadUriException(url);
            }
        }
        final ServerInfo uri = resolvedUri;
        if (uri == null) {
            throw new IllegalStateException("Method must not return null");
        }
        return uri;
    }

    @NotNull
    public String getUrl() {
        final String result = this.url;
        if (result == null) {
            throw new IllegalStateException("Method must not return null");
        }
        return result;
    }

    /**
     * Returns the raw URL string, not the parsed ServerInfo.
     */
    public String toString() {
        return url;
    }

    @NotNull
    public abstract Icon iconFor(@NotNull final IconSet iconSet);

    /**
     * Indicates that the configured URI cannot be parsed
     */
    public static class BadUriException extends ProfilerException {

        public BadUriException(@NotNull final String uri) {
            super("Bad URI: " + uri);

            if (uri == null) {
                throw new IllegalArgumentException("Parameter 1 must not be null");
            }
        }
    }
}
