/*
 * Builds a ClrAgent for the injection graph: get resolves the settings registry, exit handler,
 * disposable registry, command-line arguments and notification manager providers, then passes the
 * values to AppModule.provideClrAgent through the static provideClrMonitorFrom.
 */
package com.alvero.component;

import com.alvero.ak.notice.NotificationManager;
import com.alvero.clr.ClrAgent;
import com.alvero.settings.SettingsRegistry;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Resolves its providers on every call and builds a new instance through AppModule. Sharing
 * comes only from the session scope.
 */
public final class ClrMonitorFactory implements Factory<ClrAgent> {
  private final Provider<SettingsRegistry> settingsRegistryProvider;
  /**
   * Typed as the ExitHandler interface, which DefaultExitHandler implements; the five provider
   * types all differ, so a misordered argument fails to compile.
   */
  private final Provider<ExitHandler> exitHandlerProvider;
  private final Provider<DisposableRegistry> disposableRegistryProvider;
  private final Provider<CommandLineArgs> cmdArgsProvider;
  private final Provider<NotificationManager> notificationManagerProvider;

  public ClrMonitorFactory(Provider<SettingsRegistry> settingsRegistryProvider, Provider<ExitHandler> exitHandlerProvider, Provider<DisposableRegistry> disposableRegistryProvider, Provider<CommandLineArgs> cmdArgsProvider, Provider<NotificationManager> notificationManagerProvider) {
    this.settingsRegistryProvider = settingsRegistryProvider;
    this.exitHandlerProvider = exitHandlerProvider;
    this.disposableRegistryProvider = disposableRegistryProvider;
    this.cmdArgsProvider = cmdArgsProvider;
    this.notificationManagerProvider = notificationManagerProvider;
  }

  @Override
  public ClrAgent get() {
    return provideClrMonitor();
  }

  public ClrAgent provideClrMonitor() {
    // Arguments are evaluated left to right, so a provider that throws stops the ones after it
    // from being resolved, and AppModule is not called.
    return provideClrMonitorFrom(settingsRegistryProvider.get(), exitHandlerProvider.get(), disposableRegistryProvider.get(), cmdArgsProvider.get(), notificationManagerProvider.get());
  }

  public static ClrMonitorFactory create(Provider<SettingsRegistry> settingsRegistryProvider, Provider<ExitHandler> exitHandlerProvider, Provider<DisposableRegistry> disposableRegistryProvider, Provider<CommandLineArgs> cmdArgsProvider, Provider<NotificationManager> notificationManagerProvider) {
    return new ClrMonitorFactory(settingsRegistryProvider, exitHandlerProvider, disposableRegistryProvider, cmdArgsProvider, notificationManagerProvider);
  }

  /**
   * Static, taking already resolved values; checkNotNullFromProvides throws NullPointerException
   * on a null ClrAgent, so get never returns null.
   */
  public static ClrAgent provideClrMonitorFrom(SettingsRegistry settingsRegistry, ExitHandler exitHandler, DisposableRegistry disposableRegistry, CommandLineArgs cmdArgs, NotificationManager notificationManager) {
    return Preconditions.checkNotNullFromProvides(AppModule.provideClrAgent(settingsRegistry, exitHandler, disposableRegistry, cmdArgs, notificationManager));
  }
}
