package com.alvero.aa.sftp;

import java.io.File;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PathUtil {

    @NotNull
    public static String normalizedPath(@NotNull File file) {
        return normalizePath(file.getPath());
    }

    @NotNull
    public static String resolve(@NotNull File directory, @NotNull String relativeChild) {
        @NotNull String dir = normalizedPath(directory);
        if (dir.equals("/")) {
            return "/" + relativeChild;
        }
        return dir + "/" + relativeChild;
    }

    /**
     * @param path Windows or Unix path
     * @return Unix path
     */
    @NotNull
    public static String normalizePath(@NotNull String path) {
        path = path.replace('\\', '/');
        if (!path.startsWith("/")) {
            path = "/" + path;
        }
        // convert //xxx paths to /xxx
        while (path.startsWith("//")) path = path.substring(1);
        // remove trailing slashes
        while (path.length() > 1 && path.endsWith("/")) path = path.substring(0, path.length() - 1);
        return path;
    }

    @NotNull
    public static String fileName(@NotNull String unixPath) {
        if (unixPath.equals("/")) {
            return "/";
        }
        int index = unixPath.lastIndexOf('/');
        // no separators so we have a plain filename
        if (index == -1) {
            return unixPath;
        }
        return unixPath.substring(index + 1);
    }

    @Nullable
    public static String parentPath(@NotNull String unixPath) {
        int length = unixPath.length();
        // empty path has no parent
        if (length == 0) {
            return null;
        }
        int index = unixPath.lastIndexOf('/');
        // Unix root
        if (index == 0 && length == 1) {
            return null;
        }
        if (index == -1) return null; // a plain file name has no known parent
        return unixPath.substring(0, index == 0 ? 1 : index);
    }
}
