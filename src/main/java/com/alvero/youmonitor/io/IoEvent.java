/*
 * An event whose value is the byte count from its "bytes" attribute, 0 by default; KIND ties the
 * class to MetricKind.IO.
 */
package com.alvero.youmonitor.io;

import com.alvero.youmonitor.LogEvent;
import com.alvero.youmonitor.MetricKind;
import com.alvero.youmonitor.attributes.Attributes;

import org.jetbrains.annotations.NotNull;

/**
 * Bytes the event read and wrote.
 */
public class IoEvent extends LogEvent {
  public IoEvent(@NotNull String type, long time, @NotNull Attributes attributes) {
    super(type, time, attributes);
  }

  @NotNull
  public static final MetricKind KIND = MetricKind.IO;

  public long getValue() {
    return attributes.getLongOrDefault("bytes", 0);
  }
}
