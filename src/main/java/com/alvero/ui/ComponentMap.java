package com.alvero.ui;

import java.awt.Component;
import java.util.WeakHashMap;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Values kept per component without keeping the component alive. Must be used on the event
 * thread.
 */
public class ComponentMap<V> {
  private final @NotNull WeakHashMap<Component, V> values = new WeakHashMap<>();
  private final @Nullable Supplier<? extends V> defaultValue;

  public ComponentMap() {
    this(null);
  }

  public ComponentMap(@Nullable Supplier<? extends V> defaultValue) {
    this.defaultValue = defaultValue;
  }

  public @Nullable V get(@Nullable Component component) {
    return component == null ? null : values.get(component);
  }

  /**
   * The stored value, or the default given at construction when none is stored.
   */
  public @Nullable V getOrDefault(@Nullable Component component) {
    V value = get(component);
    return value != null || defaultValue == null ? value : defaultValue.get();
  }

  /**
   * A null value removes the entry.
   */
  public void put(@NotNull Component component, @Nullable V value) {
    if (value == null) values.remove(component);
    else values.put(component, value);
  }

  public boolean containsKey(@Nullable Component component) {
    return component != null && values.containsKey(component);
  }
}
