/*
 * Tab action that opens the monitor usage panel for a snapshot database. It is enabled only while
 * the context holds a tab record, and createComponent builds the panel through the final
 * newMonitorPanel.
 */
package com.alvero.actions;

import com.alvero.component.SessionComponent;
import com.alvero.snapshot2.SnapshotDatabase;
import com.alvero.ak.context.DataAccessors;
import com.alvero.ak.context.DataContext;
import com.alvero.ak.telemetry.MonitorUsagePanel;

import javax.swing.Icon;
import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;

/** "Monitor Usage" tab. */
public final class MonitorUsageView extends ComponentTabAction {
  public MonitorUsageView(@NotNull SessionComponent sessionComponent) {
    // Passes true to ComponentTabAction, as the performance charts view does; the memory view
    // passes false.
    super(sessionComponent, true);
    setText2("Monitor Usage{U}");
  }

  @Override
  @NotNull
  public Icon getIcon() {
    return context.getIcons().monitorUsageIcon;
  }

  @Override
  @NotNull
  protected final String getTitle() {
    return "Monitor Usage";
  }

  @Override
  public final void prepare(@NotNull DataContext dataContext) {
    setEnabled(DataAccessors.findTabRecord(dataContext) != null);
  }

  @NotNull
  @Override
  protected JComponent createComponent(@NotNull SnapshotDatabase db) {
    return newMonitorPanel(db);
  }

  @NotNull
  protected final MonitorUsagePanel newMonitorPanel(@NotNull SnapshotDatabase db) {
    return new MonitorUsagePanel(context, db);
  }
}
