/*
 * Tab-opening action that shows a snapshot's CPU profiling view, plus a static helper that
 * registers CPU reports for export. createComponent delegates to createCpuPanel, which builds a
 * CpuProfilingPanel, selects the starting row and attaches the given selection. addCpuViews adds
 * up to three tree tables to an export list, depending on the export options. All three read the
 * database taken from the given call times and share one ActionGroup.
 */
package com.alvero.actions;

import com.alvero.component.SessionComponent;
import com.alvero.snapshot2.Selection;
import com.alvero.snapshot2.SnapshotDatabase;
import com.alvero.i.callstats.CallTimes;
import com.alvero.ui.CpuProfilingPanel;
import com.alvero.ui.SampleKind;
import com.alvero.ak.actions.ActionGroup;
import com.alvero.calltree.AllocationPanel;
import com.alvero.calltree.CallTreeModel;
import com.alvero.calltree.CallTreePanel2;
import com.alvero.ak.context.DataAccessors;
import com.alvero.ak.context.DataContext;
import com.alvero.export.ExportItemList;
import com.alvero.export.ExportOptions;
import com.alvero.export.ReportName;

import javax.swing.Icon;
import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class CpuTab extends TabOpenAction {
  @NotNull
  public static final String CPU_NAME = "CPU";

  public CpuTab(@NotNull SessionComponent aContext) {
    super(aContext, true);
    setText2(CPU_NAME + "{C}");
  }

  @NotNull
  protected final CpuProfilingPanel createCpuPanel(@NotNull SnapshotDatabase aSnapshot, @Nullable Selection aSelection, int aStartRowNo) {
    CpuProfilingPanel cpuPanel = new CpuProfilingPanel(context, aSnapshot, aSelection, null);
    // The start row is selected before Selection.attach, so the panel begins at that row whether
    // or not a selection is passed.
    cpuPanel.selectIndex(aStartRowNo);
    Selection.attach(cpuPanel, aSelection);
    return cpuPanel;
  }

  @Override
  @NotNull
  protected final String getTitle() {
    return CPU_NAME;
  }

  @Override
  @NotNull
  public Icon getIcon() {
    return context.getIcons().cpuIcon;
  }

  @Override
  public final void prepare(@NotNull DataContext aDataContext) {
    // The action is enabled only when the context holds a tab record.
    setEnabled(DataAccessors.findTabRecord(aDataContext) != null);
  }

  public static void addCpuViews(@NotNull SessionComponent session, CallTimes
    aOwnTimes, ExportItemList aExportItems) {
    // The database comes from the call-times object, so every exported view reads the same
    // snapshot as the measures.
    SnapshotDatabase snapshot = aOwnTimes.getDb();
    ActionGroup allocationFilter = new ActionGroup();

    // The method list report is built only when its export option is on, and its ReportName is not
    // marked included.
    if (ExportOptions.isMethodListCpuExportEnabled()) {
      aExportItems.add(new AllocationPanel(session, snapshot, SampleKind.CPU, CallTreeModel.createMeasures(aOwnTimes, true, true), null,
                                           "cpu-method-list", new ReportName("Method list (CPU)"), allocationFilter, AllocationPanel.DEFAULT_TITLE,
                                           "No methods match the specified pattern", false).getTreeTable());
    }
    // Both call-tree reports check the same option, so they are added together or not at all. This
    // one passes true and allThreadsMerged; the next passes false and byThread.
    if (ExportOptions.isCallTreeCpuExportEnabled()) {
      ReportName reportName = new ReportName("Call tree (all threads merged)");
      // Both call-tree reports are marked included.
      reportName.included = true;
      aExportItems.add(new CallTreePanel2(session, snapshot, false, true, CallTreeModel.createMeasures(aOwnTimes, true, CpuProfilingPanel.OWN_TIME_COLUMN), null,
                                          "cpu-call-tree-1", reportName, allocationFilter, CallTreePanel2.allThreadsMerged, "No methods to show", false, SampleKind.CPU).getTreeTable());
    }
    if (ExportOptions.isCallTreeCpuExportEnabled()) {
      ReportName reportName = new ReportName("Call tree (by thread)");
      reportName.included = true;
      aExportItems.add(new CallTreePanel2(session, snapshot, false, false, CallTreeModel.createMeasures(aOwnTimes, true, CpuProfilingPanel.OWN_TIME_COLUMN), null,
                                          "cpu-call-tree-2", reportName, allocationFilter, CallTreePanel2.byThread, "No methods to show", false, SampleKind.CPU).getTreeTable());
    }
  }

  @Override
  @NotNull
  protected JComponent createComponent(@NotNull SnapshotDatabase aSnapshot, @Nullable Selection aSelection, int aStartRowNo) {
    return createCpuPanel(aSnapshot, aSelection, aStartRowNo);
  }
}
