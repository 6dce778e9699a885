/*
 * Declares how the shared services are built, each once per component scope. The config directory
 * feeds ConfigStore and then SettingsRegistry, which, like ProxySettingsManager, also gets the
 * single SaveScheduler. Icons come from a Notifier wrapped by IconLoader and then by Icons, and
 * UiScale depends only on the startup mode.
 */
package com.alvero.component;

import com.alvero.proxy.ProxySettingsManager;
import com.alvero.app.Notifier;
import com.alvero.settings.SettingsRegistry;
import com.alvero.ui.Icons;
import com.alvero.ui.icons.IconLoader;
import com.alvero.ui.scale.UiScale;
import com.alvero.ui.scale.UiScaleFactory;

import dagger.Module;
import dagger.Provides;

import java.io.File;

import org.jetbrains.annotations.NotNull;

@Module
public interface ServiceModule {
  /**
   * One scheduler per scope means every registered Saveable is saved on the same worker thread.
   */
  @Provides
  @ComponentScope
  static @NotNull SaveScheduler provideSaveScheduler() {
    return new SaveScheduler();
  }

  /**
   * Needs the config directory, not the app home. Both are Files, so only the Location qualifier
   * picks the right one.
   */
  @Provides
  @ComponentScope
  static @NotNull ProxySettingsManager provideProxySettingsManager(
    final @Location(kind = Location.LocationKind.CONFIG_DIR) @NotNull File configDir,
    final @NotNull SaveScheduler scheduler,
    final @NotNull DisposableRegistry sessionState
  ) {
    return new ProxySettingsManager(configDir, scheduler, sessionState);
  }

  @Provides
  @ComponentScope
  static @NotNull UiScale provideUiScale(final @NotNull StartupMode mode) {
    return UiScaleFactory.create(mode);
  }

  @Provides
  @ComponentScope
  static @NotNull DisposableRegistry provideSessionState() {
    return new DisposableRegistry();
  }

  @Provides
  @ComponentScope
  static @NotNull Notifier provideResourceLoader() {
    return new Notifier();
  }

  @Provides
  @ComponentScope
  static @NotNull IconLoader provideLoader(final @NotNull Notifier resourceLoader) {
    return new IconLoader(resourceLoader);
  }

  @Provides
  @ComponentScope
  static @NotNull Icons provideIcons(final @NotNull IconLoader loader) {
    return new Icons(loader);
  }

  @Provides
  @ComponentScope
  static @NotNull ConfigStore provideConfigStore(final @Location(kind = Location.LocationKind.CONFIG_DIR) @NotNull File configDir) {
    return new ConfigStore(configDir);
  }

  @Provides
  @ComponentScope
  static @NotNull SettingsRegistry provideStore(
    final @NotNull ConfigStore configStore,
    final @NotNull SaveScheduler saveScheduler
  ) {
    return new SettingsRegistry(configStore, saveScheduler);
  }
}
