/*
 * Exports the current view to a file the user chooses, where the view is a tree table, a chart or
 * an image component. perform resolves the component and its report name, offers formats that
 * depend on its type, and builds an ExportTask. Image exports run inside a ProgressTask; the other
 * formats run directly on the calling thread. writeComponent picks a writer by component type and
 * format, and a CSV export of an event table also writes a second file with stack traces. The
 * instance holds the icons, settings, config source and notifier used by the file chooser and the
 * HTML writer.
 */
package com.alvero.actions;

import com.alvero.app.Notifier;
import com.alvero.settings.SettingsRegistry;
import com.alvero.snapshot2.EventTable;
import com.alvero.snapshot2.ObjectKey;
import com.alvero.snapshot2.SnapshotDatabase;
import com.alvero.ui.FileOpener;
import com.alvero.ui.Icons;
import com.alvero.ui.ProgressTask;
import com.alvero.ui.SwingUtils;
import com.alvero.ak.actions.ToolbarAction;
import com.alvero.ak.alarms.EventsPanel;
import com.alvero.ui.config.ConfigHolder;
import com.alvero.ak.context.DataContext;
import com.alvero.export.ChartCsvWriter;
import com.alvero.export.ExportFormat;
import com.alvero.export.ExportUtils;
import com.alvero.export.HtmlTreeTableWriter;
import com.alvero.export.ImageExport;
import com.alvero.export.ImageExporter;
import com.alvero.export.LabelExport;
import com.alvero.export.ReportName;
import com.alvero.export.StackTraceExport;
import com.alvero.export.TableCsvExport;
import com.alvero.export.TableExporter;
import com.alvero.export.TextTableWriter;
import com.alvero.export.XmlExporter;
import com.alvero.export.ZipWriter;
import com.alvero.ui.image.ImageComponent;
import com.alvero.ak.table.TreeModel2;
import com.alvero.ak.table.TreeTable;
import com.alvero.ak.telemetry.SummaryPanel;
import com.alvero.ak.ad.graph.Chart;
import com.alvero.util.EventThreadGuard;
import com.alvero.util.FileUtils;
import com.alvero.util.Checks;
import com.alvero.util.Holder;
import com.alvero.util.MessageDialogs;
import com.alvero.util.ProfilerException;
import com.alvero.util.StringUtils;
import com.alvero.util.UnexpectedTypeException;

