/*
 * Supplies an IdeIntegration for injection from the SessionComponent and the CommandLineArgs. get
 * calls provideSnapshotReader, which fetches both and passes them to the static
 * provideSnapshotReaderFrom, where AppModule.provideIdeIntegration builds the result.
 */
package com.alvero.component;

import com.alvero.ide.IdeIntegration;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Resolves its providers on every call and builds a new instance through AppModule. Sharing
 * comes only from the session scope.
 */
public final class SnapshotReaderFactory implements Factory<IdeIntegration> {
  private final Provider<SessionComponent> sessionComponentProvider;
  private final Provider<CommandLineArgs> cmdArgsProvider;

  public SnapshotReaderFactory(Provider<SessionComponent> sessionComponentProvider, Provider<CommandLineArgs> cmdArgsProvider) {
    this.sessionComponentProvider = sessionComponentProvider;
    this.cmdArgsProvider = cmdArgsProvider;
  }

  @Override
  public IdeIntegration get() {
    return provideSnapshotReader();
  }

  public IdeIntegration provideSnapshotReader() {
    // The session component is fetched before the command-line arguments; both are fetched again
    // on every call.
    return provideSnapshotReaderFrom(sessionComponentProvider.get(), cmdArgsProvider.get());
  }

  public static SnapshotReaderFactory create(Provider<SessionComponent> sessionComponentProvider, Provider<CommandLineArgs> cmdArgsProvider) {
    return new SnapshotReaderFactory(sessionComponentProvider, cmdArgsProvider);
  }

  public static IdeIntegration provideSnapshotReaderFrom(SessionComponent sessionComponent, CommandLineArgs cmdArgs) {
    // Only AppModule's result is checked; a null there throws NullPointerException.
    return Preconditions.checkNotNullFromProvides(AppModule.provideIdeIntegration(sessionComponent, cmdArgs));
  }
}
