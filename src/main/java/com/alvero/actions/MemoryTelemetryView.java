/*
 * Tab action that opens a memory profiling panel for a snapshot database with its telemetry view
 * preselected. It is enabled only while the context holds a tab record, regardless of sample mode.
 * createComponent delegates to newTelemetryPanel, which passes the heap snapshot's object set when
 * the database has a memory part and null otherwise, so a database without one still gets a panel.
 */
package com.alvero.actions;

import com.alvero.component.SessionComponent;
import com.alvero.snapshot2.SnapshotDatabase;
import com.alvero.heap.stats.HeapSnapshot;
import com.alvero.heap.stats.ObjectNode;
import com.alvero.ui.MemoryProfilingPanel;
import com.alvero.ak.context.DataAccessors;
import com.alvero.ak.context.DataContext;

import javax.swing.Icon;
import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;

/** "Memory" tab, opened with the telemetry selected. */
public final class MemoryTelemetryView extends ComponentTabAction {
  public MemoryTelemetryView(@NotNull SessionComponent sessionComponent) {
    // Passes false to ComponentTabAction, unlike the monitor usage and performance charts views,
    // which pass true.
    super(sessionComponent, false);
    setText2("Memory{M}");
  }

  @NotNull
  @Override
  protected String getTitle() {
    return "Memory";
  }

  @Override
  @NotNull
  public Icon getIcon() {
    return context.getIcons().memoryIcon;
  }

  @Override
  public void prepare(@NotNull DataContext dataContext) {
    setEnabled(DataAccessors.findTabRecord(dataContext) != null);
  }

  @NotNull
  @Override
  protected JComponent createComponent(@NotNull SnapshotDatabase db) {
    return newTelemetryPanel(db);
  }

  @NotNull
  protected MemoryProfilingPanel newTelemetryPanel(@NotNull SnapshotDatabase db) {
    HeapSnapshot heapSnapshot = db.getMemoryPart();
    ObjectNode objectsSet = heapSnapshot != null ? heapSnapshot.getObjectsSet() : null;
    return new MemoryProfilingPanel(context, db, objectsSet, "All objects (reachable and unreachable)", MemoryProfilingPanel.InitialSelection.SELECT_TELEMETRY);
  }
}
