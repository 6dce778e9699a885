package com.alvero.export;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.jetbrains.annotations.NotNull;

/**
 * Packs a directory into a ZIP file.
 */
public final class ZipWriter {
  private ZipWriter() {
  }

  /**
   * Stores every file below dir under prefix followed by its path relative to dir, e.g. "report/"
   * and report.html give "report/report.html".
   */
  public static void zipDirectory(@NotNull File dir, @NotNull String prefix, @NotNull File target) throws IOException {
    try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(target))) {
      add(zip, dir, prefix);
    }
  }

  private static void add(@NotNull ZipOutputStream zip, @NotNull File dir, @NotNull String prefix) throws IOException {
    File[] files = dir.listFiles();
    if (files == null) return;
    for (File file : files) {
      if (file.isDirectory()) {
        add(zip, file, prefix + file.getName() + "/");
      }
      else {
        zip.putNextEntry(new ZipEntry(prefix + file.getName()));
        Files.copy(file.toPath(), zip);
        zip.closeEntry();
      }
    }
  }
}
