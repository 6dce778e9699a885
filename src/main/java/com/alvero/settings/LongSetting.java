/*
 * Binds one registry key to a long: getValue returns the stored Long or this default, and setValue
 * replaces whatever the entry held.
 */
package com.alvero.settings;

import org.jetbrains.annotations.NotNull;

public final class LongSetting {

  public LongSetting(@NotNull SettingsRegistry registry, @NotNull String key, long defaultValue) {

    if (registry == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }

    if (key == null) {
      throw new IllegalArgumentException("Parameter 2 must not be null");
    }

    this.registry = registry;
    this.key = key;
    this.value = defaultValue;
  }

  public long getValue() {
    // A key last written with setInt holds an Integer, which fails the Long check, so the default
    // is returned.
    return registry.getLong(key, this.value);
  }

  public void setValue(long value) {
    registry.setLong(key, value);
  }

  @NotNull private final SettingsRegistry           registry;
  @NotNull private final String                     key;
  private final long                            value;
}
