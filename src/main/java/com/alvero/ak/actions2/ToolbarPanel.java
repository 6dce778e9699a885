/*
 * Builds the toolbar row of session actions for a SessionPanel and serves as the context each
 * action is constructed with: the controller, the database, the parent panel and its update loop.
 * Separators split the actions into CPU, telemetry, memory, monitors, exceptions and trigger
 * groups, followed by clear, pause and refresh items. The snapshot transfer action is included
 * only for remote sessions. Flag helpers read the controller's cached status and report nothing
 * while it is disconnected. The create methods hand fresh action instances to the tab panels.
 */
package com.alvero.ak.actions2;

import com.alvero.ui.Anchor;
import com.alvero.ui.Fill;
import com.alvero.ui.GridConstraints;
import com.alvero.ui.ProgressTask;
import com.alvero.ak.actions.ActionGroup;
import com.alvero.ak.actions.ToolbarLayout;
import com.alvero.ak.actions.ToolbarAction;
import com.alvero.dbrefresh.DbUpdateLoop;
import com.alvero.ak.telemetry.ExceptionsPanel;
import com.alvero.api.ControllerUtil;
import com.alvero.component.SessionComponent;
import com.alvero.controller.FlagNames;
import com.alvero.controller.ProfilerController;
import com.alvero.snapshot2.SnapshotDatabase;
import com.alvero.util.ArrayUtils;

import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;

public final class ToolbarPanel extends JPanel {
  @NotNull protected final ProfilerController session;
  @NotNull protected final SessionComponent application;
  @NotNull private final SnapshotDatabase database;
  @NotNull private final SessionPanel parent;

  public ToolbarPanel(@NotNull SessionComponent application, @NotNull SnapshotDatabase database, @NotNull SessionPanel parent) {
    super(new GridBagLayout());
    this.application = application;
    this.parent = parent;
    this.database = database;
    // The controller comes from the database, not from the parent panel.
    this.session = database.getControllerOrFail();
    // For a local session the last array slot is null; the array passes through ArrayUtils.compact
    // before it becomes the action group.
    final ToolbarLayout row = new ToolbarLayout(new ActionGroup(ArrayUtils.compact(new ToolbarAction[]{
      // cpu
      new CapturePerformanceSnapshotAction2(this),
      new CpuProfilingAction(this),
      new ClearCpuDataAction(this),
      ActionGroup.SEPARATOR,
      // telemetry
      new StackTelemetryAction(this),
      ActionGroup.SEPARATOR,
      // memory
      new AllocationRecordingAction2(this),
      new AllocationRecordingAction(this),
      new ClearAllocationsAction(this),
      new AdvanceGenerationAction(this),
      new ForceGcAction(this),
      ActionGroup.SEPARATOR,
      // monitors
      new MonitorProfilingAction(this),
      new ClearMonitorDataAction(this),
      ActionGroup.SEPARATOR,
      // exceptions traces
      new ExceptionProfilingAction(this),
      new ClearExceptionsAction(this),
      ActionGroup.SEPARATOR,
      // actions
      new TriggerActionsAction(this),
      ActionGroup.SEPARATOR,
      new ClearTelemetryAction(this),
      new PauseToolbarItem(this),
      new RefreshToolbarItem(this),
      ActionGroup.SEPARATOR,
      // remote sessions only
      !ControllerUtil.isLocal(session) ? new TransferSnapshotAction(this) : null,
    })), 0);
    add(row, new GridConstraints(0, 0, 1, 1, 1.0, 0.0, Anchor.WEST, Fill.NONE, new Insets(2, 0, 2, 0)));
    row.updateActions();
  }

  @NotNull
  public final ProfilerController getSession() {
    return session;
  }

  @NotNull
  public final SnapshotDatabase getDatabase() {
    return database;
  }

  @NotNull
  public final DbUpdateLoop getAutoSaver() {
    return parent.getAutoSaver();
  }

  @NotNull
  public final SessionPanel getSessionPanel() {
    return parent;
  }

  /**
   * Returns <code>true</code> if any of the given flags is set
   * @param flag flags to check
   * @return true if any of the flags is set in controller status
   */
  protected boolean hasFlag(final long flag) {
    // Any overlapping bit is enough. Example: with status 0b0110 and flag 0b0010 the result is
    // true. A disconnected session always gives false because getFlags returns 0.
    return (getFlags() & flag) != 0;
  }


  /**
   * Returns controller session status
   *
   * @return controller session status, or 0 when not connected
   */
  protected long getFlags() {
    // A disconnected session reports 0 instead of its last cached status.
    if (!session.isConnected()) return 0;
    return session.getCachedStatus();
  }


  protected void showInstrumentingDialog(@NotNull final String s) {
    // Retransforms the classes under an indeterminate progress message. s names the triggering
    // feature; for example, "CPU profiling" produces "Instrumenting classes on first CPU
    // profiling. ...".
    new ProgressTask("Instrumenting Loaded Classes...", 0, m -> {
      m.setIndeterminate(true);
      m.setText("Instrumenting classes on first " + s + ". To avoid the pause, load the profiler agent on startup.");
      session.retransformClassesLoadedBeforeAgentAttached();
    });
  }

  @NotNull
  public final ToolbarAction createCpuItem() {
    // Each call builds a new action, separate from the instances in the row.
    return new CapturePerformanceSnapshotAction2(this);
  }

  @NotNull
  public final ToolbarAction createMemoryItem() {
    return new AllocationRecordingAction2(this);
  }

  public ToolbarAction createThreadsItem() {
    return new RefreshToolbarItem(this);
  }

  public final boolean isStackTelemetryEnabled() {
    return hasFlag(FlagNames.STACK_TELEMETRY);
  }

  public final boolean isTrackingActive() {
    // True only when describeAvailability returns null and the exception telemetry flag is set.
    return ExceptionsPanel.describeAvailability(session) == null && hasFlag(FlagNames.EXCEPTION_TELEMETRY);
  }
}
