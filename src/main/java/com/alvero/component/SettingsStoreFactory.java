/*
 * Builds a ProxySettingsManager from the config directory, save scheduler and disposable registry
 * given by three providers. get() resolves them in that order on every call, then constructs a new
 * manager through ServiceModule.
 */
package com.alvero.component;

import com.alvero.proxy.ProxySettingsManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import java.io.File;

import javax.inject.Provider;

public final class SettingsStoreFactory implements Factory<ProxySettingsManager> {
  /**
   * Must be the config-directory provider. The app-home provider has the same type, so passing it
   * would compile and give the manager the wrong directory.
   */
  private final Provider<File> configDirProvider;
  private final Provider<SaveScheduler> saveSchedulerProvider;
  private final Provider<DisposableRegistry> sessionStateProvider;

  public SettingsStoreFactory(
      Provider<File> configDirProvider,
      Provider<SaveScheduler> saveSchedulerProvider,
      Provider<DisposableRegistry> sessionStateProvider) {
    this.configDirProvider = configDirProvider;
    this.saveSchedulerProvider = saveSchedulerProvider;
    this.sessionStateProvider = sessionStateProvider;
  }

  @Override
  public ProxySettingsManager get() {
    return provideSettingsStore();
  }

  public ProxySettingsManager provideSettingsStore() {
    return provideSettingsStoreFrom(configDirProvider.get(), saveSchedulerProvider.get(), sessionStateProvider.get());
  }

  public static SettingsStoreFactory create(
      Provider<File> configDirProvider,
      Provider<SaveScheduler> saveSchedulerProvider,
      Provider<DisposableRegistry> sessionStateProvider) {
    return new SettingsStoreFactory(configDirProvider, saveSchedulerProvider, sessionStateProvider);
  }

  /**
   * Receives already resolved values. A null result fails checkNotNullFromProvides.
   */
  public static ProxySettingsManager provideSettingsStoreFrom(File configDir, SaveScheduler saveScheduler, DisposableRegistry sessionState) {
    return Preconditions.checkNotNullFromProvides(ServiceModule.provideProxySettingsManager(configDir, saveScheduler, sessionState));
  }
}
