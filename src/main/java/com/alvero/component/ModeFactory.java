/*
 * Supplies the StartupMode fixed when the ConfigModule was constructed. The module's field is
 * final, so every get() returns the same value; a null would fail the not-null check.
 */
package com.alvero.component;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ModeFactory implements Factory<StartupMode> {
  private final ConfigModule module;

  public ModeFactory(ConfigModule module) {
    this.module = module;
  }

  @Override
  public StartupMode get() {
    return provideMode();
  }

  public StartupMode provideMode() {
    return provideModeFrom(module);
  }

  public static ModeFactory create(ConfigModule module) {
    return new ModeFactory(module);
  }

  public static StartupMode provideModeFrom(ConfigModule instance) {
    return Preconditions.checkNotNullFromProvides(instance.provideMode());
  }
}
