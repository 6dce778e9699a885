/*
 * Declares what a session graph exposes, plus static entry points that build a whole application
 * graph for one startup mode. createWithArgs wires a ConfigModule into a new AppComponent, asks it
 * for a session, then sets process-wide state for event-thread checks and value formatting. The
 * default methods forward to the session's manager and exit handler to start, stop and dispatch
 * actions.
 */
package com.alvero.component;

import com.alvero.ak.notice.NotificationManager;
import com.alvero.clr.ClrAgent;
import com.alvero.eula.EulaAgreement;
import com.alvero.ide.IdeIntegration;
import com.alvero.license.LicenseManager2;
import com.alvero.settings.SettingsStore;
import com.alvero.snapshot.SnapshotCatalog;
import com.alvero.snapshot2.RemoteHostStore;
import com.alvero.snapshot2.SnapshotManager;
import com.alvero.statistics.UsageStatistics;
import com.alvero.ui.FilterManager;
import com.alvero.ui.Icons;
import com.alvero.ui.ObjectSetRegistry;
import com.alvero.ui.SettingsController;
import com.alvero.ui.UpdateChecker;
import com.alvero.ui.ValueFormatterSetup;
import com.alvero.ui.app.ComponentRegistry;
import com.alvero.ui.icons.IconLoader;
import com.alvero.ui.theme.ThemeManager;
import com.alvero.ui3.UiControlServer;
import com.alvero.util.EventThreadGuard;

import dagger.Subcomponent;

import org.jetbrains.annotations.NotNull;

@SessionScope
@Subcomponent(
  modules = {
    AppModule.class
  }
)
public interface SessionComponent {
  @NotNull
  AppComponent getParent();

  @NotNull
  ComponentRegistry getComponentRegistry();

  @NotNull
  UiControlServer getUiControlServer();

  @NotNull
  SettingsStore getUiState();

  @NotNull
  NotificationManager getNotificationManager();

  @NotNull
  SettingsController getSettingsController();

  @NotNull
  CommandLineArgs getArgsParser();

  @NotNull
  EulaAgreement getEulaAgreement();

  @NotNull
  FilterManager getFilterManager();

  @NotNull
  IdeIntegration getIdeIntegration();

  @NotNull
  LicenseManager2 getCaptureFactory();

  @NotNull
  RemoteHostStore getRemoteHostStore();

  @NotNull
  com.alvero.app.Notifier getNotifier();

  @NotNull
  SnapshotCatalog getSnapshotCatalog();

  @NotNull
  ObjectSetRegistry getObjectSetRegistry();

  @NotNull
  SessionManager getSessionManager();

  @NotNull
  UsageStatistics getUsageStatistics();

  @NotNull
  ExitHandler getExitHandler();

  @NotNull
  SnapshotManager getSnapshotManager();

  @NotNull
  ThemeManager getThemeManager();

  @NotNull
  UpdateChecker getUpdateChecker();

  @NotNull
  ClrAgent getClrMonitor();

  @NotNull
  com.alvero.proxy.ProxySettingsManager getProxySettingsManager();

  @NotNull
  Icons getIcons();

  @NotNull
  IconLoader getIconLoader();

  @NotNull
  com.alvero.settings.SettingsRegistry getSettingsRegistry();

  @NotNull
  SaveScheduler getSaveScheduler();

  // Passes an empty argument array, so every name=value lookup in CommandLineArgs falls back to
  // the environment, and no first-argument mode is selected.
  @NotNull
  static SessionComponent create(@NotNull StartupMode mode) {
    if (mode == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    final SessionComponent sessionComponent = createWithArgs(mode, new String[]{});
    if (sessionComponent == null) {
      throw new IllegalStateException("Method must not return null");
    }
    return sessionComponent;
  }

  @NotNull
  static SessionComponent createWithArgs(@NotNull StartupMode mode, @NotNull String[] args) {
    if (mode == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    if (args == null) {
      throw new IllegalArgumentException("Parameter 2 must not be null");
    }
    // Each call builds a new AppComponent, so two sessions created this way share no
    // application-level objects.
    final ConfigModule configModule;
    final AppComponent appComponent;
    final SessionComponent sessionComponent;
    configModule = new ConfigModule(mode);
    configModule.setCommandLineArgs(args);
    appComponent = AppComponent2.builder().setModule(configModule).build();
    sessionComponent = appComponent.getBuilderHandle().build();
    // A static flag for the whole process. HEADLESS turns event-thread checks off and any other
    // mode turns them on, so the most recent call decides.
    EventThreadGuard.checksDisabled = mode == StartupMode.HEADLESS;
    ValueFormatterSetup.setup();
    if (sessionComponent == null) {
      throw new IllegalStateException("Method must not return null");
    }
    return sessionComponent;
  }

  // AppComponent2 implements this builder, and each build returns a new session graph.
  @Subcomponent.Builder
  static interface Builder {
    SessionComponent build();
  }

  // The main window of the session, created on first use.
  @NotNull
  default com.alvero.ui.SettingsModel getMainWindow() {
    return getSettingsController().getFrame();
  }

  // Starts the session manager and returns this, so calls can chain, as in createWithArgs(mode,
  // args).startSession().
  default SessionComponent startSession() {
    getSessionManager().start();
    return this;
  }

  // Only forwards to beforeExit on the exit handler. It does not call exit.
  default void shutdown() {
    getExitHandler().beforeExit();
  }

  // Rejects a null action, then passes it to the exit handler's exit method.
  default void postEvent(@NotNull ProfilerAction action) {
    if (action == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    getExitHandler().exit(action);
  }
}
