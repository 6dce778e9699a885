package com.alvero.component;

import com.alvero.capture.CaptureFactory;
import com.alvero.clr.ClrMonitor;
import com.alvero.core.Dispatcher;
import com.alvero.core.DumpWriter;
import com.alvero.eula.EulaAgreement;
import com.alvero.snapshot.SnapshotReader;
import com.alvero.state.UiState;
import com.alvero.threads.ProfilerThreadFactory;
import com.alvero.transfer.TransferMode;
import com.alvero.ui.ErrorReporter;
import com.alvero.ui.Icons;
import com.alvero.ui.Lifecycle;
import com.alvero.ui.Reporter;
import com.alvero.ui.SettingsController;
import com.alvero.ui.ValueFormatterSetup;
import com.alvero.ui.exec.BackgroundExecutor;
import com.alvero.ui.files.FileWatcher;
import com.alvero.ui.log.SessionLogger;
import com.alvero.ui.prefs.UiPreferences;
import com.alvero.util.EventThreadGuard;

import dagger.Subcomponent;

import org.jetbrains.annotations.NotNull;

/**
 * Session-scoped subcomponent. Each instance built from an AppComponent holds its own session
 * objects.
 */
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
  FileWatcher getFileWatcher();

  @NotNull
  TransferMode getSessionCache();

  @NotNull
  UiState getUiState();

  @NotNull
  BackgroundExecutor getBackgroundExecutor();

  @NotNull
  SettingsController getStateStore();

  @NotNull
  CommandLineArgs getArgsParser();

  @NotNull
  EulaAgreement getProfileStore();

  @NotNull
  Reporter getReporter();

  @NotNull
  SnapshotReader getSnapshotReader();

  @NotNull
  CaptureFactory getCaptureFactory();

  @NotNull
  DumpWriter getDumpWriter();

  @NotNull
  com.alvero.notification.Notifier getAppService();

  @NotNull
  SessionLogger getLogger();

  @NotNull
  ErrorReporter getErrorReporter();

  @NotNull
  SessionTracker getSessionTracker();

  @NotNull
  ProfilerThreadFactory getThreadFactory();

  @NotNull
  ExitNotifier getNotifier();

  @NotNull
  Dispatcher getDispatcher();

  @NotNull
  UiPreferences getPreferences();

  @NotNull
  Lifecycle getLifecycle();

  @NotNull
  ClrMonitor getClrMonitor();

  @NotNull
  com.alvero.proxy.ProxySettingsManager getSettings();

  @NotNull
  Icons getEventLog();

  @NotNull
  com.alvero.ui.look.tasks.TaskRunner getTaskRunner();

  @NotNull
  com.alvero.settings.SettingsRegistry getConnectionManager();

  @NotNull
  SaveScheduler getConfig();

  // The same as createWithArgs with an empty argument array.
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
    final ConfigModule configModule;
    final AppComponent appComponent;
    final SessionComponent sessionComponent;
    // The module must hold the mode and arguments before build, because the component reads them
    // from it.
    configModule = new ConfigModule(mode);
    configModule.setCommandLineArgs(args);
    appComponent = AppComponent2.builder().setModule(configModule).build();
    sessionComponent = appComponent.getBuilderHandle().build();
    // A static setting: checks are turned off for HEADLESS and on for every other mode, so the
    // most recently created session decides.
    EventThreadGuard.checksDisabled = mode == StartupMode.HEADLESS;
    // Runs on every creation, after the component is built.
    ValueFormatterSetup.setup();
    if (sessionComponent == null) {
      throw new IllegalStateException("Method must not return null");
    }
    return sessionComponent;
  }

  @Subcomponent.Builder
  static interface Builder {
    SessionComponent build();
  }

  // Returns this so that creation and start can be chained. The tracker is created on first use
  // here.
  default SessionComponent startSession() {
    getSessionTracker().start();
    return this;
  }

  // Only notifies the exit notifier; this method does not call dispose on the registry.
  default void shutdown() {
    getNotifier().beforeExit();
  }

  // Passes the action to the session's exit notifier.
  default void postEvent(@NotNull ProfilerAction action) {
    if (action == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    getNotifier().exit(action);
  }
}
