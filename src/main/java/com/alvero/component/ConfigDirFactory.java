/*
 * Supplies the configuration directory from the ConfigModule on each get(). By default this is the
 * config folder under the module's home; a null value fails the not-null check.
 */
package com.alvero.component;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import java.io.File;

public final class ConfigDirFactory implements Factory<File> {
  private final ConfigModule module;

  public ConfigDirFactory(ConfigModule module) {
    this.module = module;
  }

  @Override
  public File get() {
    return provideConfigDir();
  }

  public File provideConfigDir() {
    return provideConfigDirFrom(module);
  }

  public static ConfigDirFactory create(ConfigModule module) {
    return new ConfigDirFactory(module);
  }

  public static File provideConfigDirFrom(ConfigModule instance) {
    return Preconditions.checkNotNullFromProvides(instance.provideConfigDir());
  }
}
