/*
 * Exports a saved snapshot file into an existing directory as report files in every enabled
 * format, with no user interaction. It opens the file as a SnapshotDatabase and gathers tree
 * tables from the CPU, memory or class views into an ExportItemList. Each table is then written in
 * each format, followed by the summary, probe tables and stacks, charts and strings, each only
 * when its option and required format are enabled. The filter manager is shared session state that
 * the method clears and later restores.
 */
package com.alvero.export;

import com.alvero.actions.CpuTab;
import com.alvero.actions.ExportViewAction;
import com.alvero.actions.GarbageObjectsTab;
import com.alvero.component.SessionComponent;
import com.alvero.snapshot2.EventTable;
import com.alvero.snapshot2.NamedBlock;
import com.alvero.snapshot2.ObjectKey;
import com.alvero.snapshot2.SnapshotDatabase;
import com.alvero.i.callstats.CallTimes;
import com.alvero.heap.stats.HeapSnapshot;
import com.alvero.ui.SwingUtils;
import com.alvero.ui.FilterManager;
import com.alvero.ui.MemoryProfilingPanel;
import com.alvero.charts.PerformanceChartsPanel;
import com.alvero.ak.table.TreeTable;
import com.alvero.ak.telemetry.ClassStatisticsPanel;
import com.alvero.ak.telemetry.SummaryPanel;
import com.alvero.ak.ad.graph.Chart;
import com.alvero.dbrefresh.UpdateListeners;
import com.alvero.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ExportRunner {
  @Nullable
  public static String exportReport(@NotNull SessionComponent session, @NotNull String file, @NotNull String targetDir) throws IOException {
    // Both paths are normalised before the directory check and before any file is built from them.
    file = FileUtils.normalizePath(file);
    targetDir = FileUtils.normalizePath(targetDir);
    // The only case that returns a message; every other failure surfaces as an exception.
    if (!new File(targetDir).isDirectory()) {
      return "Directory does not exist: " + targetDir;
    }
    HashSet<ExportFormat> formats = new HashSet<ExportFormat>();
    if (ExportOptions.isTxtExportEnabled()) {
      formats.add(ExportFormat.TXT);
    }
    if (ExportOptions.isCsvExportEnabled()) {
      formats.add(ExportFormat.CSV);
    }
    if (ExportOptions.isHtmlExportEnabled()) {
      formats.add(ExportFormat.HTML);
    }
    if (ExportOptions.isXmlExportEnabled()) {
      formats.add(ExportFormat.XML);
    }
    FilterManager filterManager = session.getFilterManager();
    // Whether the database keeps records follows isLicensed of the session's capture factory.
    boolean keepRecords = session.getCaptureFactory().isLicensed();
    SnapshotDatabase database = new SnapshotDatabase(filterManager, new File(file), keepRecords);
    // The current filters are saved before they may be cleared, so the probe export below can put
    // them back.
    NamedBlock[] filters = filterManager.getFilters();
    if (!ExportOptions.isApplyFiltersEnabled()) {
      // Unless export.apply.filters is set, the table views are built with no filters.
      filterManager.setFilters(new NamedBlock[0]);
    }
    ExportItemList items = new ExportItemList();
    CallTimes cpuTimes = database.getObserver();
    // CPU views are added only when the snapshot has CPU data.
    if (cpuTimes != null) {
      CpuTab.addCpuViews(session, cpuTimes, items);
    }
    HeapSnapshot heap = database.getMemoryPart();
    // With a memory part the allocation and garbage views are added; the class list is used only
    // when there is none.
    if (heap != null) {
      MemoryProfilingPanel.populateAllocationItems(session, heap, items);
      GarbageObjectsTab.addGarbageMethodList(session, database, items);
    } else if (ExportOptions.isClassListExportEnabled()) {
      items.add(ClassStatisticsPanel.createPanel(session, database));
    }
    for (TreeTable<?> treeTable : items.getItems()) {
      String name = treeTable.getMenuProvider().toFileName();
      for (ExportFormat exportFormat : formats) {
        try {
          ExportViewAction.writeComponent(treeTable, exportFormat, new File(targetDir, name + exportFormat.extension), session.getNotifier());
        } catch (OutOfMemoryError e) {
          System.out.println("Error: out ouf memory exporting '" + name + "'; skipping it");
          break;
        }
      }
    }
    // The summary is written only as text, and only when TXT is among the chosen formats.
    if (ExportOptions.isSummaryExportEnabled() && formats.contains(ExportFormat.TXT)) {
      SummaryPanel summaryPanel = new SummaryPanel(session, database);
      // The panel is updated before writing so that it holds the snapshot's data.
      UpdateListeners.updateAll(summaryPanel);
      ExportViewAction.writeComponent(summaryPanel, ExportFormat.TXT, new File(targetDir, "Summary" + ExportFormat.TXT.extension), session.getNotifier());
    }
    if (ExportOptions.isProbesExportEnabled()) {
      // Probe tables are exported with the saved filters restored.
      filterManager.setFilters(filters);
      if (formats.contains(ExportFormat.CSV)) {
        ObjectKey context = database.getCursor();
        for (EventTable table : database.getTables()) {
          ExportViewAction.writeTree(table, database, new File(targetDir, ReportName.forTable(table.getFullName()).toFileName() + ExportFormat.CSV.extension), context);
        }
        // Stacks are written with the same cursor context as the probe tables.
        ExportViewAction.writeStacks(database, context, new File(targetDir, ReportName.forTable("Stacks").toFileName() + ExportFormat.CSV.extension));
      }
    }
    if (ExportOptions.isChartsExportEnabled() && formats.contains(ExportFormat.CSV)) {
      ArrayList<JComponent> components = new ArrayList<JComponent>();
      PerformanceChartsPanel chartsPanel = new PerformanceChartsPanel(session, database);
      UpdateListeners.updateAll(chartsPanel);
      components.add(chartsPanel);
      ArrayList<Chart<?>> charts = new ArrayList<Chart<?>>();
      for (JComponent component : components) {
        SwingUtils.forEachComponent(component, Chart.class, chart -> {
          // Charts whose report name is the EMPTY instance are skipped; the check compares
          // references, not content.
          if (chart.getReportName() != ReportName.EMPTY) {
            charts.add(chart);
          }
        });
      }
      for (Chart<?> chart : charts) {
        // Each chart is refreshed before it is written so its data is current.
        chart.refresh();
        ExportViewAction.writeComponent(chart, ExportFormat.CSV, new File(targetDir, chart.getReportName().toFileName() + ExportFormat.CSV.extension), session.getNotifier());
      }
    }
    // Strings come from the heap, so they need a memory part as well as TXT.
    if (ExportOptions.isStringsExportEnabled() && formats.contains(ExportFormat.TXT) && heap != null) {
      TextFileWriter.writeLines(heap, new File(targetDir, "strings" + ExportFormat.TXT.extension));
    }
    return null;
  }
}
