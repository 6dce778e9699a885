/*
 * Supplies an ObjectSetRegistry for injection from a ConfigStore, a SaveScheduler and a Notifier.
 * get delegates to provideErrorReporter, which fetches the three inputs from their providers and
 * passes them to the static provideErrorReporterFrom, where AppModule builds the registry.
 */
package com.alvero.component;

import com.alvero.app.Notifier;
import com.alvero.ui.ObjectSetRegistry;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Resolves its providers on every call and builds a new instance through AppModule. Sharing
 * comes only from the session scope.
 */
public final class ErrorReporterFactory implements Factory<ObjectSetRegistry> {
  private final Provider<ConfigStore> configStoreProvider;
  private final Provider<SaveScheduler> saveSchedulerProvider;
  private final Provider<Notifier> notifierProvider;

  /**
   * Only stores the providers; none is asked for a value until get runs.
   */
  public ErrorReporterFactory(Provider<ConfigStore> configStoreProvider, Provider<SaveScheduler> saveSchedulerProvider, Provider<Notifier> notifierProvider) {
    this.configStoreProvider = configStoreProvider;
    this.saveSchedulerProvider = saveSchedulerProvider;
    this.notifierProvider = notifierProvider;
  }

  @Override
  public ObjectSetRegistry get() {
    return provideErrorReporter();
  }

  public ObjectSetRegistry provideErrorReporter() {
    // Providers are asked in argument order; if one throws, no registry is built and the exception
    // reaches the caller.
    return provideErrorReporterFrom(configStoreProvider.get(), saveSchedulerProvider.get(), notifierProvider.get());
  }

  public static ErrorReporterFactory create(Provider<ConfigStore> configStoreProvider, Provider<SaveScheduler> saveSchedulerProvider, Provider<Notifier> notifierProvider) {
    return new ErrorReporterFactory(configStoreProvider, saveSchedulerProvider, notifierProvider);
  }

  public static ObjectSetRegistry provideErrorReporterFrom(ConfigStore configStore, SaveScheduler saveScheduler, Notifier notifier) {
    // A null from AppModule becomes a NullPointerException here.
    return Preconditions.checkNotNullFromProvides(AppModule.provideObjectSetRegistry(configStore, saveScheduler, notifier));
  }
}
