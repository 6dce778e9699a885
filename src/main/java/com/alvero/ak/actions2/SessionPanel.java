/*
 * Builds the per-session profiling view: a toolbar row, a status line with an optional info note,
 * and a set of tabs that can never be closed, all fed by one SnapshotDatabase created for the
 * given ProfilerController. The constructor runs an off-event-thread check and then wires the
 * database, its DbUpdateLoop and a ToolbarPanel. The toolbar's create methods supply actions to
 * the CPU, deadlock, memory and events panels. The database listener, the controller listener and
 * the update loop are attached in addNotify and detached in reverse order in removeNotify.
 * Database updates and disconnects are handed to the event thread, where they may open a captured
 * snapshot, raise a one-time internal-error notice or replace the status line.
 */
package com.alvero.ak.actions2;

import com.alvero.actions.HelpAction;
import com.alvero.aa.sftp.SshConnection;
import com.alvero.ui.Anchor;
import com.alvero.ui.CpuProfilingPanel;
import com.alvero.ui.Fill;
import com.alvero.ui.GridBagPanelBuilder;
import com.alvero.ui.GridConstraints;
import com.alvero.ui.HelpTopics;
import com.alvero.ui.Icons;
import com.alvero.ui.MemoryProfilingPanel;
import com.alvero.ui.PanelBuilder;
import com.alvero.ui.SwingUtils;
import com.alvero.ui.TabContainer;
import com.alvero.ui.TabPanel;
import com.alvero.ui.TopicEntry;
import com.alvero.ak.actions.ToolbarAction;
import com.alvero.ak.actions.ToolbarRowFactory;
import com.alvero.ui.actions.ProfilerContext;
import com.alvero.ak.alarms.EventsView;
import com.alvero.ak.alarms.ViewMode;
import com.alvero.charts.PerformanceChartsPanel;
import com.alvero.ak.context.ContextBinding;
import com.alvero.ak.context.ContextUtil;
import com.alvero.ak.context.DataKeys;
import com.alvero.dbrefresh.DbUpdateLoop;
import com.alvero.ak.notice.NotificationModel;
import com.alvero.ak.notice.Severity;
import com.alvero.ak.telemetry.DeadlockPanel2;
import com.alvero.ak.telemetry.ExceptionsPanel;
import com.alvero.ak.telemetry.SummaryPanel;
import com.alvero.ak.telemetry.ThreadsPanel;
import com.alvero.api.ControllerUtil;
import com.alvero.component.SessionComponent;
import com.alvero.controller.FlagNames;
import com.alvero.controller.HeapVisitor;
import com.alvero.controller.ProfilerController;
import com.alvero.i.callstats.CallTimes;
import com.alvero.snapshot.SnapshotCatalog;
import com.alvero.snapshot.SnapshotFile;
import com.alvero.snapshot2.RecordIterator;
import com.alvero.snapshot2.RowConsumer;
import com.alvero.snapshot2.SnapshotDatabase;
import com.alvero.snapshot2.ValueStats;
import com.alvero.snapshot2.ReadOptions;
import com.alvero.util.FileUtils;
import com.alvero.util.MathUtil;
import com.alvero.util.EventThreadGuard;

import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.List;

import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;

public final class SessionPanel extends JPanel {
  @NotNull private final ProfilerController session;
  @NotNull final CpuProfilingPanel cpuPanel;
  @NotNull final MemoryProfilingPanel memoryPanel;
  @NotNull private final TabContainer tabs;
  @NotNull private final TabPanel workspace;
  /**
   * The single database shared by every tab, the toolbar and the update loop; removeNotify clears
   * its source caches.
   */
  @NotNull private final SnapshotDatabase myDb;
  /**
   * Started in addNotify and stopped in removeNotify; ToolbarPanel.getAutoSaver delegates to this
   * field.
   */
  @NotNull private final DbUpdateLoop autoSaver;
  /**
   * Both listeners are created once with the panel, so addNotify and removeNotify register and
   * remove the same instances.
   */
  @NotNull private final RowConsumer dbListener = new DbListener();
  @NotNull private final HeapVisitor sessionListener = new SessionListener();
  /**
   * statusPanel holds the session description line and infoPanel the extra note; both are reset
   * when the session terminates.
   */
  @NotNull private final PanelBuilder statusPanel, infoPanel;
  @NotNull private final SessionComponent application;
  /**
   * internalErrorShown limits the internal-error notification to one showing per panel.
   */
  private boolean pendingCheck, internalErrorShown;

