/*
 * Binds one registry key to a string with a non-null default. getValue always yields a non-null
 * string, because the registry falls back to the default when nothing, null or a non-String is
 * stored.
 */
package com.alvero.settings;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class StringSetting {

  public StringSetting(@NotNull SettingsRegistry registry,
                       @NotNull String key, @NotNull String defaultValue) {

    if (registry == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }

    if (key == null) {
      throw new IllegalArgumentException("Parameter 2 must not be null");
    }

    if (defaultValue == null) {
      throw new IllegalArgumentException("Parameter 3 must not be null");
    }

    this.registry = registry;
    this.key = key;
    this.defaultValue = defaultValue;
  }

  public StringSetting(@NotNull SettingsRegistry registry, @NotNull String key) {

    // The two-argument form uses the empty string as its default.
    this(registry, key, "");

    if (registry == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }

    if (key == null) {
      throw new IllegalArgumentException("Parameter 2 must not be null");
    }
  }

  @NotNull
  public String getValue() {
    String rv = registry.getString(key, this.defaultValue);

    if (rv == null) {
      throw new IllegalStateException("Method must not return null");
    }

    return rv;
  }

  public void setValue(@Nullable String value) {
    // Passing null clears the stored value, so later reads return the default again rather than
    // null.
    registry.setString(key, value);
  }

  @NotNull private final SettingsRegistry registry;
  @NotNull private final String           key;
  @NotNull private final String           defaultValue;

}
