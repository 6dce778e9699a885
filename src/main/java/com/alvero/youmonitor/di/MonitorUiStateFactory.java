/*
 * Supplies the monitor's SettingsStore through Dagger: get and provideUiState take a
 * SettingsRegistry from the injected provider and hand it to the static provideUiStateFrom, which
 * delegates to AppModule.provideSettingsStore.
 */
package com.alvero.youmonitor.di;

import com.alvero.component.AppModule;
import com.alvero.settings.SettingsRegistry;
import com.alvero.settings.SettingsStore;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Resolves its providers on every call and builds a new instance. Sharing comes only from the
 * monitor component's scope.
 */
public final class MonitorUiStateFactory implements Factory<SettingsStore> {
  /**
   * Queried once per get call, never cached here.
   */
  private final Provider<SettingsRegistry> settingsRegistryProvider;

  public MonitorUiStateFactory(Provider<SettingsRegistry> settingsRegistryProvider) {
    this.settingsRegistryProvider = settingsRegistryProvider;
  }

  @Override
  public SettingsStore get() {
    return provideUiState();
  }

  public SettingsStore provideUiState() {
    return provideUiStateFrom(settingsRegistryProvider.get());
  }

  public static MonitorUiStateFactory create(Provider<SettingsRegistry> settingsRegistryProvider) {
    return new MonitorUiStateFactory(settingsRegistryProvider);
  }

  public static SettingsStore provideUiStateFrom(SettingsRegistry settingsRegistry) {
    // checkNotNullFromProvides throws if the module method returns null, so get never hands out
    // null.
    return Preconditions.checkNotNullFromProvides(AppModule.provideSettingsStore(settingsRegistry));
  }
}