  public SessionPanel(@NotNull SessionComponent application, @NotNull ProfilerController session, @NotNull TabPanel workspace) {
    super(new GridBagLayout());
    this.application = application;
    this.workspace = workspace;

    // The check runs before any database or tab panel is constructed.
    EventThreadGuard.checkOffEventThread();
    this.session = session;

    // Read once and passed as the last database constructor argument.
    final boolean captureEnabled = application.getCaptureFactory().isLicensed();

    final SnapshotDatabase db = new SnapshotDatabase(application.getFilterManager(), null, session, ReadOptions.defaults(), captureEnabled);
    db.setObserver(new CallTimes(db));
    this.myDb = db;
    // Assigned before the toolbar is built, because the toolbar's getAutoSaver reads it back
    // through this panel.
    this.autoSaver = new DbUpdateLoop(db, SessionPanel.this);
    ToolbarPanel toolbar = new ToolbarPanel(application, db, SessionPanel.this);
    add(toolbar, new GridConstraints(0, 0, 1, 1, 1.0, 0.0, Anchor.WEST, Fill.NONE, new Insets(3, 5, 0, 5)));
    statusPanel = new PanelBuilder();
    infoPanel = new PanelBuilder();
    final GridBagPanelBuilder gridPanel = new GridBagPanelBuilder(3);
    gridPanel.add(statusPanel);
    gridPanel.addLabel();
    gridPanel.add(infoPanel);
    add(gridPanel.createPanel(), new GridConstraints(0, 1, 1, 1, 1.0, 0.0, Anchor.WEST, Fill.HORIZONTAL, new Insets(0, 12, 3, 10)));
    // Example: a local session named "App" gives: Local application "App" (PID followed by the
    // presentable pid string) is being profiled. A remote one appends " at " and the display name,
    // and a non-null userData appends " (SSH tunnel)".
    StringBuilder sb = new StringBuilder(200);
    final String sessionName = this.session.getSessionName();
    final boolean local = ControllerUtil.isLocal(this.session);
    if (local) sb.append("Local application "); else sb.append("Remote application ");
    sb.append('"').append(sessionName);
    sb.append("\" (PID ").append(ControllerUtil.getPresentablePidString(this.session.getPid()));
    sb.append(") is being profiled");
    if (!local) sb.append(" at ").append(this.session.getDisplayName());
    // removeNotify casts userData to SshConnection, so a non-null value marks a session reached
    // through an SSH tunnel.
    if (this.session.userData != null) sb.append(" (SSH tunnel)");
    statusPanel.addText(sb.toString());
    // When extended sampling is supported, the status sentence is closed with a period and the
    // info panel adds an icon, a gap and text ending in a help link to the attach mode topic.
    if (this.session.supportsExtendedSampling()) {
      statusPanel.addText(".");
      infoPanel.addIcon(application.getIcons().infoIcon);
      infoPanel.appendGap(5);
      infoPanel.addText("Some profiling capabilities are not available in ");
      infoPanel.addComponent(HelpAction.createHelpAction(HelpTopics.ATTACH_AGENT, null, "attach mode"));
    }
    // The anonymous subclass answers false for every index.
    tabs = new TabContainer() {
      @Override
      public boolean isTabClosable(int index) {
        return false;
      }
    };
    add(tabs, new GridConstraints(0, 2, 1, 1, 1.0, 1.0, Anchor.CENTER, Fill.BOTH));
    // Each factory builds a new action from the toolbar on every call, so these panels never share
    // action instances with the toolbar row.
    cpuPanel = new CpuProfilingPanel(application, db, null, new ToolbarRowFactory() {
      @Override
      @NotNull
      public ToolbarAction getToolbarAction() {
        return toolbar.createCpuItem();
      }
    });
    final Icons icons = application.getIcons();
    tabs.addTab("CPU", icons.cpuIcon, cpuPanel);
    tabs.addTab("Threads", icons.threadsIcon, new ThreadsPanel(application, this.myDb));
    // The deadlock warning's "View detail" link selects this tab.
    tabs.addTab(DeadlockPanel2.DEADLOCKS_TITLE, null, new DeadlockPanel2(application, this.myDb, new ProfilerContext(application) {
      @Override
      @NotNull
      public ToolbarAction getToolbarAction() {
        return toolbar.createThreadsItem();
      }
    }));
    memoryPanel = new MemoryProfilingPanel(application, myDb, null, null, "", new ToolbarRowFactory() {
      @Override
      @NotNull
      public ToolbarAction getToolbarAction() {
        return toolbar.createMemoryItem();
      }
    }, new ProfilerContext(application) {
      @NotNull
      @Override
      public ToolbarAction getToolbarAction() {
        return toolbar.createThreadsItem();
      }
    }, MemoryProfilingPanel.InitialSelection.SELECT_TELEMETRY);
    tabs.addTab("Memory", icons.memoryIcon, memoryPanel);
    tabs.addTab("Exceptions", icons.exceptionsIcon, new ExceptionsPanel(application, db));
    tabs.addTab("Performance Charts", icons.chartsIcon, new PerformanceChartsPanel(application, this.myDb));
    tabs.addTab("Events", icons.eventsIcon, new EventsView(application, this.myDb, null, null, ViewMode.DEFAULT, new ToolbarRowFactory() {
      @NotNull
      @Override
      public ToolbarAction getToolbarAction() {
        return toolbar.createCpuItem();
      }
    }));
    tabs.addTab("Summary", icons.summaryIcon, new SummaryPanel(application, db));
    // Binds this panel as the value for DataKeys.ViewKey on itself.
    new ContextBinding<SessionPanel>(this, DataKeys.ViewKey, () -> this);
    ContextUtil.setBindings(this, List.of(
        new TopicEntry(HelpTopics.CONNECT, "Connecting to profiled applications"),
        new TopicEntry(HelpTopics.PERFORMANCE_PROBLEMS, "Solution of performance problems")
    ));
  }

