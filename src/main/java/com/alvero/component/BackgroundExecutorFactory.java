/*
 * Builds a NotificationManager for the injection graph: get and provideBackgroundExecutor resolve
 * the SettingsController provider on each call and pass the controller to
 * AppModule.provideNotificationManager through the static method.
 */
package com.alvero.component;

import com.alvero.ak.notice.NotificationManager;
import com.alvero.ui.SettingsController;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Resolves its providers on every call and builds a new instance through AppModule. Sharing
 * comes only from the session scope.
 */
public final class BackgroundExecutorFactory implements Factory<NotificationManager> {
  private final Provider<SettingsController> settingsControllerProvider;

  public BackgroundExecutorFactory(Provider<SettingsController> settingsControllerProvider) {
    this.settingsControllerProvider = settingsControllerProvider;
  }

  @Override
  public NotificationManager get() {
    return provideBackgroundExecutor();
  }

  public NotificationManager provideBackgroundExecutor() {
    return provideBackgroundExecutorFrom(settingsControllerProvider.get());
  }

  public static BackgroundExecutorFactory create(Provider<SettingsController> settingsControllerProvider) {
    return new BackgroundExecutorFactory(settingsControllerProvider);
  }

  /**
   * Static, so it needs neither a factory nor a provider; checkNotNullFromProvides throws
   * NullPointerException when AppModule returns null, so get never yields null.
   */
  public static NotificationManager provideBackgroundExecutorFrom(SettingsController settingsController) {
    return Preconditions.checkNotNullFromProvides(AppModule.provideNotificationManager(settingsController));
  }
}
