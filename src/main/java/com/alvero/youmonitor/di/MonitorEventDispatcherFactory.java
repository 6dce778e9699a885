/*
 * Builds the area's EventDispatcher and passes it the MonitorComponent itself, so the dispatcher
 * is given the whole graph. The factory is made with create or the constructor, and each get
 * resolves the component before the static method constructs the dispatcher.
 */
package com.alvero.youmonitor.di;

import com.alvero.youmonitor.model.EventDispatcher;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Resolves its providers on every call and builds a new instance. Sharing comes only from the
 * monitor component's scope.
 */
public final class MonitorEventDispatcherFactory implements Factory<EventDispatcher> {
  private final Provider<MonitorComponent> monitorComponentProvider;

  public MonitorEventDispatcherFactory(Provider<MonitorComponent> monitorComponentProvider) {
    this.monitorComponentProvider = monitorComponentProvider;
  }

  @Override
  public EventDispatcher get() {
    return provideEventDispatcher();
  }

  public EventDispatcher provideEventDispatcher() {
    // MonitorSession later puts the dispatcher it gets from the component into
    // ConfigHolder.instance and makes its frame visible.
    return provideEventDispatcherFrom(monitorComponentProvider.get());
  }

  public static MonitorEventDispatcherFactory create(Provider<MonitorComponent> monitorComponentProvider) {
    return new MonitorEventDispatcherFactory(monitorComponentProvider);
  }

  public static EventDispatcher provideEventDispatcherFrom(MonitorComponent monitorComponent) {
    return Preconditions.checkNotNullFromProvides(new EventDispatcher(monitorComponent));
  }
}
