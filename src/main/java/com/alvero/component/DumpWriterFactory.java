/*
 * Supplies a RemoteHostStore for injection from a configuration directory and a SaveScheduler. get
 * goes through provideDumpWriter, which fetches both inputs and hands them to the static
 * provideDumpWriterFrom, where AppModule builds the store.
 */
package com.alvero.component;

import com.alvero.snapshot2.RemoteHostStore;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import java.io.File;

import javax.inject.Provider;

/**
 * Resolves its providers on every call and builds a new instance through AppModule. Sharing
 * comes only from the session scope.
 */
public final class DumpWriterFactory implements Factory<RemoteHostStore> {
  private final Provider<File> configDirProvider;
  private final Provider<SaveScheduler> saveSchedulerProvider;

  /**
   * Only stores the providers; neither is asked for a value until get runs.
   */
  public DumpWriterFactory(Provider<File> configDirProvider, Provider<SaveScheduler> saveSchedulerProvider) {
    this.configDirProvider = configDirProvider;
    this.saveSchedulerProvider = saveSchedulerProvider;
  }

  @Override
  public RemoteHostStore get() {
    return provideDumpWriter();
  }

  public RemoteHostStore provideDumpWriter() {
    // Arguments are evaluated left to right, so the directory provider is asked before the
    // scheduler provider.
    return provideDumpWriterFrom(configDirProvider.get(), saveSchedulerProvider.get());
  }

  public static DumpWriterFactory create(Provider<File> configDirProvider, Provider<SaveScheduler> saveSchedulerProvider) {
    return new DumpWriterFactory(configDirProvider, saveSchedulerProvider);
  }

  public static RemoteHostStore provideDumpWriterFrom(File configDir, SaveScheduler saveScheduler) {
    // Throws NullPointerException if AppModule returns null, so injection sites never receive
    // null.
    return Preconditions.checkNotNullFromProvides(AppModule.provideRemoteHostStore(configDir, saveScheduler));
  }
}
