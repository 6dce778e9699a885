/*
 * Builds a NotificationManager for Dagger from the EventDispatcher that its provider resolves. get
 * and provideBackgroundExecutor both fetch the dispatcher; the static
 * provideBackgroundExecutorFrom then constructs the manager, and create is the static way to make
 * the factory.
 */
package com.alvero.youmonitor.di;

import com.alvero.ak.notice.NotificationManager;
import com.alvero.youmonitor.model.EventDispatcher;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Resolves its providers on every call and builds a new instance. Sharing comes only from the
 * monitor component's scope.
 */
public final class MonitorBackgroundExecutorFactory implements Factory<NotificationManager> {
  private final Provider<EventDispatcher> eventDispatcherProvider;

  public MonitorBackgroundExecutorFactory(Provider<EventDispatcher> eventDispatcherProvider) {
    this.eventDispatcherProvider = eventDispatcherProvider;
  }

  @Override
  public NotificationManager get() {
    return provideBackgroundExecutor();
  }

  public NotificationManager provideBackgroundExecutor() {
    return provideBackgroundExecutorFrom(eventDispatcherProvider.get());
  }

  public static MonitorBackgroundExecutorFactory create(Provider<EventDispatcher> eventDispatcherProvider) {
    return new MonitorBackgroundExecutorFactory(eventDispatcherProvider);
  }

  public static NotificationManager provideBackgroundExecutorFrom(EventDispatcher eventDispatcher) {
    // checkNotNullFromProvides throws NullPointerException on null; a freshly constructed object
    // never is null, so this check always passes.
    return Preconditions.checkNotNullFromProvides(new NotificationManager(eventDispatcher));
  }
}
