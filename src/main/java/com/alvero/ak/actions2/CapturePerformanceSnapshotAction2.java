/*
 * Toolbar item that captures a performance snapshot. perform reads the file name, then in an agent
 * task takes the autosaver's update slot, refreshes the snapshot database from the session, stops
 * CPU and monitor profiling unless their checkboxes say to continue, and re-initializes the
 * session. A task posted to the Swing event thread then writes the snapshot file, releases the
 * slot, tells the agent the file path, and saves and opens the snapshot. The slot stays taken
 * across that thread hop and is released only in the posted task's finally block.
 */
package com.alvero.ak.actions2;

import com.alvero.ak.context.DataContext;
import com.alvero.api.Controller;
import com.alvero.controller.FlagNames;
import com.alvero.snapshot2.SnapshotDatabase;
import com.alvero.ui.GridBagPanelBuilder;
import com.alvero.ui.HelpTopics;
import com.alvero.ui.SwingUtils;
import com.alvero.dbrefresh.UpdateListeners;
import com.alvero.dbrefresh.UpdateReason;
import com.alvero.util.Holder;
import com.alvero.util.Logger2.Log;
import com.alvero.util.Settings;
import com.alvero.util.StringUtils;
import com.alvero.util.FileUtils;

import java.awt.EventQueue;
import java.io.File;
import java.util.Set;

import javax.swing.JCheckBox;
import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;

final class CapturePerformanceSnapshotAction2 extends PopupToolItem {
  public CapturePerformanceSnapshotAction2(final @NotNull ToolbarPanel toolbar) {
    super(toolbar);
    setIcon(getIcons().performanceIcon);
  }

  @Override
  public void perform(final @NotNull DataContext context) {
    CapturePerformanceSnapshotPanel panel = (CapturePerformanceSnapshotPanel) getPopup();

    // Read before the background task starts; the lambdas below capture this value for the later
    // file creation.
    final var fileName = panel.namePanel.getFileName();

    CapturePanel.runWithAgent(() -> {
      SnapshotDatabase database = toolbar.getDatabase();
      var dbUpdateLoop = toolbar.getAutoSaver();
      // Acquired outside the try whose finally posts the release, so a failing acquire never
      // schedules a release.
      dbUpdateLoop.acquireUpdateSlot();
      try {
        // Stays unset when the session is disconnected, which makes the posted task skip
        // prepareProfiling.
        Holder initialTableCounts = new Holder<int[]>();
        // The same empty reason set goes to combineFlags here and to prepareProfiling later.
        Set<UpdateReason> configNames = Set.of();
        var updatableRequesters = UpdateListeners.collectUpdatables((JComponent) toolbar.getParent());
        try {
          // Returning here still runs the finally block, so the event-thread task is posted and
          // the update slot is released.
          if (!session.isConnected()) {
            return;
          }

          initialTableCounts.set(database.getTableCounts());

          // Failures while reading events or masked fields are only logged; the profiling-stop
          // steps below still run.
          try {
            session.readEventTable();
            database.defineTables();

            int agentFlags = UpdateListeners.combineFlags(updatableRequesters, configNames);

            // The fixed mask is always ORed in. Bit 0x40 is cleared only when
            // yk.instance.count.on.perf.snapshot.capture is false (the default is true). With no
            // listener flags, that gives 0xff7ff.
            agentFlags |= 0xff7ff;

            if (!Settings.getBoolean("yk.instance.count.on.perf.snapshot.capture", true)) {
              agentFlags &= ~0x40;
            }

            session.readFieldsMasked(agentFlags, database);
          }
          catch (Throwable e) {
            Log.error("Cannot update database", e);
          }

          // The status is read once after the refresh; each mode is stopped only if it is active
          // and its continue checkbox is cleared.
          long flags = session.getStatus();
          if (Controller.isCpuProfiling(flags)) {
            if (!panel.continueCpuProfiling.isSelected()) {
              session.stopCpuProfiling();
            }
          }

          if ((flags & FlagNames.MONITOR_PROFILING) != 0) {
            if (!panel.continueMonitorProfiling.isSelected()) {
              session.stopMonitorProfiling();
            }
          }

          session.initialize();
        }
        finally {
          // The inner finally releases the update slot even if createSnapshotFile throws; in that
          // case the notify and open steps below are skipped.
          EventQueue.invokeLater(() -> {
            File file;
            try {
              if (initialTableCounts.isSet()) {
                UpdateListeners.prepareProfiling(database, (int[]) initialTableCounts.get(), Set.of(), updatableRequesters);
              }
              // The user's file name is resolved against the session's name template before the
              // file is written.
              file = database.createSnapshotFile(
                StringUtils.resolveFileName(fileName, session.getSessionNameTemplate()),
                session.getSessionName(),
                session.platform,
                session.getAgentVersion(),
                System.currentTimeMillis(),
                session.getPid(),
                session.getSessionTimestamp(),
                session.supportsExtendedSampling() ? 16384L : 32768L
              );
            }
            finally {
              dbUpdateLoop.releaseUpdateSlot();
            }
            // Notifying the agent is best effort: any failure is swallowed and the snapshot is
            // still saved and opened.
            if (session.isConnected()) {
              try {
                CapturePanel.runWithAgent(() -> session.message("Profiler UI", "Snapshot captured", FileUtils.getPath(file)));
              }
              catch (Throwable ignored) {
              }
            }
            SnapshotOpener.saveAndOpen(toolbar.application, file, database.getNameResolver());
          });
        }
      }
      catch (Throwable ignored) {
      }
    });
  }

