/*
 * Supplies an EulaAgreement for injection from the StartupMode, an application home directory and
 * a Notifier. get calls provideProfileStore, which fetches these three values and passes them to
 * the static provideProfileStoreFrom, where AppModule.provideEulaAgreement builds the result.
 */
package com.alvero.component;

import com.alvero.app.Notifier;
import com.alvero.eula.EulaAgreement;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import java.io.File;

import javax.inject.Provider;

/**
 * Resolves its providers on every call and builds a new instance through AppModule. Sharing
 * comes only from the session scope.
 */
public final class EulaAgreementFactory implements Factory<EulaAgreement> {
  private final Provider<StartupMode> modeProvider;
  private final Provider<File> appHomeProvider;
  private final Provider<Notifier> notifierProvider;

  public EulaAgreementFactory(Provider<StartupMode> modeProvider, Provider<File> appHomeProvider, Provider<Notifier> notifierProvider) {
    this.modeProvider = modeProvider;
    this.appHomeProvider = appHomeProvider;
    this.notifierProvider = notifierProvider;
  }

  @Override
  public EulaAgreement get() {
    return provideProfileStore();
  }

  public EulaAgreement provideProfileStore() {
    // The inputs are fetched in the order mode, home directory, notifier; a null from any of them
    // is passed on unchecked.
    return provideProfileStoreFrom(modeProvider.get(), appHomeProvider.get(), notifierProvider.get());
  }

  public static EulaAgreementFactory create(Provider<StartupMode> modeProvider, Provider<File> appHomeProvider, Provider<Notifier> notifierProvider) {
    return new EulaAgreementFactory(modeProvider, appHomeProvider, notifierProvider);
  }

  public static EulaAgreement provideProfileStoreFrom(StartupMode mode, File appHome, Notifier notifier) {
    // Only the returned agreement is checked: a null result throws NullPointerException.
    return Preconditions.checkNotNullFromProvides(AppModule.provideEulaAgreement(mode, appHome, notifier));
  }
}
