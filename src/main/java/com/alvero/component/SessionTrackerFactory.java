/*
 * Supplies a SessionManager for injection from the SessionComponent. get calls
 * provideSessionTracker, which fetches the component and passes it to the static
 * provideSessionTrackerFrom, where AppModule.provideSessionManager builds the manager.
 */
package com.alvero.component;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Resolves its providers on every call and builds a new instance through AppModule. Sharing
 * comes only from the session scope.
 */
public final class SessionTrackerFactory implements Factory<SessionManager> {
  private final Provider<SessionComponent> sessionComponentProvider;

  public SessionTrackerFactory(Provider<SessionComponent> sessionComponentProvider) {
    this.sessionComponentProvider = sessionComponentProvider;
  }

  @Override
  public SessionManager get() {
    return provideSessionTracker();
  }

  public SessionManager provideSessionTracker() {
    // The component provider is asked on every call; this factory keeps no instance.
    return provideSessionTrackerFrom(sessionComponentProvider.get());
  }

  public static SessionTrackerFactory create(Provider<SessionComponent> sessionComponentProvider) {
    return new SessionTrackerFactory(sessionComponentProvider);
  }

  public static SessionManager provideSessionTrackerFrom(SessionComponent sessionComponent) {
    // A null from AppModule throws NullPointerException.
    return Preconditions.checkNotNullFromProvides(AppModule.provideSessionManager(sessionComponent));
  }
}
