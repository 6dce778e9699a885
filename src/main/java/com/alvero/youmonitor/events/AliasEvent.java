package com.alvero.youmonitor.events;

import com.alvero.youmonitor.LogEvent;
import com.alvero.youmonitor.attributes.Attributes;

import org.jetbrains.annotations.NotNull;

/**
 * An event that only names another place in the tree; events inside it belong to its parent.
 */
public class AliasEvent extends LogEvent {
  public AliasEvent(@NotNull String type, long time, @NotNull Attributes attributes) {
    super(type, time, attributes);
  }
}
