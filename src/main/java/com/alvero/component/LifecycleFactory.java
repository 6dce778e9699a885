/*
 * Supplies an UpdateChecker for injection, built by AppModule from an ExitHandler, a
 * SettingsRegistry, a NotificationManager and a ProxySettingsManager. The factory is made through
 * create and used through get, which goes through provideLifecycle; that method fetches all four
 * values and hands them to the static provideLifecycleFrom, which can also be called directly when
 * the four objects are already at hand.
 */
package com.alvero.component;

import com.alvero.ak.notice.NotificationManager;
import com.alvero.proxy.ProxySettingsManager;
import com.alvero.settings.SettingsRegistry;
import com.alvero.ui.UpdateChecker;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Resolves its providers on every call and builds a new instance through AppModule. Sharing
 * comes only from the session scope.
 */
public final class LifecycleFactory implements Factory<UpdateChecker> {
  private final Provider<ExitHandler> exitHandlerProvider;
  private final Provider<SettingsRegistry> settingsRegistryProvider;
  private final Provider<NotificationManager> notificationManagerProvider;
  private final Provider<ProxySettingsManager> proxySettingsManagerProvider;

  /**
   * Holds the four providers unresolved, so building the factory creates none of its inputs.
   */
  public LifecycleFactory(Provider<ExitHandler> exitHandlerProvider, Provider<SettingsRegistry> settingsRegistryProvider, Provider<NotificationManager> notificationManagerProvider, Provider<ProxySettingsManager> proxySettingsManagerProvider) {
    this.exitHandlerProvider = exitHandlerProvider;
    this.settingsRegistryProvider = settingsRegistryProvider;
    this.notificationManagerProvider = notificationManagerProvider;
    this.proxySettingsManagerProvider = proxySettingsManagerProvider;
  }

  @Override
  public UpdateChecker get() {
    return provideLifecycle();
  }

  public UpdateChecker provideLifecycle() {
    // Each call asks all four providers again in argument order; whether they hand back the same
    // objects depends on how those bindings are scoped.
    return provideLifecycleFrom(exitHandlerProvider.get(), settingsRegistryProvider.get(), notificationManagerProvider.get(), proxySettingsManagerProvider.get());
  }

  public static LifecycleFactory create(Provider<ExitHandler> exitHandlerProvider, Provider<SettingsRegistry> settingsRegistryProvider, Provider<NotificationManager> notificationManagerProvider, Provider<ProxySettingsManager> proxySettingsManagerProvider) {
    return new LifecycleFactory(exitHandlerProvider, settingsRegistryProvider, notificationManagerProvider, proxySettingsManagerProvider);
  }

  public static UpdateChecker provideLifecycleFrom(ExitHandler exitHandler, SettingsRegistry settingsRegistry, NotificationManager notificationManager, ProxySettingsManager proxySettingsManager) {
    // Throws NullPointerException when AppModule returns null instead of a checker.
    return Preconditions.checkNotNullFromProvides(AppModule.provideUpdateChecker(exitHandler, settingsRegistry, notificationManager, proxySettingsManager));
  }
}