  @NotNull
  public final TabPanel getWorkspace() {
    return workspace;
  }

  @NotNull
  public TabContainer getTabs() {
    return tabs;
  }

  @NotNull
  public ProfilerController getSession() {
    return session;
  }

  @Override
  public void addNotify() {
    // super.addNotify runs first, then the listeners and the update loop start.
    super.addNotify();
    myDb.addListener(dbListener);
    session.addListener(sessionListener);
    autoSaver.startUpdateLoop();
  }

  @Override
  public void removeNotify() {
    // Teardown mirrors addNotify in reverse order: the update loop stops before the listeners are
    // removed.
    autoSaver.stopUpdateLoop();
    session.removeListener(sessionListener);
    myDb.removeListener(dbListener);
    // When the session used a tunnel, the port forward for the session port is removed once the
    // panel leaves the hierarchy.
    final SshConnection conn = (SshConnection) session.userData;
    if (conn != null) conn.removePortForward(session.getPort());
    // Caches are cleared after the listeners are removed and before super.removeNotify.
    myDb.getSource().clearCaches(myDb);
    super.removeNotify();
  }

  @NotNull
  public SnapshotDatabase getDatabase() {
    return myDb;
  }

  @NotNull
  public final DbUpdateLoop getAutoSaver() {
    return autoSaver;
  }

  /**
   * Walks the records from offset to the end; the last matching ValueStats wins, because
   * snapshotFile is overwritten on each match. If none matches, nothing is opened.
   */
  private void showEventMessage(final int offset) {
    String snapshotFile = null;
    for (RecordIterator it = myDb.getRecords(offset); it.hasNext();) {
      final ValueStats ss = (ValueStats) it.nextRecord();
      if ((ss.byteCount & 0x1000 + 0x20) != 0) snapshotFile = myDb.getString(ss.rowCount);
    }
    if (snapshotFile != null) SnapshotOpener.showCapturedSnapshot(application, snapshotFile, myDb);
  }


