/*
 * Binds one registry key to a double: getValue returns the stored Double or, if the entry is empty
 * or holds another type, the default kept here, and setValue stores the new value in the registry.
 */
package com.alvero.settings;

import org.jetbrains.annotations.NotNull;

public final class DoubleSetting {

  public DoubleSetting(@NotNull SettingsRegistry registry, @NotNull String key, double defaultValue) {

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

  public double getValue() {
    // An Integer stored under the same key is not widened; it fails the Double check and the
    // default comes back.
    return registry.getDouble(key, this.value);
  }

  public void setValue(double value) {
    registry.setDouble(key, value);
  }

  @NotNull private final SettingsRegistry           registry;
  @NotNull private final String                     key;
  private final double                             value;

}
