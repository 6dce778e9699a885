package com.alvero.ak.ad.model;

import com.alvero.ak.telemetry.TimeUnit2;

import org.jetbrains.annotations.NotNull;

/**
 * Converts between durations in milliseconds and pixels at a fixed number of milliseconds per
 * pixel.
 */
public final class TimeConverter {
  private final double msPerPixel;

  public TimeConverter(double msPerPixel) {
    this.msPerPixel = msPerPixel > 0 ? msPerPixel : 1;
  }

  /**
   * The converter that shows duration in the given width; for 60000 ms in 600 px, 100 ms per px.
   */
  @NotNull
  public static TimeConverter fit(long duration, int pixels) {
    return new TimeConverter(pixels > 0 ? (double) Math.max(duration, 1) / pixels : 1);
  }

  public long pixelsToDuration(int pixels) {
    return Math.round(pixels * msPerPixel);
  }

  public int durationToPixels(long duration) {
    return (int) Math.round(duration / msPerPixel);
  }

  /**
   * The unit that labels 100 px of this scale need: 100 px of 50 ms each give SECONDS.
   */
  @NotNull
  public TimeUnit2 getDisplayUnit() {
    double section = msPerPixel * 100;
    if (section < 1000) {
      return TimeUnit2.MILLIS;
    }
    if (section < 60 * 1000) {
      return TimeUnit2.SECONDS;
    }
    if (section < 60 * 60 * 1000) {
      return TimeUnit2.MINUTES;
    }
    return TimeUnit2.HOURS;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof TimeConverter && ((TimeConverter) o).msPerPixel == msPerPixel;
  }

  @Override
  public int hashCode() {
    return Double.hashCode(msPerPixel);
  }
}
