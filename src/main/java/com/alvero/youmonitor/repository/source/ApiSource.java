/*
 * UrlSource variant whose request paths sit under the base URI's path plus "/youmonitor/api/", and
 * which shows the API icon from the given IconSet. Both constructors defer to UrlSource, which
 * does its own null check and, for the string form, parses the URL at once.
 */
package com.alvero.youmonitor.repository.source;

import com.alvero.util.ServerInfo;
import com.alvero.youmonitor.events.IconSet;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ApiSource extends UrlSource {

    public ApiSource(@NotNull final ServerInfo uri, @Nullable final BasicAuth auth) {
        super(uri, auth);

        if (uri == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
    }

    public ApiSource(@NotNull final String uri, @Nullable final BasicAuth auth) {
        super(uri, auth);

        if (uri == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
    }

    @Override
    @NotNull
    protected String resolvePath(@NotNull final String path) {
        if (path == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        // The prefix ends with a slash, so the path is given without one; e.g. base path "/srv"
        // and path "runs" give "/srv/youmonitor/api/runs".
        final String result = getBaseUri().getPath() + "/youmonitor/api/" + path;
        if (result == null) {
            throw new IllegalStateException("Method must not return null");
        }
        return result;
    }

    @Override
    @NotNull
    public Icon iconFor(@NotNull IconSet theme) {
        if (theme == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        final Icon result = theme.apiIcon;
        if (result == null) {
            throw new IllegalStateException("Method must not return null");
        }
        return result;
    }
}
