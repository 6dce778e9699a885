/*
 * Builds a LicenseManager2 for the injection graph from eight dependencies: get resolves each
 * provider and passes the values, in constructor order, to AppModule.provideDocumentFactory by way
 * of the static provideCaptureFactoryFrom. It keeps no state besides the providers.
 */
package com.alvero.component;

import com.alvero.ak.notice.NotificationManager;
import com.alvero.license.LicenseManager2;
import com.alvero.proxy.ProxySettingsManager;
import com.alvero.settings.SettingsRegistry;
import com.alvero.ui.Icons;
import com.alvero.ui.SettingsController;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import java.io.File;

import javax.inject.Provider;

/**
 * Resolves its providers on every call and builds a new instance through AppModule. Sharing
 * comes only from the session scope.
 */
public final class CaptureFactoryFactory implements Factory<LicenseManager2> {
  /**
   * Each provider has its own type, so swapping two of them in the constructor or in create fails
   * to compile rather than wiring the wrong dependency.
   */
  private final Provider<StartupMode> modeProvider;
  private final Provider<File> appHomeProvider;
  private final Provider<SettingsController> settingsControllerProvider;
  private final Provider<NotificationManager> notificationManagerProvider;
  private final Provider<SettingsRegistry> settingsRegistryProvider;
  private final Provider<DisposableRegistry> disposableRegistryProvider;
  private final Provider<ProxySettingsManager> proxySettingsManagerProvider;
  private final Provider<Icons> iconsProvider;

  public CaptureFactoryFactory(Provider<StartupMode> modeProvider, Provider<File> appHomeProvider, Provider<SettingsController> settingsControllerProvider, Provider<NotificationManager> notificationManagerProvider, Provider<SettingsRegistry> settingsRegistryProvider, Provider<DisposableRegistry> disposableRegistryProvider, Provider<ProxySettingsManager> proxySettingsManagerProvider, Provider<Icons> iconsProvider) {
    this.modeProvider = modeProvider;
    this.appHomeProvider = appHomeProvider;
    this.settingsControllerProvider = settingsControllerProvider;
    this.notificationManagerProvider = notificationManagerProvider;
    this.settingsRegistryProvider = settingsRegistryProvider;
    this.disposableRegistryProvider = disposableRegistryProvider;
    this.proxySettingsManagerProvider = proxySettingsManagerProvider;
    this.iconsProvider = iconsProvider;
  }

  @Override
  public LicenseManager2 get() {
    return provideCaptureFactory();
  }

  public LicenseManager2 provideCaptureFactory() {
    // Java evaluates the arguments left to right, so the providers are resolved from modeProvider
    // to iconsProvider; if one throws, the later ones are not resolved and AppModule is not
    // called.
    return provideCaptureFactoryFrom(modeProvider.get(), appHomeProvider.get(), settingsControllerProvider.get(), notificationManagerProvider.get(), settingsRegistryProvider.get(), disposableRegistryProvider.get(), proxySettingsManagerProvider.get(), iconsProvider.get());
  }

  /**
   * Gives the same factory as the constructor; it takes the providers in the same order.
   */
  public static CaptureFactoryFactory create(Provider<StartupMode> modeProvider, Provider<File> appHomeProvider, Provider<SettingsController> settingsControllerProvider, Provider<NotificationManager> notificationManagerProvider, Provider<SettingsRegistry> settingsRegistryProvider, Provider<DisposableRegistry> disposableRegistryProvider, Provider<ProxySettingsManager> proxySettingsManagerProvider, Provider<Icons> iconsProvider) {
    return new CaptureFactoryFactory(modeProvider, appHomeProvider, settingsControllerProvider, notificationManagerProvider, settingsRegistryProvider, disposableRegistryProvider, proxySettingsManagerProvider, iconsProvider);
  }

  /**
   * Static, so callers holding the eight values need no factory; checkNotNullFromProvides throws
   * NullPointerException when AppModule.provideDocumentFactory returns null, so a LicenseManager2
   * from here is never null.
   */
  public static LicenseManager2 provideCaptureFactoryFrom(StartupMode mode, File appHome, SettingsController settingsController, NotificationManager notificationManager, SettingsRegistry settingsRegistry, DisposableRegistry disposableRegistry, ProxySettingsManager proxySettingsManager, Icons icons) {
    return Preconditions.checkNotNullFromProvides(AppModule.provideDocumentFactory(mode, appHome, settingsController, notificationManager, settingsRegistry, disposableRegistry, proxySettingsManager, icons));
  }
}
