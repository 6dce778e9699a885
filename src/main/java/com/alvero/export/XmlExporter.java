package com.alvero.export;

import com.alvero.ak.table.ColumnDefinition;
import com.alvero.ak.table.TreeModel2;
import com.alvero.ak.table.TreeTable;
import com.alvero.AppConfig;

import java.io.IOException;
import java.io.Writer;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Writes the table's tree as XML: a "columns" element naming the visible columns, then one "row"
 * element per row, nested as in the tree, with one "cell" per column holding the raw value.
 */
public final class XmlExporter<T> {
  @NotNull
  private final TreeTable<T> table;

  public XmlExporter(@NotNull TreeTable<T> table) {
    ExportUtils.validateColumns(table);
    this.table = table;
  }

  public void writeTo(@NotNull Writer w) throws IOException {
    w.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>").append(AppConfig.LINE_SEPARATOR);
    w.append("<table>").append(AppConfig.LINE_SEPARATOR);
    w.append("  <columns>").append(AppConfig.LINE_SEPARATOR);
    List<ColumnDefinition<T>> columns = table.getVisibleColumns();
    for (ColumnDefinition<T> column : columns) {
      w.append("    <column name=\"").append(escape(column.myName)).append("\"/>").append(AppConfig.LINE_SEPARATOR);
    }
    w.append("  </columns>").append(AppConfig.LINE_SEPARATOR);
    writeRows(w, null, 1);
    w.append("</table>").append(AppConfig.LINE_SEPARATOR);
  }

  private void writeRows(@NotNull Writer w, @Nullable T parent, int depth) throws IOException {
    TreeModel2<T> model = table.getTreeModel();
    // As in the other exports, children are written when included is set or the row is expanded.
    if (parent != null && !table.getMenuProvider().included && !table.isObjectExpanded(parent)) return;
    for (Object child : model.getChildren(parent)) {
      @SuppressWarnings("unchecked") T t = (T) child;
      String indent = "  ".repeat(depth);
      w.append(indent).append("<row>").append(AppConfig.LINE_SEPARATOR);
      int columnCount = table.getColumnModel().getColumnCount();
      for (int i = 0; i < columnCount; i++) {
        ColumnDefinition column = table.getColumnByView(i);
        w.append(indent).append("  <cell column=\"").append(escape(column.myName)).append("\">");
        w.append(escape(ExportUtils.formatCell(t, column, ExportFormat.CSV)));
        w.append("</cell>").append(AppConfig.LINE_SEPARATOR);
      }
      writeRows(w, t, depth + 1);
      w.append(indent).append("</row>").append(AppConfig.LINE_SEPARATOR);
    }
  }

  @NotNull
  private static String escape(@NotNull String s) {
    StringBuilder sb = new StringBuilder(s.length());
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      switch (c) {
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        case '&': sb.append("&amp;"); break;
        case '"': sb.append("&quot;"); break;
        default:
          // Control characters other than tab and line breaks are not allowed in XML 1.0.
          if (c >= 0x20 || c == '\t' || c == '\n' || c == '\r') sb.append(c);
          break;
      }
    }
    return sb.toString();
  }
}
