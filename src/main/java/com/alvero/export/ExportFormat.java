/*
 * Lists the export formats; each pairs a file extension, stored with its leading dot, with a
 * display label that repeats the extension as a wildcard pattern.
 */
package com.alvero.export;

import org.jetbrains.annotations.NotNull;

public enum ExportFormat {

  BINARY(".dat", "Binary file (*.dat)"),
  CSV(".csv", "CSV files (*.csv)"),
  HTML(".html", "HTML files (*.html)"),
  HTML_ZIPPED(".zip", "Archived HTML (*.zip)"),
  IMAGE(".png", "Image (*.png)"),
  TXT(".txt", "Text files (*.txt)"),
  XML(".xml", "XML files (*.xml)");
  @NotNull
  public final String extension;
  @NotNull
  public final String description;

  ExportFormat(@NotNull String extension, @NotNull String description) {
    this.extension = extension;
    this.description = description;
  }
}
