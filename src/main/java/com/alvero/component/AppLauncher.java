/*
 * Drives startup from a session's parsed command line. It first offers the request to an already
 * running instance and returns if one accepts. Otherwise it sets up UI scale, saving and settings,
 * waits for the EULA and licence results, and exits the process if either fails. A monitor run
 * then starts its own session; a UI run queues the remaining work on the Swing event thread:
 * attaching to an agent, opening a snapshot, and the IDE and update checks.
 */
package com.alvero.component;

import com.alvero.Main;
import com.alvero.actions.AboutAction;
import com.alvero.actions.OpenSnapshotAction;
import com.alvero.snapshot2.LocalController;
import com.alvero.heap.stats.TempFiles;
import com.alvero.ui.SwingUtils;
import com.alvero.ui.FileOpener;
import com.alvero.ak.actions2.CaptureLauncher;
import com.alvero.ui.config.ConfigHolder;
import com.alvero.ak.macos.MacHandlers;
import com.alvero.ui3.InstanceFinder;
import com.alvero.ui3.UiControlClient;
import com.alvero.util.Environment;
import com.alvero.util.FileUtils;
import com.alvero.util.MathUtil;
import com.alvero.util.MessageDialogs;
import com.alvero.util.StringUtils;
import com.alvero.util.WrappedException;
import com.alvero.util.concurrent.BackgroundTasks;
import com.alvero.util.Logger2.Log;
import com.alvero.youmonitor.di.MonitorComponent;

import java.awt.EventQueue;
import java.io.File;
import java.util.concurrent.Future;

import org.jetbrains.annotations.NotNull;

public final class AppLauncher {
  private final @NotNull SessionComponent app;

  public AppLauncher(final @NotNull SessionComponent app) {
    this.app = app;
  }

  public @NotNull SessionComponent getApp() {
    return app;
  }

  public void start() {
    Main.initLogging();
    final AppComponent parent = app.getParent();
    CommandLineArgs args = app.getArgsParser();
    final int agentPort = args.getAgentPort();

    // A port of -1 means no agent port was given. Otherwise each discovered instance is asked to
    // connect to the agent, and the first that accepts ends startup here with an OK event, so no
    // second window opens.
    if (agentPort != -1) {
      Log.info("Search for running instance; agentPort=" + agentPort);
      InstanceFinder instanceFinder = new InstanceFinder(".ym_ui_20161012_");
      var instances = instanceFinder.discoverInstances();

      for (UiControlClient instance : MathUtil.getResult(instances)) {
        if (instance.connect(agentPort, args.getSessionId(), args.getSnapshotDir())) {
          Log.info("Found running instance; port=" + instance.getPort());
          app.postEvent(ProfilerAction.OK);
          return;
        }
      }

      Log.info("No running instances were found. Start new one.");
    }

    // Same search as above, but a found instance only has to bring its window to the front.
    if (args.isReuse()) {
      Log.info("Reuse running instance");
      InstanceFinder instanceFinder = new InstanceFinder(".ym_ui_20161012_");
      var instances = instanceFinder.discoverInstances();

      for (UiControlClient instance : MathUtil.getResult(instances)) {
        if (instance.activateWindow()) {
          Log.info("Found running instance; port=" + instance.getPort());
          app.postEvent(ProfilerAction.OK);
          return;
        }
      }

      Log.info("No running instances were found. Start new one.");
    }

    parent.getUiScale().init();
    StartupMode mode = app.getParent().getMode();
    // "-repositories" opens the repositories area in place of the profiler's window; the area's
    // statistics are the current ones from here on, also for the EULA's and the licence's actions
    final MonitorComponent monitor = args.isRepositories() ? parent.getMonitorComponentBuilder().build() : null;

    // Background saving and the global ConfigHolder are set up only in UI mode; headless runs
    // never start the save timer.
    if (mode == StartupMode.UI) {
      parent.getSaveScheduler().startBackgroundSaving();
      ConfigHolder.instance = app.getSettingsController();
    }

    // Requested here but only awaited after the frame has been queued for display.
    Future<Boolean> eulaFuture = app.getEulaAgreement().acceptanceFuture();

    if (mode == StartupMode.UI) {
      FileOpener.install(app.getSettingsRegistry());
      if (monitor != null) monitor.getUsageStatistics();
      else EventQueue.invokeLater(() -> app.getSettingsController().getFrame().setVisible(true));
    }

    ExitHandler notifier = app.getExitHandler();

    // ExitHandler.exit ends the JVM and does not return, so every later step runs only once both
    // the EULA and the licence have been accepted.
    if (!MathUtil.getResult(eulaFuture)) {
      notifier.exit(ProfilerAction.EULA_REJECTED);
    }

    if (!MathUtil.getResult(app.getCaptureFactory().acquireLicenseAsync())) {
      notifier.exit(ProfilerAction.BAD_LICENSE);
    }

    if (mode == StartupMode.HEADLESS) {
      return;
    }

    // A monitor run starts its own session and skips the Mac handlers, the temp-directory check
    // and the profiler's startup tasks.
    if (monitor != null) {
      monitor.getMonitorSession().start();
      return;
    }

    if (Environment.getInstance().isMac()) {
      configureUi();
    }

    if (!checkTempDirectories()) {
      notifier.exit(ProfilerAction.INVALID_WINDOWS_TMP_DIR);
    }

    // The event queue keeps order, so these tasks run after the frame display queued earlier.
    EventQueue.invokeLater(() -> {
      if (agentPort != -1) {
        try {
          CaptureLauncher.openProfilerView(app, new LocalController(agentPort));
        } catch (Exception e) {
          // If attaching to the live agent fails, a known session id (-1 means none) falls back to
          // opening that session's saved snapshots; without one, the error is rethrown wrapped.
          long sessionId = args.getSessionId();

          if (sessionId == -1) {
            throw new WrappedException(e);
          }

          app.getSnapshotCatalog().openSnapshotsOfSession(sessionId);
        }
      }

      String fileName = args.getOpenPath();

      if (fileName != null) {
        OpenSnapshotAction.openSnapshot(app, new File(fileName).getAbsoluteFile());
      }

      app.getIdeIntegration().checkConfiguration();

      app.getUpdateChecker().checkOnStartup();
    });

    app.getUiControlServer();
    BackgroundTasks.submit(TempFiles::deleteOrphanedTempFiles);
  }

