/*
 * Supplies the application home directory by reading it from the given ConfigModule on every
 * get(), with no caching; a null from the module fails the not-null check with an exception.
 */
package com.alvero.component;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import java.io.File;

public final class AppHomeFactory implements Factory<File> {
  private final ConfigModule module;

  public AppHomeFactory(ConfigModule module) {
    this.module = module;
  }

  @Override
  public File get() {
    return provideAppHome();
  }

  public File provideAppHome() {
    return provideAppHomeFrom(module);
  }

  public static AppHomeFactory create(ConfigModule module) {
    return new AppHomeFactory(module);
  }

  public static File provideAppHomeFrom(ConfigModule instance) {
    return Preconditions.checkNotNullFromProvides(instance.provideAppHome());
  }
}
