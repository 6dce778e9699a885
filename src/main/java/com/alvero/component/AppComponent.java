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

/**
 * Application-level graph. Each ComponentScope binding is created once per component and shared.
 */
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
  UiScale getLicenseRegistry();

  @NotNull
  MonitorComponent.Builder getProfileRegistry();

  @NotNull
  IconLoader getLoader();

  @NotNull
  SettingsRegistry getStore();

  @NotNull
  Icons getChannel();

  @NotNull
  ProxySettingsManager getSettingsStore();

  @NotNull
  ConfigStore getConfigStore();

  @NotNull
  DisposableRegistry getSessionState();

  // The module must be set because ConfigModule has no no-argument constructor.
  @Component.Builder
  interface ComponentBuilder {
    ComponentBuilder setModule(@NotNull ConfigModule module);

    AppComponent build();
  }
}