import java.awt.Component;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ExportViewAction extends ToolbarAction {
  @NotNull private final Icons icons;
  @NotNull private final SettingsRegistry settings;
  @NotNull private final ConfigHolder<?> dataSource;
  @NotNull private final Notifier notifier;

  public ExportViewAction(
      @NotNull Icons icons,
      @NotNull SettingsRegistry settings,
      @NotNull ConfigHolder<?> dataSource,
      @NotNull Notifier notifier) {
    this.icons = icons;
    this.settings = settings;
    this.dataSource = dataSource;
    this.notifier = notifier;

    setText2("Export to...{E}");
    setDescription("Export current view");
    setAcceleratorText("control S");
  }

  @Override
  public void perform(@NotNull DataContext context) {
    Component component = findExportableComponent(context);

    // prepare disables the action when no component is found, so a null here is treated as an
    // error.
    if (component == null) {
      Checks.unreachable();
    }

    ReportName reportName = toExportModel(component);
    ExportTask task;
    ExportFormat format;
    Holder<ExportFormat> formatHolder = new Holder<>();
    // Tree tables get CSV, HTML, zipped HTML, TXT and XML; image components get only IMAGE;
    // charts, including a chart found as an ancestor, get CSV or IMAGE.
    File chosenFile = ExportUtils.chooseExportFile(reportName,
        component instanceof TreeTable ? new ExportFormat[] {
            ExportFormat.CSV,
            ExportFormat.HTML,
            ExportFormat.HTML_ZIPPED,
            ExportFormat.TXT,
            ExportFormat.XML} : component instanceof ImageComponent ? new ExportFormat[] {
            ExportFormat.IMAGE} : new ExportFormat[] {ExportFormat.CSV, ExportFormat.IMAGE},
        formatHolder,
        icons,
        settings,
        dataSource);

    if (chosenFile == null) return;
    format = formatHolder.getValue();

    boolean isFast;
    // A chart image first asks for image options; if that returns null, the export stops before
    // any task is built.
    if (component instanceof Chart && format == ExportFormat.IMAGE) {
      Chart chart = (Chart) component;
      ImageExport.ImageOptions options = ImageExport.showDialog(chart);
      if (options == null) return;
      isFast = false;
      task = () -> ImageExport.export(chart, chosenFile, options);
    } else if (component instanceof ImageComponent && format == ExportFormat.IMAGE) {
      ImageComponent imageComponent = (ImageComponent) component;
      isFast = false;
      task = () -> ImageExporter.writePng(imageComponent, chosenFile);
    } else {
      // The fast path runs the task directly and turns an IOException into a ProfilerException.
      isFast = true;
      task = () -> {
        if (format == ExportFormat.HTML_ZIPPED) {
          // The temp file is deleted and recreated as a directory to get a unique name. The HTML
          // goes inside it and is zipped under a folder prefix: for a chosen file report.zip,
          // report.html is written and the zip entries start with report/.
          File dir = File.createTempFile("html_as_zip", ".tmp");
          FileUtils.delete(dir);
          FileUtils.createDirectories(dir);
          String name = FileUtils.removeExtension(chosenFile.getName());
          writeComponent(component, ExportFormat.HTML, new File(dir, name + ".html"), notifier);
          ZipWriter.zipDirectory(dir, name + "/", chosenFile);
          FileUtils.delete(dir);
        } else {
          writeComponent(component, format, chosenFile, notifier);
        }
      };
    }

    if (isFast) {
      try {
        task.run();
      } catch (IOException e) {
        throw new ProfilerException("Cannot export", e);
      }
    } else {
      // The export runs under an indeterminate progress monitor, and a nonzero exit code skips the
      // success dialog.
      ProgressTask progressTask = new ProgressTask("Exporting...", 1, monitor -> {
        monitor.setIndeterminate(true);
        try {
          task.run();
        } catch (IOException e) {
          throw new ProfilerException("Cannot export", e);
        }
      });

      if (progressTask.getExitCode() != 0) return;
    }

    // Choosing option 0, the open label, opens the exported file.
    if (MessageDialogs.showOption("The view has been exported to " + FileUtils.getPath(chosenFile),
        "Acme Insight 2021.6-b257", new String[] {FileOpener.OPEN_LABEL, "Close"}, 0) == 0) {
      FileOpener.open(chosenFile);
    }
  }

  /**
   * One UTF-8 writer is opened for the chosen file, then the component type and format choose the
   * writer. A pair that no branch handles throws UnexpectedTypeException.
   */
  public static void writeComponent(Component component,
      ExportFormat format,
      File chosenFile,
      @NotNull Notifier notifier) throws IOException {
    try (OutputStreamWriter w = new OutputStreamWriter(new BufferedOutputStream(new FileOutputStream(chosenFile)),
        StringUtils.UTF_8)) {
      if (component instanceof TreeTable) {
        TreeTable<?> table = (TreeTable) component;

        if (format == ExportFormat.CSV) {
          TreeModel2 model = table.getTreeModel();
          // Event table models are exported from the snapshot database at its current cursor, and
          // their stack traces are written next to the CSV.
          if (model instanceof EventsPanel.TableModel2) {
            EventsPanel.TableModel2 model2 = (EventsPanel.TableModel2) model;
            SnapshotDatabase db = model2.getDb();
            ObjectKey key = db.getCursor();
            new TableExporter(model2.getNode(), db, key).write(w);
            String s = FileUtils.getPath(chosenFile);
            int dot = s.lastIndexOf('.');
            if (dot == -1) Checks.unreachable();
            writeStacks(db, key, new File(s.substring(0, dot) + "-Stacks" + format.extension));
          } else {
            new TableCsvExport(table).writeTo(w);
          }
        } else if (format == ExportFormat.HTML) {
          new HtmlTreeTableWriter(table, notifier).write(w);
        } else if (format == ExportFormat.TXT) {
          new TextTableWriter(table).write(w);
        } else if (ExportFormat.XML == format) {
          new XmlExporter(table).writeTo(w);
        } else {
          throw new UnexpectedTypeException(format);
        }
      } else if (component instanceof Chart) {
        if (format != ExportFormat.CSV) throw new UnexpectedTypeException(format);
        Chart chart = (Chart) component;
        new ChartCsvWriter(chart).writeTo(w);
      } else if (component instanceof SummaryPanel) {
        // Summary panels can only be written as TXT, as label text.
        if (ExportFormat.TXT != format) throw new UnexpectedTypeException(format);
        SummaryPanel summaryPanel = (SummaryPanel) component;
        new LabelExport(summaryPanel).writeLabels(w);
      } else {
        throw new UnexpectedTypeException(component);
      }
    }
  }

  /**
   * Writes an event table at the given key as a UTF-8 file, using the same exporter as the CSV
   * branch of writeComponent.
   */
  public static void writeTree(EventTable dataTable, SnapshotDatabase db, File chosenFile, @NotNull ObjectKey ref) throws IOException {
    try (OutputStreamWriter w = new OutputStreamWriter(new BufferedOutputStream(new FileOutputStream(chosenFile)),
        StringUtils.UTF_8)) {
      new TableExporter(dataTable, db, ref).write(w);
    }
  }

  /**
   * Writes the stack traces for the given key to their own UTF-8 file.
   */
  public static void writeStacks(@NotNull SnapshotDatabase db, @NotNull ObjectKey ref, @NotNull File file) throws IOException {
    try (OutputStreamWriter w = new OutputStreamWriter(new BufferedOutputStream(new FileOutputStream(file)),
        StringUtils.UTF_8)) {
      new StackTraceExport(db, ref).writeTo(w);
    }
  }

  @Nullable
  private static Component findExportableComponent(@NotNull DataContext context) {
    EventThreadGuard.checkOffEventThread();

    JComponent component = context.getComponent();

    if (component instanceof TreeTable) {
      TreeTable table = (TreeTable) component;
      return ReportName.EMPTY != table.getMenuProvider() ? table : null;
    } else if (component instanceof Chart) {
      return component;
    } else if (component instanceof ImageComponent) {
      return component;
    } else {
      return SwingUtils.findAncestor(Chart.class, component);
    }
  }

  @NotNull
  private static ReportName toExportModel(@NotNull Component component) {
    // Returns the component's report name; a null name leads to IllegalStateException, and any
    // other component type throws UnexpectedTypeException.
    if (component instanceof TreeTable) {
      ReportName model = ((TreeTable<?>) component).getMenuProvider();
      if (model != null) return model;
    } else if (component instanceof Chart) {
      ReportName model = ((Chart) component).getReportName();
      if (model != null) return model;
    } else if (component instanceof ImageComponent) {
      ReportName model = ((ImageComponent) component).getMenuProvider();
      if (model != null) return model;
    } else {
      throw new UnexpectedTypeException(component);
    }

    throw new IllegalStateException();
  }

  @Override
  public void prepare(@NotNull DataContext context) {
    Component component = findExportableComponent(context);
    setEnabled(component != null);
  }

  /**
   * Unlike Runnable, this lets a task throw IOException, so both ways of running it catch the same
   * checked type.
   */
  interface ExportTask {
    void run() throws IOException;
  }
}
