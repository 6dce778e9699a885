/*
 * Dagger factory for PromptingEulaAgreement: each get() asks both providers for their current
 * values and builds a new agreement through the static constructor proxy, which callers can also
 * use directly.
 */
package com.alvero.eula;

import com.alvero.app.Notifier;

import dagger.internal.Factory;

import java.io.File;

import javax.inject.Provider;

/** A factory for creating PromptingEulaAgreement objects. */
public final class PromptingEulaAgreementFactory implements Factory<PromptingEulaAgreement> {
  /**
   * Supplies the app home directory that holds the acceptance marker.
   */
  private final Provider<File> appHomeProvider;
  private final Provider<Notifier> settingsProvider;

  public PromptingEulaAgreementFactory(Provider<File> appHomeProvider,
      Provider<Notifier> settingsProvider) {
    this.appHomeProvider = appHomeProvider;
    this.settingsProvider = settingsProvider;
  }

  public PromptingEulaAgreement createInstance() {
    // Providers are read here, at each call, not when the factory is built.
    return provideInstance(appHomeProvider.get(), settingsProvider.get());
  }

  /** Creates a factory for PromptingEulaAgreement objects. */
  public static PromptingEulaAgreementFactory create(Provider<File> appHomeProvider,
      Provider<Notifier> settingsProvider) {
    return new PromptingEulaAgreementFactory(appHomeProvider, settingsProvider);
  }

  /** Proxies the constructor {@link PromptingEulaAgreement#PromptingEulaAgreement}. */
  public static PromptingEulaAgreement provideInstance(File appHome, Notifier settings) {
    return new PromptingEulaAgreement(appHome, settings);
  }

  @Override
  public PromptingEulaAgreement get() {
    return createInstance();
  }
}
