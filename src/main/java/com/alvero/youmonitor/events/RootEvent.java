package com.alvero.youmonitor.events;

import com.alvero.youmonitor.LogEvent;
import com.alvero.youmonitor.attributes.Attributes;
import com.alvero.youmonitor.repository.Status;

import org.jetbrains.annotations.NotNull;

/**
 * The event of a whole build; its status is the build's status.
 */
public class RootEvent extends LogEvent {
  public RootEvent(@NotNull String type, long time, @NotNull Attributes attributes) {
    super(type, time, attributes);
  }

  @NotNull
  public String getName() {
    return attributes.getStringOrDefault("name", "");
  }

  /**
   * FAILED when the build or an event in it failed, UNKNOWN while it runs, else SUCCESS.
   */
  @NotNull
  public Status getStatus() {
    String status = attributes.getOptionalString("status");
    if (error != null || hasError || "FAILED".equalsIgnoreCase(status)) {
      return Status.FAILED;
    }
    if (running || unfinished) {
      return Status.UNKNOWN;
    }
    return Status.SUCCESS;
  }
}
