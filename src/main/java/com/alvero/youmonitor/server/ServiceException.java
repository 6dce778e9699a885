/*
 * Carries a repository-client failure together with the HTTP request it came from, so a handler
 * can inspect status and content; the request may be null.
 */
package com.alvero.youmonitor.server;

import com.alvero.util.http.HttpRequest;
import com.alvero.util.ProfilerException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ServiceException extends ProfilerException {

    @Nullable private final HttpRequest response;

    public ServiceException(@NotNull String message, @Nullable Throwable cause, @Nullable HttpRequest response) {
        super(message, cause, null);
        this.response = response;
    }

    @Nullable
    public HttpRequest getResponse() {
        return response;
    }
}
