package com.alvero.aa.sftp;

import java.io.File;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PathUtil {

    @NotNull
    public static String normalizedPath(@NotNull File file) {
        @NotNull String normalized = normalizePath(file.getPath());
        return normalized;
    }

    @NotNull
    public static String resolve(@NotNull File directory, @NotNull String relativeChild) {
        @NotNull String dir = normalizedPath(directory);
        if (dir.equals("/")) {
            @NotNull String target = "/" + relativeChild;
            return target;
        }
        @NotNull String result = dir + "/" + relativeChild;
        return result;
    }

    /**
     * @param path Windows or Unix path
     * @return Unix path
     */
    @NotNull
    public static String normalizePath(@NotNull String path) {
        path = path.replace('\\', '/');
        if (!path.startsWith("/")) {
            @NotNull String flipped = "/" + path;
            path = flipped;
        }
        // convert //xxx paths to /xxx
        while (path.startsWith("//")) path = path.substring(1);
        // remove trailing slashes
        while (path.length() > 1 && path.endsWith("/")) path = path.substring(0, path.length() - 1);
        @NotNull String normalized = path;
        return normalized;
    }

    @NotNull
    public static String fileName(@NotNull String unixPath) {
        if (unixPath.equals("/")) {
            return "/";
        }
        int index = unixPath.lastIndexOf('/');
        // no separators so we have a plain filename
        if (index == -1) {
            @NotNull String plain = unixPath;
            return plain;
        }
        @NotNull String fileName = unixPath.substring(index + 1);
        return fileName;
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
