/*
 * Produces a ProfileDb from the data directory File and the SaveScheduler that its providers
 * supply, constructing it directly rather than through AppModule. Both providers are resolved on
 * each get.
 */
package com.alvero.youmonitor.di;

import com.alvero.component.SaveScheduler;
import com.alvero.youmonitor.profiles.ProfileDb;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import java.io.File;

import javax.inject.Provider;

/**
 * Resolves its providers on every call and builds a new instance. Sharing comes only from the
 * monitor component's scope.
 */
public final class MonitorReaderFactory implements Factory<ProfileDb> {
  private final Provider<File> dataDirProvider;
  private final Provider<SaveScheduler> saveSchedulerProvider;

  public MonitorReaderFactory(Provider<File> dataDirProvider, Provider<SaveScheduler> saveSchedulerProvider) {
    this.dataDirProvider = dataDirProvider;
    this.saveSchedulerProvider = saveSchedulerProvider;
  }

  @Override
  public ProfileDb get() {
    return provideMonitorReader();
  }

  public ProfileDb provideMonitorReader() {
    // Which directory arrives depends on how the graph binds File; the same provider type also
    // feeds the repository manager and statistics factories.
    return provideMonitorReaderFrom(dataDirProvider.get(), saveSchedulerProvider.get());
  }

  public static MonitorReaderFactory create(Provider<File> dataDirProvider, Provider<SaveScheduler> saveSchedulerProvider) {
    return new MonitorReaderFactory(dataDirProvider, saveSchedulerProvider);
  }

  public static ProfileDb provideMonitorReaderFrom(File dataDir, SaveScheduler saveScheduler) {
    // A freshly constructed object is never null, so this check always passes.
    return Preconditions.checkNotNullFromProvides(new ProfileDb(dataDir, saveScheduler));
  }
}
