package com.alvero.component;

import com.alvero.Main;
import com.alvero.actions.OpenSnapshotAction;
import com.alvero.ak.actions2.SessionPanel;
import com.alvero.snapshot2.LocalController;
import com.alvero.ui.AppDirs;
import com.alvero.ui.EventQueueGuard;
import com.alvero.ui.FileOpener;
import com.alvero.ui.TabPanel;
import com.alvero.ui.config.ConfigHolder;

import java.awt.EventQueue;
import java.awt.Toolkit;
import java.io.File;

import org.jetbrains.annotations.NotNull;

/**
 * Test driver: starts a UI session behind the licence gate. It takes the steps of Main1 and
 * AppLauncher.start that come before and after the EULA and licence checks, and leaves those
 * checks out; nothing here passes the gate. Tests call open() (with -agentport=PORT, the live
 * session of that agent; with -open FILE, that snapshot).
 */
public final class BehindGate {
  private static boolean guarded;

  private BehindGate() {
  }

  public static @NotNull SessionComponent open(@NotNull String... args) throws Exception {
    Main.initLogging();
    if (!guarded) Toolkit.getDefaultToolkit().getSystemEventQueue().push(new EventQueueGuard());
    guarded = true;
    SessionComponent app = SessionComponent.createWithArgs(StartupMode.UI, args);
    app.getParent().getUiScale().init();
    app.getParent().getSaveScheduler().startBackgroundSaving();
    ConfigHolder.instance = app.getSettingsController();
    FileOpener.install(app.getSettingsRegistry());
    EventQueue.invokeAndWait(() -> app.getSettingsController().getFrame().setVisible(true));
    int agentPort = app.getArgsParser().getAgentPort();
    if (agentPort != -1) {
      EventQueue.invokeAndWait(() -> openProfilerView(app, new LocalController(agentPort)));
    }
    String fileName = app.getArgsParser().getOpenPath();
    if (fileName != null) {
      EventQueue.invokeAndWait(() -> OpenSnapshotAction.openSnapshot(app, new File(fileName).getAbsoluteFile()));
    }
    return app;
  }

  /**
   * The steps of CaptureLauncher.openProfilerView after its own licence check: the live session's
   * tab, for a local agent.
   */
  public static @NotNull SessionPanel openProfilerView(@NotNull SessionComponent app, @NotNull LocalController controller) {
    app.getSnapshotCatalog().addDirectory(new File(controller.getAgentOptions()));
    app.getSnapshotCatalog().addDirectory(AppDirs.getSnapshotDir());
    TabPanel tabs = app.getMainWindow().getTabPanel();
    SessionPanel view = new SessionPanel(app, controller, tabs);
    tabs.addTab(controller.getSessionName(), app.getIcons().sessionIcon, view);
    tabs.setSelectedComponent(view);
    return view;
  }
}
