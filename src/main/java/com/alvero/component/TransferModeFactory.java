/*
 * Supplies a UiControlServer for injection from the SessionComponent. get goes through
 * provideSessionCache, which fetches the component and passes it to the static
 * provideSessionCacheFrom, where AppModule.provideUiControlServer builds the server.
 */
package com.alvero.component;

import com.alvero.ui3.UiControlServer;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Resolves its providers on every call and builds a new instance through AppModule. Sharing
 * comes only from the session scope.
 */
public final class TransferModeFactory implements Factory<UiControlServer> {
  private final Provider<SessionComponent> sessionComponentProvider;

  public TransferModeFactory(Provider<SessionComponent> sessionComponentProvider) {
    this.sessionComponentProvider = sessionComponentProvider;
  }

  @Override
  public UiControlServer get() {
    return provideSessionCache();
  }

  public UiControlServer provideSessionCache() {
    // The component is fetched anew on each call; this factory holds no server.
    return provideSessionCacheFrom(sessionComponentProvider.get());
  }

  public static TransferModeFactory create(Provider<SessionComponent> sessionComponentProvider) {
    return new TransferModeFactory(sessionComponentProvider);
  }

  public static UiControlServer provideSessionCacheFrom(SessionComponent sessionComponent) {
    // Throws NullPointerException if AppModule returns null.
    return Preconditions.checkNotNullFromProvides(AppModule.provideUiControlServer(sessionComponent));
  }
}
