package com.alvero.util;

import java.lang.reflect.Method;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Calls a declared method by reflection, also a non-public one.
 */
public final class MethodInvoker {
  @NotNull
  private final Method method;

  public MethodInvoker(@NotNull final Class<?> c, @NotNull final String name, @NotNull final Class<?>... parameterTypes) throws NoSuchMethodException {
    method = c.getDeclaredMethod(name, parameterTypes);
    method.setAccessible(true);
  }

  /**
   * Calls the method on the target (ignored for a static method) and returns its result.
   */
  @Nullable
  public Object invoke(@Nullable final Object target, @Nullable final Object... args) throws ReflectiveOperationException {
    return method.invoke(target, args);
  }
}
