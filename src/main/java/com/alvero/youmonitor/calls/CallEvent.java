/*
 * Wraps one call event and takes the called class and method from its "class" and "method"
 * attributes.
 */
package com.alvero.youmonitor.calls;

import com.alvero.youmonitor.LogEvent;
import com.alvero.youmonitor.attributes.Attributes;

import org.jetbrains.annotations.NotNull;

/**
 * A call of a monitored method.
 */
public class CallEvent extends LogEvent {
  public CallEvent(@NotNull String type, long time, @NotNull Attributes attributes) {
    super(type, time, attributes);
  }

  /**
   * Field initializers run after the super constructor; a missing or null attribute gives an empty
   * string, never null.
   */
  @NotNull
  public final String className = attributes.getStringOrDefault("class", "");
  @NotNull
  public final String methodName = attributes.getStringOrDefault("method", "");
}
