/*
 * Supplies a SettingsStore for injection from a SettingsRegistry. get calls provideUiState, which
 * fetches the registry and passes it to the static provideUiStateFrom, where
 * AppModule.provideSettingsStore builds the store.
 */
package com.alvero.component;

import com.alvero.settings.SettingsRegistry;
import com.alvero.settings.SettingsStore;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Resolves its providers on every call and builds a new instance through AppModule. Sharing
 * comes only from the session scope.
 */
public final class UiStateFactory implements Factory<SettingsStore> {
  private final Provider<SettingsRegistry> settingsRegistryProvider;

  public UiStateFactory(Provider<SettingsRegistry> settingsRegistryProvider) {
    this.settingsRegistryProvider = settingsRegistryProvider;
  }

  @Override
  public SettingsStore get() {
    return provideUiState();
  }

  public SettingsStore provideUiState() {
    // The registry provider is asked on every call; this factory keeps nothing.
    return provideUiStateFrom(settingsRegistryProvider.get());
  }

  public static UiStateFactory create(Provider<SettingsRegistry> settingsRegistryProvider) {
    return new UiStateFactory(settingsRegistryProvider);
  }

  public static SettingsStore provideUiStateFrom(SettingsRegistry settingsRegistry) {
    // Throws NullPointerException when AppModule returns null.
    return Preconditions.checkNotNullFromProvides(AppModule.provideSettingsStore(settingsRegistry));
  }
}
