/*
 * Builds a SnapshotManager for the injection graph from seven dependencies, among them a
 * LicenseManager2, the type CaptureFactoryFactory builds, and a NotificationManager, the type
 * BackgroundExecutorFactory builds. get resolves each provider in field order and passes the
 * values to AppModule.provideSnapshotManager through the static provideDispatcherFrom.
 */
package com.alvero.component;

import com.alvero.ak.notice.NotificationManager;
import com.alvero.license.LicenseManager2;
import com.alvero.snapshot.SnapshotCatalog;
import com.alvero.snapshot2.SnapshotManager;
import com.alvero.ui.FilterManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Resolves its providers on every call and builds a new instance through AppModule. Sharing
 * comes only from the session scope.
 */
public final class DispatcherFactory implements Factory<SnapshotManager> {
  /**
   * All seven provider types differ, so swapping two in the constructor or in create fails to
   * compile.
   */
  private final Provider<FilterManager> filterManagerProvider;
  private final Provider<SnapshotCatalog> snapshotCatalogProvider;
  private final Provider<LicenseManager2> licenseManagerProvider;
  private final Provider<NotificationManager> notificationManagerProvider;
  private final Provider<ConfigStore> configStoreProvider;
  private final Provider<SaveScheduler> saveSchedulerProvider;
  private final Provider<DisposableRegistry> disposableRegistryProvider;

  public DispatcherFactory(Provider<FilterManager> filterManagerProvider, Provider<SnapshotCatalog> snapshotCatalogProvider, Provider<LicenseManager2> licenseManagerProvider, Provider<NotificationManager> notificationManagerProvider, Provider<ConfigStore> configStoreProvider, Provider<SaveScheduler> saveSchedulerProvider, Provider<DisposableRegistry> disposableRegistryProvider) {
    this.filterManagerProvider = filterManagerProvider;
    this.snapshotCatalogProvider = snapshotCatalogProvider;
    this.licenseManagerProvider = licenseManagerProvider;
    this.notificationManagerProvider = notificationManagerProvider;
    this.configStoreProvider = configStoreProvider;
    this.saveSchedulerProvider = saveSchedulerProvider;
    this.disposableRegistryProvider = disposableRegistryProvider;
  }

  @Override
  public SnapshotManager get() {
    return provideDispatcher();
  }

  public SnapshotManager provideDispatcher() {
    // Java evaluates arguments left to right, so filterManagerProvider is resolved first and
    // disposableRegistryProvider last; an exception from one leaves the later providers unresolved
    // and AppModule uncalled.
    return provideDispatcherFrom(filterManagerProvider.get(), snapshotCatalogProvider.get(), licenseManagerProvider.get(), notificationManagerProvider.get(), configStoreProvider.get(), saveSchedulerProvider.get(), disposableRegistryProvider.get());
  }

  /**
   * Same result as the constructor, with the providers in the same order.
   */
  public static DispatcherFactory create(Provider<FilterManager> filterManagerProvider, Provider<SnapshotCatalog> snapshotCatalogProvider, Provider<LicenseManager2> licenseManagerProvider, Provider<NotificationManager> notificationManagerProvider, Provider<ConfigStore> configStoreProvider, Provider<SaveScheduler> saveSchedulerProvider, Provider<DisposableRegistry> disposableRegistryProvider) {
    return new DispatcherFactory(filterManagerProvider, snapshotCatalogProvider, licenseManagerProvider, notificationManagerProvider, configStoreProvider, saveSchedulerProvider, disposableRegistryProvider);
  }

  /**
   * Static, so a caller that already holds the seven values needs no factory;
   * checkNotNullFromProvides throws NullPointerException if AppModule returns null, so a
   * SnapshotManager from here is never null.
   */
  public static SnapshotManager provideDispatcherFrom(FilterManager filterManager, SnapshotCatalog snapshotCatalog, LicenseManager2 licenseManager, NotificationManager notificationManager, ConfigStore configStore, SaveScheduler saveScheduler, DisposableRegistry disposableRegistry) {
    return Preconditions.checkNotNullFromProvides(AppModule.provideSnapshotManager(filterManager, snapshotCatalog, licenseManager, notificationManager, configStore, saveScheduler, disposableRegistry));
  }
}
