/*
 * Reads and writes a repository's metadata as JSON in repository.json inside a .youmonitor
 * directory under a given directory, and hands out random UIDs. Both file operations log their
 * failures and swallow them. Reading returns null when the file is missing, unreadable or
 * unparsable. Writing only logs an IOException, so a caller cannot tell a failed write from a
 * successful one.
 */
package com.alvero.youmonitor.server;

import com.google.gson.Gson;
import com.alvero.util.FileUtils;
import com.alvero.util.Logger2.Log;
import com.alvero.probes.youmonitor.UidGenerator;
import com.alvero.youmonitor.server.protocol.RepositoryInfo;

import java.io.File;
import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RepositoryMetaStore {

    @NotNull
    public static final String REPOSITORY_FILE = "repository.json";

    @NotNull
    public static final String META_DIR = ".youmonitor";

    @NotNull private static final Gson GSON = new Gson();

    @NotNull
    public static String generateUid() {
        return UidGenerator.generateRandomString();
    }

    @Nullable
    public static RepositoryInfo readRepositoryInfo(@NotNull File dir) {
        File repositoryDir = new File(dir, META_DIR);
        File repositoryFile = new File(repositoryDir, REPOSITORY_FILE);
        try {
            if (repositoryFile.exists()) {
                String json = FileUtils.readText(repositoryFile);
                return GSON.fromJson(json, RepositoryInfo.class);
            } else {
                Log.info("Repository meta does not exist; file=" + repositoryFile);
            }
        } catch (Throwable e) {
            Log.error("Cannot read repository meta; file=" + repositoryFile, e);
        }
        return null;
    }

    public static void writeRepositoryInfo(@NotNull File dir, @NotNull RepositoryInfo repository) {
        File repositoryDir = new File(dir, META_DIR);
        try {
            // Creating the directory first lets the first write succeed in a directory that has no
            // metadata yet.
            FileUtils.createDirectories(repositoryDir);
            String json = GSON.toJson(repository);
            FileUtils.writeText(new File(repositoryDir, REPOSITORY_FILE), json);
        } catch (IOException e) {
            Log.error("Cannot write RepositoryInfo; dir=" + dir.getAbsolutePath(), e);
        }
    }
}
