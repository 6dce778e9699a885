package com.alvero.youmonitor.testing;

import com.alvero.youmonitor.LogEvent;
import com.alvero.youmonitor.attributes.Attributes;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An assumption a test made; a test whose assumption failed is skipped.
 */
public class AssumptionEvent extends LogEvent {
  public AssumptionEvent(@NotNull String type, long time, @NotNull Attributes attributes) {
    super(type, time, attributes);
  }

  @Nullable
  public final String message = attributes.getOptionalString("message");
}
