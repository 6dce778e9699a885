package com.alvero.component;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Resolves its providers on every call and builds a new instance through AppModule. Sharing
 * comes only from the session scope.
 */
public final class ExitNotifierFactory implements Factory<ExitHandler> {
  private final Provider<SessionComponent> sessionComponentProvider;

  public ExitNotifierFactory(Provider<SessionComponent> sessionComponentProvider) {
    this.sessionComponentProvider = sessionComponentProvider;
  }

  @Override
  public ExitHandler get() {
    return provideNotifier();
  }

  public ExitHandler provideNotifier() {
    return provideNotifierFrom(sessionComponentProvider.get());
  }

  public static ExitNotifierFactory create(Provider<SessionComponent> sessionComponentProvider) {
    return new ExitNotifierFactory(sessionComponentProvider);
  }

  public static ExitHandler provideNotifierFrom(SessionComponent sessionComponent) {
    return Preconditions.checkNotNullFromProvides(AppModule.provideExitHandler(sessionComponent));
  }
}
