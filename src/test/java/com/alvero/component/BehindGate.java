package com.alvero.component;

import com.alvero.Main;
import com.alvero.actions.OpenSnapshotAction;
import com.alvero.ui.FileOpener;
import com.alvero.ui.SettingsModel;
import com.alvero.ui.config.ConfigHolder;

import java.awt.EventQueue;
import java.io.File;

import org.jetbrains.annotations.NotNull;

/**
 * Test driver: starts a UI session behind the licence gate. It takes the steps of
 * AppLauncher.start that come before and after the EULA and licence checks, and leaves those
 * checks out; nothing here passes the gate. Tests call open(); run by hand, main() opens the main
 * window the same way (with -open FILE, that snapshot too).
 */
public final class BehindGate {
  private BehindGate() {
  }

  public static @NotNull SessionComponent open(@NotNull String... args) throws Exception {
    Main.initLogging();
    SessionComponent app = SessionComponent.createWithArgs(StartupMode.UI, args);
    app.getParent().getLicenseRegistry().init();
    app.getParent().getSaveScheduler().startBackgroundSaving();
    ConfigHolder.instance = app.getStateStore();
    FileOpener.install(app.getConnectionManager());
    EventQueue.invokeAndWait(() -> app.getStateStore().getFrame().setVisible(true));
    String fileName = app.getArgsParser().getOpenPath();
    if (fileName != null) {
      EventQueue.invokeAndWait(() -> OpenSnapshotAction.openSnapshot(app, new File(fileName).getAbsoluteFile()));
    }
    return app;
  }

  public static @NotNull SettingsModel mainWindow(@NotNull SessionComponent app) {
    return app.getStateStore().getFrame();
  }

  public static void main(String[] args) throws Exception {
    open(args);
  }
}
