package com.alvero.util;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A mutable reference, typically to carry a value out of a lambda or an inner class. Not
 * synchronized.
 */
public class Holder<T> {
  @Nullable
  private T value;

  public Holder() {
  }

  public Holder(@Nullable final T value) {
    this.value = value;
  }

  @Nullable
  public T get() {
    return value;
  }

  public void set(@Nullable final T value) {
    this.value = value;
  }

  @Nullable
  public T getValue() {
    return value;
  }

  public void setValue(@Nullable final T value) {
    this.value = value;
  }

  public boolean isSet() {
    return value != null;
  }

  public boolean hasValue() {
    return value != null;
  }

  /**
   * The value, which must have been set to non-null.
   */
  @NotNull
  public T requireValue() {
    final T result = value;
    if (result == null) throw new IllegalStateException("Value is not set");
    return result;
  }

  @NotNull
  public T getRequiredValue() {
    return requireValue();
  }
}
