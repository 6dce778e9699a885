package com.alvero.component;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Resolves its providers on every call and builds a new instance through AppModule. Sharing
 * comes only from the session scope.
 */
public final class ArgsParserFactory implements Factory<CommandLineArgs> {
  private final Provider<String[]> argsProvider;

  public ArgsParserFactory(Provider<String[]> argsProvider) {
    this.argsProvider = argsProvider;
  }

  @Override
  public CommandLineArgs get() {
    return provideArgsParser();
  }

  public CommandLineArgs provideArgsParser() {
    return provideArgsParserFrom(argsProvider.get());
  }

  public static ArgsParserFactory create(Provider<String[]> argsProvider) {
    return new ArgsParserFactory(argsProvider);
  }

  public static CommandLineArgs provideArgsParserFrom(String[] args) {
    return Preconditions.checkNotNullFromProvides(AppModule.provideCommandLineArgs(args));
  }
}
