/*
 * Supplies a FilterManager for injection from a ConfigStore and a SaveScheduler. get calls
 * provideReporter, which fetches both from their providers and passes them to the static
 * provideReporterFrom, where AppModule.provideFilterManager builds the manager.
 */
package com.alvero.component;

import com.alvero.ui.FilterManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Resolves its providers on every call and builds a new instance through AppModule. Sharing
 * comes only from the session scope.
 */
public final class ReporterFactory implements Factory<FilterManager> {
  private final Provider<ConfigStore> configStoreProvider;
  private final Provider<SaveScheduler> saveSchedulerProvider;

  /**
   * Stores the providers only; nothing is resolved until get.
   */
  public ReporterFactory(Provider<ConfigStore> configStoreProvider, Provider<SaveScheduler> saveSchedulerProvider) {
    this.configStoreProvider = configStoreProvider;
    this.saveSchedulerProvider = saveSchedulerProvider;
  }

  @Override
  public FilterManager get() {
    return provideReporter();
  }

  public FilterManager provideReporter() {
    // The ConfigStore provider is asked before the SaveScheduler provider.
    return provideReporterFrom(configStoreProvider.get(), saveSchedulerProvider.get());
  }

  public static ReporterFactory create(Provider<ConfigStore> configStoreProvider, Provider<SaveScheduler> saveSchedulerProvider) {
    return new ReporterFactory(configStoreProvider, saveSchedulerProvider);
  }

  public static FilterManager provideReporterFrom(ConfigStore configStore, SaveScheduler saveScheduler) {
    // A null from AppModule throws NullPointerException instead of being injected.
    return Preconditions.checkNotNullFromProvides(AppModule.provideFilterManager(configStore, saveScheduler));
  }
}
