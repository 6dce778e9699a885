/*
 * Binds one registry key to an int: getValue reads the stored Integer or falls back to the default
 * kept here, and setValue writes new values straight into the registry entry.
 */
package com.alvero.settings;

import org.jetbrains.annotations.NotNull;

public final class IntSetting {

  public IntSetting(@NotNull SettingsRegistry registry, @NotNull String key, int defaultValue) {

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

  public int getValue() {
    // Reading a key that was never set still creates an empty entry for it in the registry.
    return registry.getInt(key, this.value);
  }

  public void setValue(int value) {
    registry.setInt(key, value);
  }

  @NotNull private final SettingsRegistry           registry;
  @NotNull private final String                     key;
  private final int                             value;

}