  @NotNull
  public CapturePerformanceSnapshotPanel newPanel() {
    return new CapturePerformanceSnapshotPanel(toolbar);
  }

  @Override
  public @NotNull CapturePanel createPopup() {
    return newPanel();
  }

  /**
   * Not static, so refreshContents can reach the enclosing action's session.
   */
  final class CapturePerformanceSnapshotPanel extends CapturePanel {
    private final JCheckBox continueCpuProfiling;
    private final JCheckBox continueMonitorProfiling;
    private final SnapshotNamePanel namePanel;

    public CapturePerformanceSnapshotPanel(final @NotNull ToolbarPanel toolbar) {
      super(toolbar);
      var builder = new GridBagPanelBuilder();

      {
        builder.addSpanning(SwingUtils.createLabel(
          "Save the profiling results to a file that can be opened in the future.\n\n"
            + "The capture is also needed to comprehensively analyze CPU profiling results,\n"
            + "because live views provide only basic information.",
          null
        )).setInsetBottom(10);
        {
          continueCpuProfiling = SwingUtils.createCheckBox(
            "Continue CPU profiling after capturing the snapshot"
          );
          builder.addSpanning(continueCpuProfiling).setInsetLeft(15).setInsetTop(3).setInsetBottom(10);
        }
        {
          continueMonitorProfiling = SwingUtils.createCheckBox(
            "Continue monitor profiling after capturing the snapshot"
          );
          builder.addSpanning(continueMonitorProfiling).setInsetLeft(15).setInsetTop(3).setInsetBottom(10);
        }
        namePanel = new SnapshotNamePanel(context.application, toolbar.getSession());
        builder.addFillSpanning(namePanel).setInsetLeft(10).setInsetBottom(10);
      }

      var panel = builder.createPanel();
      add(new LabeledField(
        CapturePerformanceSnapshotAction2.this.getIcons(),
        "Capture Performance Snapshot",
        panel,
        HelpTopics.CPU_PROFILING
      ));
    }

    @Override
    protected void refreshContents() {
      // The CPU checkbox is enabled under status mask 4108 and the monitor checkbox under the same
      // MONITOR_PROFILING flag that perform tests; both are unticked on disconnect.
      continueCpuProfiling.setEnabled(context.hasFlag(4108L));
      continueMonitorProfiling.setEnabled(context.hasFlag(FlagNames.MONITOR_PROFILING));
      if (!CapturePerformanceSnapshotAction2.this.session.isConnected()) {
        continueCpuProfiling.setSelected(false);
        continueMonitorProfiling.setSelected(false);
      }
    }
  }
}
