package com.alvero.youmonitor.app;

import com.alvero.component.AppLauncher;
import com.alvero.component.SessionComponent;
import com.alvero.component.StartupMode;

import org.jetbrains.annotations.NotNull;

/**
 * The UI application: creates the session from the command line and starts it.
 */
public final class MonitorApplication {
  private static final MonitorApplication instance = new MonitorApplication();

  @NotNull
  public static MonitorApplication getInstance() {
    return instance;
  }

  public void start(@NotNull String[] args) {
    SessionComponent session = SessionComponent.createWithArgs(StartupMode.UI, args);
    new AppLauncher(session).start();
  }
}
