/*
 * Writes one event table as CSV: a header line, then one line per row from the database's row
 * iterator, with every field in double quotes. The first field is the row number and the rest
 * follow the table's column order. The primary column is followed by a derived thread name, and
 * the frame column by two method names. The header and the row loop must therefore add these extra
 * columns in the same order. Frame indexes met while writing are recorded in the row marker.
 */
package com.alvero.export;

import com.alvero.AppConfig;
import com.alvero.ak.alarms.EventsPanel;
import com.alvero.snapshot2.Column;
import com.alvero.snapshot2.EventTable;
import com.alvero.snapshot2.IndexCursor;
import com.alvero.snapshot2.ObjectKey;
import com.alvero.snapshot2.SnapshotDatabase;
import com.alvero.snapshot2.StackTraceColumn;
import com.alvero.snapshot2.StringColumn;
import com.alvero.util.Assertions;

import java.io.IOException;
import java.io.Writer;

import org.jetbrains.annotations.NotNull;

public final class TableExporter {

  @NotNull
  private final SnapshotDatabase myDb;
  @NotNull
  private final EventTable table;
  /**
   * Receives a mark call for each positive frame index met while writing rows.
   */
  @NotNull
  private final ObjectKey rowMarker;

  public TableExporter(@NotNull EventTable table, @NotNull SnapshotDatabase DB, @NotNull ObjectKey rowMarker) {
    this.myDb = DB;
    this.table = table;
    this.rowMarker = rowMarker;
  }

  public void write(Writer writer) throws IOException {
    writeHeader(writer);
    writeRows(writer);
  }

  /**
   * Example: "heap size/max.bytes" becomes "heap_size_max_bytes".
   */
  private static String toColumnName(String s) {
    return s.replace(' ', '_').replace('.', '_').replace('/', '_');
  }

  private void writeHeader(Writer writer) throws IOException {
    writer.append("\"ID\"");
    for (Column c : table.getColumns()) {
      String name = toColumnName(c.myName);
      writer.append(",");
      writer.append('"');
      // A numeric column is named after the parent table's full name plus _id, so it needs a
      // parent table.
      if (c.isNumeric()) {
        EventTable parentTable = table.getParentTable();
        if (parentTable == null) {
          //noinspection ConstantConditions
          Assertions.fail();
        }
        //noinspection ConstantConditions
        writer.append(toColumnName(parentTable.getFullName()));
        writer.append("_id");
      } else {
        writer.append(name);
      }
      writer.append('"');
      if (c == table.primaryColumn) {
        writer.append(",\"thread_name\"");
      } else if (c == table.frameColumn) {
        writer.append(",\"top_method\"");
        writer.append(",\"top_non_filtered_method\"");
      }
    }
    writer.append(AppConfig.LINE_SEPARATOR);
  }

  private void writeRows(Writer writer) throws IOException {
    IndexCursor cursor = myDb.getRowIterator(table);
    while (cursor.hasNext()) {
      int row = cursor.next();

      writer.append("\"").append(Integer.toString(row)).append("\"");
      for (Column c : table.getColumns()) {
        writer.append(",\"");
        // String values go through formatField with <null> as the placeholder, stack traces only
        // get their quotes escaped, and any other column writes its raw long value.
        if (c instanceof StringColumn) {
          writer.append(ExportUtils.formatField(((StringColumn) c).getStringValue(row), "<null>"));
        } else if (c instanceof StackTraceColumn) {
          writer.append(ExportUtils.escapeQuotes(((StackTraceColumn) c).getStringValue(row)));
        } else {
          writer.append(Long.toString(c.getValue(row)));
        }
        writer.append("\"");

        if (c == table.primaryColumn) {
          // The primary column's value is used as a thread index to look up the name.
          int threadIndex = (int) c.getValue(row);
          writer.append(",\"").append(ExportUtils.escapeQuotes(EventsPanel.formatName(myDb, threadIndex))).append("\"");
        } else if (c == table.frameColumn) {
          int index = (int) c.getValue(row);
          writer.append(",\"").append(ExportUtils.escapeQuotes(EventsPanel.formatMethod(myDb, index, false, true))).append("\"");
          writer.append(",\"").append(ExportUtils.escapeQuotes(EventsPanel.formatMethod(myDb, index, true, true))).append("\"");
          // Only positive frame indexes are marked; zero and negative values are skipped.
          if (index > 0) {
            rowMarker.mark(index);
          }
        }
      }
      writer.append(AppConfig.LINE_SEPARATOR);
    }
  }


}
