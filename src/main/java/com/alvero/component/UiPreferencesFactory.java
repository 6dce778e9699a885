/*
 * Supplies a ThemeManager for injection, built by AppModule.provideThemeManager from a UiScale,
 * the Icons, a SettingsRegistry and a ComponentRegistry. The factory is made through create and
 * used through get, which goes through providePreferences. That method fetches the four inputs and
 * hands them to the static providePreferencesFrom, the step that calls AppModule and checks the
 * result.
 */
package com.alvero.component;

import com.alvero.settings.SettingsRegistry;
import com.alvero.ui.Icons;
import com.alvero.ui.app.ComponentRegistry;
import com.alvero.ui.scale.UiScale;
import com.alvero.ui.theme.ThemeManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Resolves its providers on every call and builds a new instance through AppModule. Sharing
 * comes only from the session scope.
 */
public final class UiPreferencesFactory implements Factory<ThemeManager> {
  private final Provider<UiScale> uiScaleProvider;
  private final Provider<Icons> iconsProvider;
  private final Provider<SettingsRegistry> settingsRegistryProvider;
  private final Provider<ComponentRegistry> componentRegistryProvider;

  /**
   * Stores the four providers without calling them, so none of the inputs exists yet.
   */
  public UiPreferencesFactory(Provider<UiScale> uiScaleProvider, Provider<Icons> iconsProvider, Provider<SettingsRegistry> settingsRegistryProvider, Provider<ComponentRegistry> componentRegistryProvider) {
    this.uiScaleProvider = uiScaleProvider;
    this.iconsProvider = iconsProvider;
    this.settingsRegistryProvider = settingsRegistryProvider;
    this.componentRegistryProvider = componentRegistryProvider;
  }

  @Override
  public ThemeManager get() {
    return providePreferences();
  }

  public ThemeManager providePreferences() {
    // The providers are asked in argument order, UiScale first and ComponentRegistry last; an
    // exception from one stops the rest.
    return providePreferencesFrom(uiScaleProvider.get(), iconsProvider.get(), settingsRegistryProvider.get(), componentRegistryProvider.get());
  }

  public static UiPreferencesFactory create(Provider<UiScale> uiScaleProvider, Provider<Icons> iconsProvider, Provider<SettingsRegistry> settingsRegistryProvider, Provider<ComponentRegistry> componentRegistryProvider) {
    return new UiPreferencesFactory(uiScaleProvider, iconsProvider, settingsRegistryProvider, componentRegistryProvider);
  }

  public static ThemeManager providePreferencesFrom(UiScale uiScale, Icons icons, SettingsRegistry settingsRegistry, ComponentRegistry componentRegistry) {
    // A null ThemeManager from AppModule throws NullPointerException.
    return Preconditions.checkNotNullFromProvides(AppModule.provideThemeManager(uiScale, icons, settingsRegistry, componentRegistry));
  }
}
