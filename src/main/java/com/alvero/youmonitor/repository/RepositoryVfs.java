/*
 * Reads a repository packed in a zip archive; each non-directory entry with a log name becomes a
 * LogFile whose stream is read from the archive. The ZipFile stays open from construction until
 * dispose, and every stream a LogFile opens depends on it.
 */
package com.alvero.youmonitor.repository;

import com.alvero.util.Logger2.Log;
import com.alvero.youmonitor.repository.source.PathSource;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.jetbrains.annotations.NotNull;

/**
 * A read-only repository packed in a zip file: its logs are the log files in the archive.
 */
public final class RepositoryVfs extends Repository {
  @NotNull
  private final ZipFile zip;

  public RepositoryVfs(@NotNull PathSource source) throws IOException {
    super(source);
    // Opening fails with IOException when the file is not a readable zip.
    zip = new ZipFile(source.getFile());
  }

  @NotNull
  @Override
  protected List<LogFile> readLogs() {
    ArrayList<LogFile> result = new ArrayList<>();
    Enumeration<? extends ZipEntry> entries = zip.entries();
    while (entries.hasMoreElements()) {
      ZipEntry entry = entries.nextElement();
      // Only the part after the last '/' is kept, so "logs/b7-2.log" yields the log name
      // "b7-2.log".
      String name = entry.getName().substring(entry.getName().lastIndexOf('/') + 1);
      if (!entry.isDirectory() && LogFile.isLogName(name)) {
        // ZipEntry reports -1 for a time or size the archive does not record.
        result.add(new LogFile(name, entry.getTime(), entry.getSize()) {
          @NotNull
          @Override
          public InputStream openStream() throws IOException {
            // Reads through the shared ZipFile, so it fails once dispose has closed it.
            return zip.getInputStream(entry);
          }
        });
      }
    }
    return result;
  }

  @Override
  public void dispose() {
    try {
      // Close failures are logged as warnings rather than thrown.
      zip.close();
    }
    catch (IOException e) {
      Log.warn("Cannot close " + zip.getName() + ": " + e);
    }
  }

  @Override
  public String toString() {
    return "RepositoryVfs{" + zip.getName() + "}";
  }
}
