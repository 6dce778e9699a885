/*
 * Produces UsageStatistics. It resolves six dependencies (notification manager, settings registry,
 * proxy settings manager, config directory, save scheduler and disposable registry) and passes
 * them with StartupMode.UI to AppModule.provideUsageStatistics. get and provideThreadFactory both
 * delegate to the static provideThreadFactoryFrom, which builds the statistics and null-checks
 * them; create mirrors the constructor. The mode is fixed in code and not read from the parent
 * AppComponent.
 */
package com.alvero.youmonitor.di;

import com.alvero.ak.notice.NotificationManager;
import com.alvero.component.AppModule;
import com.alvero.component.DisposableRegistry;
import com.alvero.component.SaveScheduler;
import com.alvero.component.StartupMode;
import com.alvero.proxy.ProxySettingsManager;
import com.alvero.settings.SettingsRegistry;
import com.alvero.statistics.UsageStatistics;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import java.io.File;

import javax.inject.Provider;

/**
 * Resolves its providers on every call and builds a new instance. Sharing comes only from the
 * monitor component's scope.
 */
public final class MonitorThreadFactoryFactory implements Factory<UsageStatistics> {
  private final Provider<NotificationManager> notificationManagerProvider;
  private final Provider<SettingsRegistry> settingsRegistryProvider;
  private final Provider<ProxySettingsManager> proxySettingsManagerProvider;
  private final Provider<File> configDirProvider;
  private final Provider<SaveScheduler> saveSchedulerProvider;
  private final Provider<DisposableRegistry> disposableRegistryProvider;

  /**
   * Only stores the six providers; nothing is resolved until get is called.
   */
  public MonitorThreadFactoryFactory(Provider<NotificationManager> notificationManagerProvider, Provider<SettingsRegistry> settingsRegistryProvider, Provider<ProxySettingsManager> proxySettingsManagerProvider, Provider<File> configDirProvider, Provider<SaveScheduler> saveSchedulerProvider, Provider<DisposableRegistry> disposableRegistryProvider) {
    this.notificationManagerProvider = notificationManagerProvider;
    this.settingsRegistryProvider = settingsRegistryProvider;
    this.proxySettingsManagerProvider = proxySettingsManagerProvider;
    this.configDirProvider = configDirProvider;
    this.saveSchedulerProvider = saveSchedulerProvider;
    this.disposableRegistryProvider = disposableRegistryProvider;
  }

  @Override
  public UsageStatistics get() {
    return provideThreadFactory();
  }

  public UsageStatistics provideThreadFactory() {
    // Each call resolves all six providers left to right before building; if one throws, the later
    // ones are not asked and no statistics object is made.
    return provideThreadFactoryFrom(notificationManagerProvider.get(), settingsRegistryProvider.get(), proxySettingsManagerProvider.get(), configDirProvider.get(), saveSchedulerProvider.get(), disposableRegistryProvider.get());
  }

  public static MonitorThreadFactoryFactory create(Provider<NotificationManager> notificationManagerProvider, Provider<SettingsRegistry> settingsRegistryProvider, Provider<ProxySettingsManager> proxySettingsManagerProvider, Provider<File> configDirProvider, Provider<SaveScheduler> saveSchedulerProvider, Provider<DisposableRegistry> disposableRegistryProvider) {
    return new MonitorThreadFactoryFactory(notificationManagerProvider, settingsRegistryProvider, proxySettingsManagerProvider, configDirProvider, saveSchedulerProvider, disposableRegistryProvider);
  }

  /**
   * The config directory comes from a File provider, the same type the profile and repository
   * factories take as their data directory, so which directory arrives depends on the graph's
   * binding; a null result from AppModule throws NullPointerException.
   */
  public static UsageStatistics provideThreadFactoryFrom(NotificationManager notificationManager, SettingsRegistry settingsRegistry, ProxySettingsManager proxySettingsManager, File configDir, SaveScheduler saveScheduler, DisposableRegistry disposableRegistry) {
    // the monitor area always has a window, and its statistics become the current ones as a session's do
    return Preconditions.checkNotNullFromProvides(AppModule.provideUsageStatistics(StartupMode.UI, notificationManager, settingsRegistry, proxySettingsManager, configDir, saveScheduler, disposableRegistry));
  }
}
