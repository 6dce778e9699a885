/*
 * Binds one registry key to a boolean: getValue returns the Boolean stored in the SettingsRegistry
 * or, if none is stored, the default passed in here, and setValue writes straight into the
 * registry entry.
 */
package com.alvero.settings;

import org.jetbrains.annotations.NotNull;

public final class BooleanSetting {

  public BooleanSetting(@NotNull SettingsRegistry registry, @NotNull String key, boolean defaultValue) {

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

  public boolean getValue() {
    return registry.getBoolean(key, this.value);
  }

  public void setValue(boolean value) {
    registry.setBoolean(key, value);
  }

  @NotNull private final SettingsRegistry           registry;
  @NotNull private final String                     key;
  /**
   * Default only; this field is final and is never written back, so getValue returns it until a
   * Boolean is stored under the key.
   */
  private final boolean                             value;
}
