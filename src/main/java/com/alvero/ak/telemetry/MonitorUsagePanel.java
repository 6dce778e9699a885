/*
 * Wraps a MonitorPanel in a grid-bag panel for monitor profiling results. The hint text shown when
 * there is no data depends on whether the database has a controller. A help topic is bound to the
 * panel, and a RecordUpdater reloads the monitor list on each update.
 */
package com.alvero.ak.telemetry;

import com.alvero.component.SessionComponent;
import com.alvero.snapshot2.SnapshotDatabase;
import com.alvero.snapshot2.ThreadSnapshot;
import com.alvero.statistics.UsageStatistics;
import com.alvero.ui.Anchor;
import com.alvero.ui.Fill;
import com.alvero.ui.GridConstraints;
import com.alvero.ui.HelpTopics;
import com.alvero.ui.TopicEntry;
import com.alvero.ak.context.ContextUtil;
import com.alvero.monitor2.MonitorPanel;
import com.alvero.dbrefresh.RecordUpdater;
import com.alvero.dbrefresh.UpdateReason;

import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Set;

import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;

public final class MonitorUsagePanel extends JPanel {

  public static final String title = "Monitor Usage";

  private final MonitorPanel usagePanel;

  public MonitorUsagePanel(@NotNull SessionComponent component, @NotNull final SnapshotDatabase db) {
    super(new GridBagLayout());
    UsageStatistics.registerComponent(this);

    String hint;
    // Without a controller the data cannot change, so the hint says monitor data is absent; with
    // one, it says results arrive once profiling starts.
    if (db.getController() == null) {
      hint = "Snapshot does not contain monitor profiling information";
    } else {
      hint = "Results will appear automatically if monitor profiling is started";
    }
    usagePanel = new MonitorPanel(component, db, hint);
    // The monitor panel fills both directions and takes all extra space, with a 5-pixel gap above.
    add(usagePanel, new GridConstraints(0, 1, 2, 1, 1.0, 1.0, Anchor.CENTER, Fill.BOTH, new Insets(5, 0, 0, 0)));

    ContextUtil.attachBinding(this,
                              new TopicEntry(HelpTopics.AgentTopics.MONITOR_PROFILING, "Monitor profiling: analyze synchronization issues"));
    // The updater is not kept; each performUpdate reloads the monitors so the panel follows the
    // database.
    new RecordUpdater<ThreadSnapshot>(db, this) {
      @Override
      protected void performUpdate(@NotNull Set<? extends UpdateReason> updateReason) {
        usagePanel.reloadMonitors();
      }
    };
  }
}
