/*
 * PathSource for a repository on local disk: createRepository returns a new Repository2 over this
 * source, the icon is the IconSet's file icon, and the display name is the stored RepositoryInfo
 * name, or the file name when that is empty.
 */
package com.alvero.youmonitor.repository.source;

import com.alvero.youmonitor.events.IconSet;
import com.alvero.youmonitor.repository.Repository;
import com.alvero.youmonitor.repository.Repository2;
import com.alvero.youmonitor.server.protocol.RepositoryInfo;

import java.io.File;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

public class FileSource extends PathSource {

    public FileSource(@NotNull final File path, @NotNull final RepositoryInfo info) {
        super(path, info);

        if (path == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        if (info == null) {
            throw new IllegalArgumentException("Parameter 2 must not be null");
        }
    }

    @NotNull
    @Override
    public String getDisplayName() {
        final String name = getServerInfo().getName();
        // Falls back to the last element of the path when the info name is empty; e.g. an empty
        // name with path "/data/runs.zip" shows "runs.zip". getServerInfo fails if no info is
        // loaded.
        final String result = !name.isEmpty() ? name : getFile().getName();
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
        final Icon result = theme.fileIcon;
        if (result == null) {
            throw new IllegalStateException("Method must not return null");
        }
        return result;
    }

    @NotNull
    @Override
    public Repository createRepository() {
        // Returns a new Repository2 on each call.
        return new Repository2(this);
    }
}
