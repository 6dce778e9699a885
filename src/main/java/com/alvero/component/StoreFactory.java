/*
 * Builds a SettingsRegistry from the ConfigStore and SaveScheduler its two providers give. Both
 * are resolved on every get(), and each call creates a new registry through
 * ServiceModule.provideStore; caching is up to the enclosing scope, and a null result fails the
 * not-null check.
 */
package com.alvero.component;

import com.alvero.settings.SettingsRegistry;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class StoreFactory implements Factory<SettingsRegistry> {
  private final Provider<ConfigStore> configStoreProvider;
  private final Provider<SaveScheduler> saveSchedulerProvider;

  public StoreFactory(Provider<ConfigStore> configStoreProvider, Provider<SaveScheduler> saveSchedulerProvider) {
    this.configStoreProvider = configStoreProvider;
    this.saveSchedulerProvider = saveSchedulerProvider;
  }

  @Override
  public SettingsRegistry get() {
    return provideStore();
  }

  public SettingsRegistry provideStore() {
    return provideStoreFrom(configStoreProvider.get(), saveSchedulerProvider.get());
  }

  public static StoreFactory create(Provider<ConfigStore> configStoreProvider, Provider<SaveScheduler> saveSchedulerProvider) {
    return new StoreFactory(configStoreProvider, saveSchedulerProvider);
  }

  public static SettingsRegistry provideStoreFrom(ConfigStore configStore, SaveScheduler saveScheduler) {
    return Preconditions.checkNotNullFromProvides(ServiceModule.provideStore(configStore, saveScheduler));
  }
}
