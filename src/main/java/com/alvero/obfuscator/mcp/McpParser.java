/*
 * Collects member name mappings from a ZIP archive. parse opens each entry whose name ends with
 * fields.csv or methods.csv and hands it to readCsv, which adds every usable row to one shared
 * NameMappings. An archive holding neither entry fails with an IOException instead of giving empty
 * mappings.
 */
package com.alvero.obfuscator.mcp;

import com.alvero.obfuscator.NameMappings;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.jetbrains.annotations.NotNull;

/**
 * Reads an MCP mapping ZIP: fields.csv and methods.csv, each with the header "searge,name,..."
 * and one line per member mapping its searge (obfuscated) name to its name.
 */
public final class McpParser {
  private McpParser() {
  }

  @NotNull
  public static NameMappings parse(@NotNull File file) throws IOException {
    NameMappings result = new NameMappings();
    boolean found = false;
    try (ZipFile zip = new ZipFile(file)) {
      Enumeration<? extends ZipEntry> entries = zip.entries();
      while (entries.hasMoreElements()) {
        ZipEntry entry = entries.nextElement();
        String name = entry.getName();
        // endsWith also matches entries inside folders. All matching entries add to the same
        // result, in the order the archive lists them.
        if (name.endsWith("fields.csv") || name.endsWith("methods.csv")) {
          found = true;
          try (BufferedReader reader = new BufferedReader(new InputStreamReader(zip.getInputStream(entry), StandardCharsets.UTF_8))) {
            readCsv(reader, result);
          }
        }
      }
    }
    if (!found) {
      throw new IOException(file + ": no fields.csv or methods.csv");
    }
    return result;
  }

  private static void readCsv(@NotNull BufferedReader reader, @NotNull NameMappings result) throws IOException {
    String header = reader.readLine();
    if (header == null) return;
    // The header fixes the column positions, so searge and name may come in any order. If either
    // column is missing, the file is rejected.
    String[] columns = header.split(",");
    int searge = indexOf(columns, "searge");
    int name = indexOf(columns, "name");
    if (searge < 0 || name < 0) throw new IOException("no searge and name columns in: " + header);
    String line;
    while ((line = reader.readLine()) != null) {
      // The limit -1 keeps trailing empty cells, and a row too short to reach both columns is
      // skipped. With searge at 0 and name at 1, the row "func_1,run,0" adds run for func_1.
      String[] cells = line.split(",", -1);
      if (cells.length <= Math.max(searge, name)) continue;
      result.addMapping(cells[name].trim(), cells[searge].trim());
    }
  }

  private static int indexOf(@NotNull String[] columns, @NotNull String column) {
    for (int i = 0; i < columns.length; i++) {
      if (columns[i].trim().equals(column)) return i;
    }
    return -1;
  }
}