  /**
   * Registers the macOS About, Open File and Quit handlers; Quit goes through ConfigHolder.exit
   * with the holder's current exit reason.
   */
  private void configureUi() {
    MacHandlers.onAbout(() -> new AboutAction(app).showAboutDialog());
    MacHandlers.onOpenFile(file -> OpenSnapshotAction.openSnapshot(app, file));
    MacHandlers.onQuit(() -> {
      ConfigHolder configHolder = app.getSettingsController();
      configHolder.exit(configHolder.getExitReason());
    });
  }

  /**
   * Returns true on any system other than Windows. On Windows it checks both TMP and TEMP and
   * collects every problem before reporting, so one dialog lists them all; for example, an unset
   * TMP and a TEMP pointing at a missing folder give two lines. The dialog is shown with
   * invokeAndWait, so false comes back only after the user closes it.
   */
  private static boolean checkTempDirectories() {
    if (!Environment.getInstance().isWindows()) {
      return true;
    }

    StringBuilder errors = new StringBuilder();

    for (String envName : new String[]{"TMP", "TEMP"}) {
      String value = StringUtils.notNull(System.getenv(envName));

      if (value.isEmpty()) {
        errors.append("Environment variable ").append(envName).append(" is not set.\n");             // NON-NLS
      } else {
        File tempDir = new File(value);

        if (!tempDir.isDirectory()) {
          errors.append("Environment variable ").append(envName).append(" does not point to an existing directory: ").append(value).append("\n");     // NON-NLS
        } else if (!FileUtils.isWritable(tempDir)) {
          errors.append("No write access to the directory specified with environment variable ").append(envName).append(": ").append(value).append("\n");  // NON-NLS
        }
      }
    }

    if (errors.length() != 0) {
      SwingUtils.invokeAndWait(() -> MessageDialogs.showOption(
        "Cannot start:\n" + errors, // NON-NLS
        "Error - Acmesoft YouMonitor 2021.6-b257",
        new String[]{"Exit{x}"},
        2,
        MessageDialogs.getErrorIcon()
      ));
      return false;
    }

    return true;
  }
}
