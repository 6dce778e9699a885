/*
 * Supplies the command-line argument array held by the ConfigModule, read on each get(). It is the
 * same array object the module stores, an empty one unless setCommandLineArgs was called; a null
 * fails the not-null check.
 */
package com.alvero.component;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class CommandLineArgsFactory implements Factory<String[]> {
  private final ConfigModule module;

  public CommandLineArgsFactory(ConfigModule module) {
    this.module = module;
  }

  @Override
  public String[] get() {
    return provideCommandLineArgs();
  }

  public String[] provideCommandLineArgs() {
    return provideCommandLineArgsFrom(module);
  }

  public static CommandLineArgsFactory create(ConfigModule module) {
    return new CommandLineArgsFactory(module);
  }

  public static String[] provideCommandLineArgsFrom(ConfigModule instance) {
    return Preconditions.checkNotNullFromProvides(instance.provideCommandLineArgs());
  }
}
