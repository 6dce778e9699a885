/*
 * Binds one registry key to a string array, with a default used whenever the registry holds no
 * String[] under the key. getValues returns either the registry's stored array or the default
 * instance itself. setValues and setValueList replace the stored array.
 */
package com.alvero.settings;

import com.alvero.util.ArrayUtils;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

public final class StringArraySetting {

  public StringArraySetting(@NotNull SettingsRegistry registry,
                            @NotNull String key, @NotNull String[] defaultValues) {

    if (registry == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }

    if (key == null) {
      throw new IllegalArgumentException("Parameter 2 must not be null");
    }

    if (defaultValues == null) {
      throw new IllegalArgumentException("Parameter 3 must not be null");
    }
    this.registry = registry;
    this.key = key;
    // The default array is kept by reference, so changing its elements later changes what
    // getValues returns for an unset key.
    this.defaultValues = defaultValues;
  }

  public StringArraySetting(@NotNull SettingsRegistry registry, @NotNull String key) {

    // With no default given, an unset key reads as an empty array.
    this(registry, key, ArrayUtils.EMPTY_STRING_ARRAY);

    if (registry == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }

    if (key == null) {
      throw new IllegalArgumentException("Parameter 2 must not be null");
    }
  }

  @NotNull
  public final String getKey() {
    String rv = this.key;

    if (rv == null) {
      throw new IllegalStateException("Method must not return null");
    }

    return rv;
  }

  @NotNull
  public String[] getValues() {
    String[] rv = registry.getStringArray(key, this.defaultValues);

    if (rv == null) {
      throw new IllegalStateException("Method must not return null");
    }

    return rv;
  }

  public void setValues(@NotNull String[] values) {

    if (values == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }

    // The array is stored as passed, so later changes to it by the caller show up in the registry
    // and in the next save.
    registry.setStringArray(key, values);
  }

  public void setValueList(@NotNull Collection<String> values) {
    if (values == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }

    // The collection is first turned into an array by ArrayUtils.toStringArray and then stored
    // through setValues.
    setValues(ArrayUtils.toStringArray(values));
  }

  @NotNull private final SettingsRegistry registry;
  @NotNull private final String           key;
  @NotNull private final String[]         defaultValues;

}
