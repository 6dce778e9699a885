/*
 * Builds the ExitHandler as a DefaultExitHandler over the parent AppComponent, resolving the
 * MonitorComponent on each get call.
 */
package com.alvero.youmonitor.di;

import com.alvero.component.DefaultExitHandler;
import com.alvero.component.ExitHandler;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Resolves its providers on every call and builds a new instance. Sharing comes only from the
 * monitor component's scope.
 */
public final class MonitorExitNotifierFactory implements Factory<ExitHandler> {
  private final Provider<MonitorComponent> monitorComponentProvider;

  public MonitorExitNotifierFactory(Provider<MonitorComponent> monitorComponentProvider) {
    this.monitorComponentProvider = monitorComponentProvider;
  }

  @Override
  public ExitHandler get() {
    return provideNotifier();
  }

  public ExitHandler provideNotifier() {
    return provideNotifierFrom(monitorComponentProvider.get());
  }

  public static MonitorExitNotifierFactory create(Provider<MonitorComponent> monitorComponentProvider) {
    return new MonitorExitNotifierFactory(monitorComponentProvider);
  }

  public static ExitHandler provideNotifierFrom(MonitorComponent monitorComponent) {
    // The handler receives only getParent(), not the monitor component itself; getParent is
    // declared non-null, and the null check always passes for a new object.
    return Preconditions.checkNotNullFromProvides(new DefaultExitHandler(monitorComponent.getParent()));
  }
}
