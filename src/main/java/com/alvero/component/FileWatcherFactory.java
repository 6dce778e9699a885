package com.alvero.component;

import com.alvero.ui.app.ComponentRegistry;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * Has no dependencies, so one shared factory instance serves all uses. Each call builds a new
 * instance; sharing comes from the session scope.
 */
public final class FileWatcherFactory implements Factory<ComponentRegistry> {
  @Override
  public ComponentRegistry get() {
    return provideFileWatcher();
  }

  public ComponentRegistry provideFileWatcher() {
    return provideFileWatcherFrom();
  }

  public static FileWatcherFactory getInstance() {
    return InstanceHolder.INSTANCE;
  }

  public static ComponentRegistry provideFileWatcherFrom() {
    return Preconditions.checkNotNullFromProvides(AppModule.provideComponentRegistry());
  }

  private static final class InstanceHolder {
    private static final FileWatcherFactory INSTANCE = new FileWatcherFactory();
  }
}
