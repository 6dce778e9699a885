/*
 * Produces the RepositoryManager. It resolves a ProfileDb, an IconSet, a data directory, a
 * SaveScheduler and a DisposableRegistry and passes them in that order to the manager's
 * constructor. get and provideSessionReporter both go through the static
 * provideSessionReporterFrom, which builds the manager and null-checks it; create mirrors the
 * constructor.
 */
package com.alvero.youmonitor.di;

import com.alvero.component.DisposableRegistry;
import com.alvero.component.SaveScheduler;
import com.alvero.youmonitor.RepositoryManager;
import com.alvero.youmonitor.events.IconSet;
import com.alvero.youmonitor.profiles.ProfileDb;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import java.io.File;

import javax.inject.Provider;

/**
 * Resolves its providers on every call and builds a new instance. Sharing comes only from the
 * monitor component's scope.
 */
public final class MonitorSessionReporterFactory implements Factory<RepositoryManager> {
  private final Provider<ProfileDb> profileDbProvider;
  private final Provider<IconSet> iconSetProvider;
  private final Provider<File> dataDirProvider;
  private final Provider<SaveScheduler> saveSchedulerProvider;
  private final Provider<DisposableRegistry> disposableRegistryProvider;

  /**
   * The five providers are only stored; no dependency is built until get is called.
   */
  public MonitorSessionReporterFactory(Provider<ProfileDb> profileDbProvider, Provider<IconSet> iconSetProvider, Provider<File> dataDirProvider, Provider<SaveScheduler> saveSchedulerProvider, Provider<DisposableRegistry> disposableRegistryProvider) {
    this.profileDbProvider = profileDbProvider;
    this.iconSetProvider = iconSetProvider;
    this.dataDirProvider = dataDirProvider;
    this.saveSchedulerProvider = saveSchedulerProvider;
    this.disposableRegistryProvider = disposableRegistryProvider;
  }

  @Override
  public RepositoryManager get() {
    return provideSessionReporter();
  }

  public RepositoryManager provideSessionReporter() {
    // All five providers are resolved on each call, left to right; if one throws, the later ones
    // are not asked and no manager is built.
    return provideSessionReporterFrom(profileDbProvider.get(), iconSetProvider.get(), dataDirProvider.get(), saveSchedulerProvider.get(), disposableRegistryProvider.get());
  }

  public static MonitorSessionReporterFactory create(Provider<ProfileDb> profileDbProvider, Provider<IconSet> iconSetProvider, Provider<File> dataDirProvider, Provider<SaveScheduler> saveSchedulerProvider, Provider<DisposableRegistry> disposableRegistryProvider) {
    return new MonitorSessionReporterFactory(profileDbProvider, iconSetProvider, dataDirProvider, saveSchedulerProvider, disposableRegistryProvider);
  }

  public static RepositoryManager provideSessionReporterFrom(ProfileDb profileDb, IconSet iconSet, File dataDir, SaveScheduler saveScheduler, DisposableRegistry disposableRegistry) {
    // RepositoryContext later reads and promotes repositories through this manager; the null check
    // cannot fail for a freshly constructed object.
    return Preconditions.checkNotNullFromProvides(new RepositoryManager(profileDb, iconSet, dataDir, saveScheduler, disposableRegistry));
  }
}
