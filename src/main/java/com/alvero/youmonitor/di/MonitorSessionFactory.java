/*
 * Produces the MonitorSession and hands it the MonitorComponent from its provider; the session
 * later uses that component to set up the UI scale, log the mode and show the dispatcher's frame.
 */
package com.alvero.youmonitor.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Resolves its providers on every call and builds a new instance. Sharing comes only from the
 * monitor component's scope.
 */
public final class MonitorSessionFactory implements Factory<MonitorSession> {
  private final Provider<MonitorComponent> monitorComponentProvider;

  public MonitorSessionFactory(Provider<MonitorComponent> monitorComponentProvider) {
    this.monitorComponentProvider = monitorComponentProvider;
  }

  @Override
  public MonitorSession get() {
    return provideMonitorSession();
  }

  public MonitorSession provideMonitorSession() {
    // Each call creates a new session; calling start on two of them would run the startup twice,
    // so sharing rests on the component's scope.
    return provideMonitorSessionFrom(monitorComponentProvider.get());
  }

  public static MonitorSessionFactory create(Provider<MonitorComponent> monitorComponentProvider) {
    return new MonitorSessionFactory(monitorComponentProvider);
  }

  public static MonitorSession provideMonitorSessionFrom(MonitorComponent monitorComponent) {
    return Preconditions.checkNotNullFromProvides(new MonitorSession(monitorComponent));
  }
}
