/*
 * Builds the UiScale for the startup mode taken from its provider, through
 * ServiceModule.provideUiScale and UiScaleFactory. The mode is resolved and a scale requested on
 * each get(); a null result fails the not-null check.
 */
package com.alvero.component;

import com.alvero.ui.scale.UiScale;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class LicenseFactory implements Factory<UiScale> {
  private final Provider<StartupMode> modeProvider;

  public LicenseFactory(Provider<StartupMode> modeProvider) {
    this.modeProvider = modeProvider;
  }

  @Override
  public UiScale get() {
    return provideLicense();
  }

  public UiScale provideLicense() {
    return provideLicenseFrom(modeProvider.get());
  }

  public static LicenseFactory create(Provider<StartupMode> modeProvider) {
    return new LicenseFactory(modeProvider);
  }

  public static UiScale provideLicenseFrom(StartupMode mode) {
    return Preconditions.checkNotNullFromProvides(ServiceModule.provideUiScale(mode));
  }
}
