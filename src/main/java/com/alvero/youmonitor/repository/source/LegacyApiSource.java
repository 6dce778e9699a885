/*
 * UrlSource variant for the older API layout that shows the legacy API icon from the IconSet.
 * Unlike ApiSource, its path prefix has no trailing slash, so the caller's path is appended
 * directly after "/youmonitor/api".
 */
package com.alvero.youmonitor.repository.source;

import com.alvero.util.ServerInfo;
import com.alvero.youmonitor.events.IconSet;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class LegacyApiSource extends UrlSource {

    public LegacyApiSource(@NotNull final ServerInfo uri, @Nullable final BasicAuth auth) {
        super(uri, auth);

        if (uri == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
    }

    public LegacyApiSource(@NotNull final String uri, @Nullable final BasicAuth auth) {
        super(uri, auth);

        if (uri == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
    }

    @NotNull
    @Override
    protected String resolvePath(@NotNull final String path) {
        if (path == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        // Callers supply the separating slash; e.g. base path "/srv" and path "/runs" give
        // "/srv/youmonitor/api/runs".
        final String result = getBaseUri().getPath() + "/youmonitor/api" + path;
        if (result == null) {
            throw new IllegalStateException("Method must not return null");
        }
        return result;
    }

    @NotNull
    @Override
    public Icon iconFor(@NotNull IconSet theme) {
        if (theme == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        final Icon result = theme.legacyApiIcon;
        if (result == null) {
            throw new IllegalStateException("Method must not return null");
        }
        return result;
    }
}
