/*
 * Supplies a SettingsController for injection from the SessionComponent. get goes through
 * provideStateStore, which fetches the component and hands it to the static provideStateStoreFrom,
 * where AppModule.provideSettingsController builds the controller.
 */
package com.alvero.component;

import com.alvero.ui.SettingsController;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Resolves its providers on every call and builds a new instance through AppModule. Sharing
 * comes only from the session scope.
 */
public final class SettingsControllerFactory implements Factory<SettingsController> {
  private final Provider<SessionComponent> sessionComponentProvider;

  /**
   * Keeps the provider unresolved until get is called.
   */
  public SettingsControllerFactory(Provider<SessionComponent> sessionComponentProvider) {
    this.sessionComponentProvider = sessionComponentProvider;
  }

  @Override
  public SettingsController get() {
    return provideStateStore();
  }

  public SettingsController provideStateStore() {
    // The component is fetched on each call; nothing is cached here.
    return provideStateStoreFrom(sessionComponentProvider.get());
  }

  public static SettingsControllerFactory create(Provider<SessionComponent> sessionComponentProvider) {
    return new SettingsControllerFactory(sessionComponentProvider);
  }

  public static SettingsController provideStateStoreFrom(SessionComponent sessionComponent) {
    // Throws NullPointerException when AppModule returns null.
    return Preconditions.checkNotNullFromProvides(AppModule.provideSettingsController(sessionComponent));
  }
}
