/*
 * Root dependency graph of the application: each getter hands out an object built from
 * ConfigModule and ServiceModule, and the scoped ones are created once per component and shared by
 * every caller. The two builder getters return builders for session and monitor graphs.
 */
package com.alvero.component;

import com.alvero.proxy.ProxySettingsManager;
import com.alvero.settings.SettingsRegistry;
import com.alvero.ui.Icons;
import com.alvero.ui.icons.IconLoader;
import com.alvero.ui.scale.UiScale;
import com.alvero.youmonitor.di.MonitorComponent;

import dagger.Component;

import java.io.File;

import org.jetbrains.annotations.NotNull;

@Component(modules = {ConfigModule.class, ServiceModule.class})
@ComponentScope
public interface AppComponent {
  @NotNull
  SessionComponent.Builder getBuilderHandle();

  @NotNull
  StartupMode getMode();

  @Location(kind = Location.LocationKind.APP_HOME)
  @NotNull
  File getAppHome();

  @Location(kind = Location.LocationKind.CONFIG_DIR)
  @NotNull
  File getConfigDir();

  @NotNull
  SaveScheduler getSaveScheduler();

  @NotNull
  UiScale getUiScale();

  @NotNull
  MonitorComponent.Builder getMonitorComponentBuilder();

  @NotNull
  IconLoader getIconLoader();

  @NotNull
  SettingsRegistry getSettingsRegistry();

  @NotNull
  Icons getIcons();

  @NotNull
  ProxySettingsManager getProxySettingsManager();

  @NotNull
  ConfigStore getConfigStore();

  @NotNull
  DisposableRegistry getDisposableRegistry();

  @Component.Builder
  interface ComponentBuilder {
    ComponentBuilder setModule(@NotNull ConfigModule module);

    AppComponent build();
  }
}
