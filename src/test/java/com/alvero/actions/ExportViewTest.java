/*
 * Builds a one-column tree table over two fixed rows on the event thread and writes it with
 * ExportViewAction.writeComponent in CSV, HTML, TXT and XML. Each output file is read back as
 * UTF-8 and must contain both row values. The files go to a JUnit temporary directory, named by
 * each format's extension.
 */
package com.alvero.actions;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alvero.ak.table.CellContext;
import com.alvero.ak.table.ColumnDefinition;
import com.alvero.ak.table.TreeTable;
import com.alvero.ak.table.TreeTableBuilder;
import com.alvero.app.Notifier;
import com.alvero.export.ExportFormat;
import com.alvero.export.ReportName;
import com.alvero.ui.CellRendererBase;
import com.alvero.ui.table.ArrayTableModel;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;

import javax.swing.SwingUtilities;

import org.jetbrains.annotations.NotNull;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * File > Export to... on a table view: each text format gets the table's rows.
 */
class ExportViewTest {
  @TempDir
  Path dir;

  /**
   * The model's rows come from the getItems override, which always yields "alpha" and "beta". The
   * column renders each row's string as is and sorts in natural order.
   */
  private static TreeTable<String> createTable() {
    return new TreeTableBuilder<String>()
      .withSource(new ArrayTableModel<String>(new String[0]) {
        @NotNull
        @Override
        protected Object[] getItems() {
          return new String[] {"alpha", "beta"};
        }
      })
      .addColumn(new ColumnDefinition<String>("Name", Comparator.naturalOrder(), new CellRendererBase<String>() {
        @Override
        protected void render(@NotNull CellContext<? extends String> context) {
          appendText(context.value);
        }
      }))
      .withSortMode(new ReportName("Names"))
      .build();
  }

  // Tables are built and read on the event thread, as the program does.
  @Test
  void tableViewToCsvHtmlTxtAndXml() throws Exception {
    // invokeAndWait runs the whole loop on the event thread and waits for it. An assertion failure
    // inside comes back to the test wrapped in InvocationTargetException.
    SwingUtilities.invokeAndWait(() -> {
      TreeTable<String> table = createTable();
      for (ExportFormat format : new ExportFormat[] {ExportFormat.CSV, ExportFormat.HTML, ExportFormat.TXT, ExportFormat.XML}) {
        // Each format writes its own file, e.g. "view" plus the CSV extension.
        File file = dir.resolve("view" + format.extension).toFile();
        try {
          ExportViewAction.writeComponent(table, format, file, new Notifier());
          String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
          assertTrue(text.contains("alpha") && text.contains("beta"), format + ": " + text);
        } catch (IOException e) {
          // The Runnable cannot throw checked exceptions, so IOException is rethrown unchecked.
          throw new UncheckedIOException(e);
        }
      }
    });
  }
}
