/*
 * Formats time ruler labels as clock times taken from the telemetry source, in the display unit of
 * the ruler's current time scale.
 */
package com.alvero.ak.telemetry;

import com.alvero.snapshot2.RecordSource;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SampleFormatter implements TimeRuler.LabelFormatter {
  @NotNull private final RecordSource<?> telemetry;
  @NotNull private final TimeRuler host;

  public SampleFormatter(@NotNull RecordSource<?> telemetry, @NotNull TimeRuler host) {
    this.telemetry = telemetry;
    this.host = host;
  }

  @Nullable
  @Override
  public String format(long mark, int index) {
    // The tick at index 0 gets no label (null); every later tick is formatted.
    if (index > 0) {
      TimeUnit2 timeUnit = host.getTimeScale().getConverter().getDisplayUnit();
      return TimelineUtil.formatClockTime(telemetry, mark, timeUnit);
    }
    return null;
  }
}
