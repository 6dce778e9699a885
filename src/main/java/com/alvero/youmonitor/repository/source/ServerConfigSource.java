/*
 * PathSource for a local copy kept in step with a server. It carries the UrlSource describing that
 * server, serialized as "serverConfig", and its repository is always a SyncRepository, which
 * RepositoryView syncs on creation when autoSync is set. The icon is whatever the server's
 * UrlSource reports, so an ApiSource or LegacyApiSource server shows its own icon.
 */
package com.alvero.youmonitor.repository.source;

import com.google.gson.annotations.SerializedName;
import com.alvero.youmonitor.events.IconSet;
import com.alvero.youmonitor.repository.Repository;
import com.alvero.youmonitor.repository.SyncRepository;
import com.alvero.youmonitor.server.protocol.RepositoryInfo;

import java.io.File;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

public class ServerConfigSource extends PathSource {

    @SerializedName("serverConfig")
    @NotNull
    final UrlSource serverConfig;

    public ServerConfigSource(@NotNull final File path, @NotNull final RepositoryInfo info,
                              @NotNull final UrlSource serverConfig) {
        super(path, info);

        if (path == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        if (info == null) {
            throw new IllegalArgumentException("Parameter 2 must not be null");
        }
        if (serverConfig == null) {
            throw new IllegalArgumentException("Parameter 3 must not be null");
        }
        this.serverConfig = serverConfig;
    }

    @NotNull
    public UrlSource getServerConfig() {
        final UrlSource result = this.serverConfig;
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
        // Delegates to the server source, so the icon changes with the kind of UrlSource held.
        final Icon icon = serverConfig.iconFor(theme);
        if (icon == null) {
            throw new IllegalStateException("Method must not return null");
        }
        return icon;
    }

    @NotNull
    @Override
    public Repository createRepository() {
        // Returning a SyncRepository is what lets RepositoryView choose sync over load for this
        // source.
        return new SyncRepository(this);
    }
}
