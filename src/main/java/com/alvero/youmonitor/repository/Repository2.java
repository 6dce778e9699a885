/*
 * Reads a repository from a directory: each regular file with a log name becomes a LogFile
 * carrying its name, modification time and length. finishSync rereads the directory through
 * update, so observers learn what changed.
 */
package com.alvero.youmonitor.repository;

import com.alvero.youmonitor.repository.source.PathSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.jetbrains.annotations.NotNull;

/**
 * A repository in a directory: its logs are the log files in it.
 */
public class Repository2 extends Repository {
  @NotNull
  protected final ReentrantReadWriteLock rwLock = new ReentrantReadWriteLock();

  public Repository2(@NotNull PathSource source) {
    super(source);
  }

  @NotNull
  public final File getRepositoryDir() {
    return getSource().getFile();
  }

  @NotNull
  @Override
  protected List<LogFile> readLogs() {
    ArrayList<LogFile> result = new ArrayList<>();
    // listFiles returns null when the directory is missing or unreadable; that gives an empty
    // list, which update reports as every log removed.
    File[] files = getRepositoryDir().listFiles();
    if (files != null) {
      for (File file : files) {
        // Only regular files count, and LogFile.isLogName skips names starting with a dot.
        if (file.isFile() && LogFile.isLogName(file.getName())) {
          result.add(new LogFile(file.getName(), file.lastModified(), file.length()) {
            @NotNull
            @Override
            public InputStream openStream() throws IOException {
              // Each call opens a new stream on the file, which the caller must close.
              return new FileInputStream(file);
            }
          });
        }
      }
    }
    return result;
  }

  /**
   * Called once the directory was brought up to date from elsewhere.
   */
  protected void finishSync() {
    // Rereads the directory and notifies observers of added, removed and modified logs.
    update();
  }
}
