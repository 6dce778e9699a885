/*
 * Base for repository sources identified by a local file path and a RepositoryInfo. Only the
 * absolute path is serialized, as "fullPath"; the info is transient, so after deserialization
 * loadServerInfo must restore it before getGuid, getDisplayName, equals or hashCode, because
 * getServerInfo fails while it is absent. setServerInfo cannot do this first restore, since it
 * compares guids against the current info. Subclasses choose the icon and the repository type.
 */
package com.alvero.youmonitor.repository.source;

import com.google.gson.annotations.SerializedName;
import com.alvero.util.Assertions;
import com.alvero.youmonitor.events.IconSet;
import com.alvero.youmonitor.repository.Repository;
import com.alvero.youmonitor.server.RepositoryMetaStore;
import com.alvero.youmonitor.server.protocol.RepositoryInfo;

import java.io.File;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class PathSource {

    /**
     * Package-visible absolute path; getFile builds a new File from it on each call.
     */
    @SerializedName("fullPath")
    @NotNull
    final String fullPath;

    @Nullable
    private transient RepositoryInfo serverInfo;

    public PathSource(@NotNull final File path, @NotNull final RepositoryInfo info) {
        if (path == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        if (info == null) {
            throw new IllegalArgumentException("Parameter 2 must not be null");
        }
        // Stored absolute, so a later change of working directory does not change which file is
        // meant.
        fullPath = path.getAbsolutePath();
        serverInfo = info;
    }

    @NotNull
    public final File getFile() {
        return new File(fullPath);
    }

    @NotNull
    public String getDisplayName() {
        final String result = getServerInfo().getDisplayName();
        if (result == null) {
            throw new IllegalStateException("Method must not return null");
        }
        return result;
    }

    @NotNull
    public String getGuid() {
        final String guid = getServerInfo().getGuid();
        if (guid == null) {
            throw new IllegalStateException("Method must not return null");
        }
        return guid;
    }

    public boolean loadServerInfo() {
        // Replaces the info with what RepositoryMetaStore reads for this file; returns false,
        // leaving the info null, when nothing is read.
        serverInfo = RepositoryMetaStore.readRepositoryInfo(getFile());
        return serverInfo != null;
    }

    public void setServerInfo(@NotNull final RepositoryInfo info) {
        if (info == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        // The new info must carry the current guid, which keeps equals and hashCode stable; a
        // mismatch fails the assertion before anything is stored.
        if (!info.getGuid().equals(getGuid())) Assertions.fail();
        serverInfo = info;
        // Updates memory first, then writes the info through RepositoryMetaStore for this file.
        RepositoryMetaStore.writeRepositoryInfo(getFile(), info);
    }

    @NotNull
    protected RepositoryInfo getServerInfo() {
        if (serverInfo == null) Assertions.fail();
        final RepositoryInfo result = serverInfo;
        if (result == null) {
            throw new IllegalStateException("Method must not return null");
        }
        return result;
    }

    @NotNull
    public abstract Icon iconFor(@NotNull final IconSet iconSet);

    @NotNull
    public abstract Repository createRepository();

    /**
     * Two sources are equal only when they are the same concrete class and report the same guid;
     * both need their info loaded.
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final PathSource that = (PathSource) o;
        return this.getGuid().equals(that.getGuid());
    }

    @Override
    public int hashCode() {
        return getGuid().hashCode();
    }
}
