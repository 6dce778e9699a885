package com.alvero.youmonitor.attributes;

import com.alvero.youmonitor.repository.LogFormatException;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The named values of one event in a log. Numbers are kept as Long or Double, registered
 * attributes as the objects they were read into, anything else as its JSON tree.
 */
public final class Attributes {
  @NotNull
  private final LinkedHashMap<String, Object> values = new LinkedHashMap<>();

  public void put(@NotNull String name, @Nullable Object value) {
    values.put(name, value);
  }

  /**
   * Later values replace earlier ones of the same name.
   */
  public void putAll(@NotNull Attributes other) {
    values.putAll(other.values);
  }

  public boolean has(@NotNull String name) {
    return values.get(name) != null;
  }

  @Nullable
  public Object getValue(@NotNull String name) {
    return values.get(name);
  }

  @NotNull
  public Map<String, Object> asMap() {
    return values;
  }

  @NotNull
  private Object require(@NotNull String name) {
    Object value = values.get(name);
    if (value == null) {
      throw new LogFormatException("attribute not found: " + name);
    }
    return value;
  }

  public long getLong(@NotNull String name) {
    Object value = require(name);
    if (!(value instanceof Number)) {
      throw new LogFormatException("attribute is not a number: " + name + "=" + value);
    }
    return ((Number) value).longValue();
  }

  public long getLongOrDefault(@NotNull String name, long defaultValue) {
    return has(name) ? getLong(name) : defaultValue;
  }

  public int getInt(@NotNull String name) {
    return (int) getLong(name);
  }

  @NotNull
  public String getString(@NotNull String name) {
    return String.valueOf(require(name));
  }

  @Nullable
  public String getOptionalString(@NotNull String name) {
    Object value = values.get(name);
    return value != null ? String.valueOf(value) : null;
  }

  @NotNull
  public String getStringOrDefault(@NotNull String name, @NotNull String defaultValue) {
    String value = getOptionalString(name);
    return value != null ? value : defaultValue;
  }

  /**
   * A registered attribute as the type it was registered with; null when absent.
   */
  @SuppressWarnings("unchecked")
  @Nullable
  public <T> T getObject(@NotNull String name) {
    return (T) values.get(name);
  }

  @Override
  public String toString() {
    return values.toString();
  }
}
