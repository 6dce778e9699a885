package com.alvero.ui;

import com.alvero.ak.table.TreeTable;
import com.alvero.export.ExportFormat;
import com.alvero.export.ExportUtils;

import org.jetbrains.annotations.NotNull;

/**
 * Helpers for a tree table shown as a whole, such as a stack trace tree.
 */
public final class TreeTableUtil {
  private TreeTableUtil() {
  }

  /**
   * Expands the selected row and scrolls to it.
   */
  public static <T> void expandToSelection(@NotNull TreeTable<T> table) {
    T selected = table.getSelectedObject();
    if (selected == null) return;
    table.expandObject(selected);
    int row = table.getSelectedRow();
    if (row != -1) table.scrollRectToVisible(table.getCellRect(row, 0, true));
  }

  /**
   * Puts the shown rows on the clipboard as text, one a line, indented by their depth.
   */
  public static <T> void copy(@NotNull TreeTable<T> table) {
    StringBuilder sb = new StringBuilder();
    for (int row = 0; row < table.getRowCount(); row++) {
      T element = table.getRowObject(row);
      if (element == null) continue;
      int depth = table.getTree().getPathForRow(row).getPathCount() - 2;
      for (int i = 0; i < depth; i++) sb.append("  ");
      sb.append(ExportUtils.formatCell(element, table.getTableModel().getColumn(0), ExportFormat.TXT)).append('\n');
    }
    SwingUtils.copyToClipboard(sb.toString());
  }
}