  /**
   * Runs on every database update. The flag is set before the notification is shown and is never
   * reset, so the notice appears at most once.
   */
  private void showInternalError() {
    if (internalErrorShown) return;
    // Reads the controller's cached status rather than querying it, and tests only the
    // INTERNAL_ERROR bit.
    final long flags = session.getCachedStatus();
    if ((flags & FlagNames.INTERNAL_ERROR) != 0) {
      internalErrorShown = true;
      final NotificationModel message = new NotificationModel(Severity.DANGER);
      message.setMessage("<b>An internal error has occurred in profiled application</b>.\n" +
                 "Find detail in log files located in user home directory.");
      application.getNotificationManager().show(message);
    }
  }

  private void checkPending() {
    if (!pendingCheck) {
    }
  }

  /**
   * Replaces the status line, clears the info note, refreshes this panel's workspace icon,
   * dismisses the deadlock notification and reapplies the look and feel to the whole tree. A local
   * session without a displayName reports its port number; any other session shows getDisplayName.
   */
  private void showTerminatedMessage() {
    final String sessionName = session.getSessionName();
    String text;
    if (ControllerUtil.isLocal(session)) {
      if (session.displayName == null) {
        text = "Local application \"" + sessionName + "\" at port " + session.getPort() + " has terminated or connection is lost";
      } else {
        text = "Local application \"" + sessionName + "\" at port " + session.getDisplayName() + " has terminated or connection is lost";
      }
    } else {
      text = "Remote application \"" + sessionName + "\" at "+session.getDisplayName()+" has terminated or connection is lost";
    }
    statusPanel.reset();
    statusPanel.addText(text);
    statusPanel.revalidate();
    statusPanel.repaint();
    infoPanel.reset();
    workspace.refreshIcon(SessionPanel.this);
    application.getNotificationManager().dismissByData(DeadlockPanel2.LOCK);
    javax.swing.SwingUtilities.updateComponentTreeUI(this);
    // Only a session whose database uptime is under 10000 ms gets a background search of the
    // snapshot catalog. It makes up to 5 scans with a 2000 ms sleep after each, so at most 10
    // seconds of sleeping, and matches snapshots by session timestamp and a flag bit.
    if (myDb.getUptimeMs() < 10000) {
      final SnapshotCatalog log = application.getSnapshotCatalog();
      new Thread(() -> {
      outer:
      for (int i = 0; i < 5; i++) {
        log.scanDirectories();
        for (final SnapshotFile file: log.getExistingSnapshots()) {
          if (file.source.sessionId == session.getSessionTimestamp() &&
            (file.source.snapshotFlags & 0x20) != 0) {
              // The match is found on the background thread, but the snapshot is opened on the
              // event thread.
              SwingUtils.invokeLater(() -> SnapshotOpener.showCapturedSnapshot(application, FileUtils.getPath(file.file), myDb));
              // Leaving both loops ensures that at most one snapshot is opened and that no further
              // scans or sleeps happen.
              break outer;
          }
        }
        MathUtil.sleep(2000);
      }
      }).start();
    }
  }

  /**
   * The work is posted to the event thread because it touches Swing components; element 9 of the
   * versions array serves as the record offset.
   */
  private final class DbListener implements RowConsumer {
    @Override
    public void accept(@NotNull final int[] versions) {
      SwingUtils.invokeLater(new Runnable() {
        public void run() {
          showEventMessage(versions[9]);
          showInternalError();
          checkPending();
        }
      });
    }
  }

  private final class SessionListener implements HeapVisitor {
    @Override
    public void statusChanged(@NotNull ProfilerController session, long previous, long current) {
    }

    @SuppressWarnings({"RefusedBequest"})
    @Override
    public void disconnected(@NotNull ProfilerController session) {
      // Only disconnects are acted on, and the terminated message is built on the event thread.
      SwingUtils.invokeLater(new Runnable() {
        public void run() {
          showTerminatedMessage();
       }
      });
    }
  }
}
