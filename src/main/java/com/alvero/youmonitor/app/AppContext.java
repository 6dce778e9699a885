/*
 * Gives the menu code of the repositories area one object for reaching its services. Every getter
 * except getMonitorComponent forwards a call to the wrapped component, and getMonitorComponent
 * returns the component itself. Nothing is cached here, so each call asks the component again.
 */
package com.alvero.youmonitor.app;

import com.alvero.ak.notice.NotificationManager;
import com.alvero.app.Notifier;
import com.alvero.component.AppComponent;
import com.alvero.settings.SettingsRegistry;
import com.alvero.settings.SettingsStore;
import com.alvero.statistics.UsageStatistics;
import com.alvero.ui.Icons;
import com.alvero.ui.UpdateChecker;
import com.alvero.ui.theme.ThemeManager;
import com.alvero.youmonitor.di.MonitorComponent;
import com.alvero.youmonitor.model.EventDispatcher;

import org.jetbrains.annotations.NotNull;

/**
 * The services of the repositories area that its menu works with, taken from its component.
 */
public final class AppContext {
  @NotNull
  private final MonitorComponent component;

  public AppContext(@NotNull MonitorComponent component) {
    this.component = component;
  }

  /**
   * The area's window.
   */
  @NotNull
  public EventDispatcher getEventDispatcher() {
    return component.getEventDispatcher();
  }

  /**
   * What File > Open works with.
   */
  @NotNull
  public MonitorComponent getMonitorComponent() {
    // Passed to actions such as File > Open that need the whole component rather than a single
    // service.
    return component;
  }

  @NotNull
  public ThemeManager getThemeManager() {
    return component.getThemeManager();
  }

  @NotNull
  public SettingsStore getSettingsStore() {
    // The settings store handed out here is the component's UI state.
    return component.getUiState();
  }

  @NotNull
  public UsageStatistics getUsageStatistics() {
    return component.getUsageStatistics();
  }

  /**
   * The application's settings, among them the proxy settings.
   */
  @NotNull
  public AppComponent getAppComponent() {
    // The application component is the monitor component's parent.
    return component.getParent();
  }

  @NotNull
  public UpdateChecker getUpdateChecker() {
    return component.getUpdateChecker();
  }

  @NotNull
  public Icons getIcons() {
    return component.getIcons();
  }

  /**
   * What the log folder is shown with.
   */
  @NotNull
  public NotificationManager getNotificationManager() {
    return component.getNotificationManager();
  }

  @NotNull
  public SettingsRegistry getSettingsRegistry() {
    return component.getSettingsRegistry();
  }

  @NotNull
  public Notifier getNotifier() {
    return component.getNotifier();
  }
}
