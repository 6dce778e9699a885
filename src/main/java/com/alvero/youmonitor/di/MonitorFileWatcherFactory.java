package com.alvero.youmonitor.di;

import com.alvero.component.AppModule;
import com.alvero.ui.app.ComponentRegistry;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * Has no dependencies, so one shared factory instance serves all uses. Each call builds a new
 * instance; sharing comes from the monitor component's scope.
 */
public final class MonitorFileWatcherFactory implements Factory<ComponentRegistry> {
  @Override
  public ComponentRegistry get() {
    return provideFileWatcher();
  }

  public ComponentRegistry provideFileWatcher() {
    return provideFileWatcherFrom();
  }

  public static MonitorFileWatcherFactory getInstance() {
    return InstanceHolder.INSTANCE;
  }

  public static ComponentRegistry provideFileWatcherFrom() {
    return Preconditions.checkNotNullFromProvides(AppModule.provideComponentRegistry());
  }

  private static final class InstanceHolder {
    private static final MonitorFileWatcherFactory INSTANCE = new MonitorFileWatcherFactory();
  }
}
