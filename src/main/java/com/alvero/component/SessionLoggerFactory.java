/*
 * Supplies a SnapshotCatalog for injection from the SessionComponent. get goes through
 * provideLogger, which fetches the component and hands it to the static provideLoggerFrom, where
 * AppModule.provideSnapshotCatalog builds the catalog.
 */
package com.alvero.component;

import com.alvero.snapshot.SnapshotCatalog;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Resolves its providers on every call and builds a new instance through AppModule. Sharing
 * comes only from the session scope.
 */
public final class SessionLoggerFactory implements Factory<SnapshotCatalog> {
  private final Provider<SessionComponent> sessionComponentProvider;

  public SessionLoggerFactory(Provider<SessionComponent> sessionComponentProvider) {
    this.sessionComponentProvider = sessionComponentProvider;
  }

  @Override
  public SnapshotCatalog get() {
    return provideLogger();
  }

  public SnapshotCatalog provideLogger() {
    // The component is fetched anew on each call, not cached in this factory.
    return provideLoggerFrom(sessionComponentProvider.get());
  }

  public static SessionLoggerFactory create(Provider<SessionComponent> sessionComponentProvider) {
    return new SessionLoggerFactory(sessionComponentProvider);
  }

  public static SnapshotCatalog provideLoggerFrom(SessionComponent sessionComponent) {
    // Throws NullPointerException if AppModule returns null.
    return Preconditions.checkNotNullFromProvides(AppModule.provideSnapshotCatalog(sessionComponent));
  }
}
