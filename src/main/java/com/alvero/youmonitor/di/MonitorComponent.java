/*
 * Declares the Dagger subcomponent for the repositories area. Each getter asks the generated
 * implementation for one object, from the parent's shared services to the area's own session,
 * dispatcher and repository manager. The builder takes no inputs, so every object comes from
 * bindings the graph already has.
 */
package com.alvero.youmonitor.di;

import com.alvero.app.Notifier;
import com.alvero.ak.notice.NotificationManager;
import com.alvero.component.AppComponent;
import com.alvero.component.ExitHandler;
import com.alvero.component.SaveScheduler;
import com.alvero.eula.EulaAgreement;
import com.alvero.settings.SettingsRegistry;
import com.alvero.settings.SettingsStore;
import com.alvero.statistics.UsageStatistics;
import com.alvero.ui.Icons;
import com.alvero.ui.UpdateChecker;
import com.alvero.ui.app.ComponentRegistry;
import com.alvero.ui.icons.IconLoader;
import com.alvero.ui.theme.ThemeManager;
import com.alvero.youmonitor.RepositoryManager;
import com.alvero.youmonitor.events.IconSet;
import com.alvero.youmonitor.model.EventDispatcher;

import dagger.Subcomponent;

import org.jetbrains.annotations.NotNull;

/**
 * The graph of the repositories area, built from an AppComponent like a session and sharing its
 * application-wide objects.
 */
@Subcomponent
public interface MonitorComponent {
  /**
   * The AppComponent the area was built from; MonitorSession reads its UI scale and mode, and the
   * exit handler factory passes it to DefaultExitHandler.
   */
  @NotNull
  AppComponent getParent();

  @NotNull
  ComponentRegistry getComponentRegistry();

  @NotNull
  SettingsStore getUiState();

  @NotNull
  NotificationManager getNotificationManager();

  /**
   * MonitorSession stores this dispatcher in ConfigHolder.instance and shows its frame.
   */
  @NotNull
  EventDispatcher getEventDispatcher();

  @NotNull
  EulaAgreement getEulaAgreement();

  @NotNull
  Icons getIcons();

  @NotNull
  IconSet getIconSet();

  @NotNull
  IconLoader getIconLoader();

  @NotNull
  SettingsRegistry getSettingsRegistry();

  @NotNull
  SaveScheduler getSaveScheduler();

  @NotNull
  Notifier getNotifier();

  @NotNull
  UsageStatistics getUsageStatistics();

  @NotNull
  ExitHandler getExitHandler();

  @NotNull
  ThemeManager getThemeManager();

  @NotNull
  UpdateChecker getUpdateChecker();

  /**
   * The area's starting point; MonitorSessionFactory builds it from this component.
   */
  @NotNull
  MonitorSession getMonitorSession();

  @NotNull
  RepositoryManager getRepositoryManager();

  /**
   * The builder has no setters, so build needs no arguments.
   */
  @Subcomponent.Builder
  interface Builder {
    MonitorComponent build();
  }
}
