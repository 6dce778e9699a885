/*
 * Renderers implementing this write their own export text; formatCell calls appendTo for them.
 */
package com.alvero.export;

import org.jetbrains.annotations.NotNull;

public interface TextExportable {
  void appendTo(@NotNull ExportFormat format, @NotNull StringBuilder builder);

  public int getColumnWidth();
}
