package com.alvero.util;

import java.lang.reflect.Field;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Reads a declared field by reflection, also a private one.
 */
public final class FieldAccessor<T> {
  @NotNull
  private final Field field;

  public FieldAccessor(@NotNull final Class<?> c, @NotNull final String name) throws NoSuchFieldException {
    field = c.getDeclaredField(name);
    field.setAccessible(true);
  }

  /**
   * The field's value in the target; null target for a static field.
   */
  @SuppressWarnings("unchecked")
  public T get(@Nullable final Object target) throws IllegalAccessException {
    return (T)field.get(target);
  }
}
