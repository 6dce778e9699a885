/*
 * Supplies a UsageStatistics object for injection. It needs seven inputs: the StartupMode, a
 * NotificationManager, a SettingsRegistry, a ProxySettingsManager, a configuration directory, a
 * SaveScheduler and a DisposableRegistry. get goes through provideThreadFactory, which fetches all
 * seven from their providers and passes them to the static provideThreadFactoryFrom. There
 * AppModule.provideUsageStatistics builds the object, and the result is checked for null before it
 * is returned.
 */
package com.alvero.component;

import com.alvero.ak.notice.NotificationManager;
import com.alvero.proxy.ProxySettingsManager;
import com.alvero.settings.SettingsRegistry;
import com.alvero.statistics.UsageStatistics;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import java.io.File;

import javax.inject.Provider;

/**
 * Resolves its providers on every call and builds a new instance through AppModule. Sharing
 * comes only from the session scope.
 */
public final class ProfilerThreadFactoryFactory implements Factory<UsageStatistics> {
  private final Provider<StartupMode> modeProvider;
  private final Provider<NotificationManager> notificationManagerProvider;
  private final Provider<SettingsRegistry> settingsRegistryProvider;
  private final Provider<ProxySettingsManager> proxySettingsManagerProvider;
  private final Provider<File> configDirProvider;
  private final Provider<SaveScheduler> saveSchedulerProvider;
  private final Provider<DisposableRegistry> disposableRegistryProvider;

  /**
   * Callers pass the providers in this order, the same order create takes; nothing is fetched
   * here, only stored for later calls to get.
   */
  public ProfilerThreadFactoryFactory(Provider<StartupMode> modeProvider, Provider<NotificationManager> notificationManagerProvider, Provider<SettingsRegistry> settingsRegistryProvider, Provider<ProxySettingsManager> proxySettingsManagerProvider, Provider<File> configDirProvider, Provider<SaveScheduler> saveSchedulerProvider, Provider<DisposableRegistry> disposableRegistryProvider) {
    this.modeProvider = modeProvider;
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
    // The seven providers are asked in argument order on every call; if one throws, the later ones
    // are not asked and nothing is built.
    return provideThreadFactoryFrom(modeProvider.get(), notificationManagerProvider.get(), settingsRegistryProvider.get(), proxySettingsManagerProvider.get(), configDirProvider.get(), saveSchedulerProvider.get(), disposableRegistryProvider.get());
  }

  public static ProfilerThreadFactoryFactory create(Provider<StartupMode> modeProvider, Provider<NotificationManager> notificationManagerProvider, Provider<SettingsRegistry> settingsRegistryProvider, Provider<ProxySettingsManager> proxySettingsManagerProvider, Provider<File> configDirProvider, Provider<SaveScheduler> saveSchedulerProvider, Provider<DisposableRegistry> disposableRegistryProvider) {
    // Just wraps the constructor, keeping the same parameter order.
    return new ProfilerThreadFactoryFactory(modeProvider, notificationManagerProvider, settingsRegistryProvider, proxySettingsManagerProvider, configDirProvider, saveSchedulerProvider, disposableRegistryProvider);
  }

  public static UsageStatistics provideThreadFactoryFrom(StartupMode mode, NotificationManager notificationManager, SettingsRegistry settingsRegistry, ProxySettingsManager proxySettingsManager, File configDir, SaveScheduler saveScheduler, DisposableRegistry disposableRegistry) {
    // AppModule gets the values exactly as passed, nulls included; only its result is checked, and
    // a null result throws NullPointerException.
    return Preconditions.checkNotNullFromProvides(AppModule.provideUsageStatistics(mode, notificationManager, settingsRegistry, proxySettingsManager, configDir, saveScheduler, disposableRegistry));
  }
}
