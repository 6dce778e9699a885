package com.alvero.ak.ad.model;

import com.alvero.ui.telemetry.model.ScaleMode;

import org.jetbrains.annotations.NotNull;

/**
 * A choice of "Scale Graphs to": a fixed time for each 100 pixels of the time axis, or fitting the
 * whole recorded time into the visible width.
 */
public final class RadioOption {
  @NotNull
  public static final RadioOption FIT = new RadioOption("Fit to window", ScaleMode.DYNAMIC, 10 * 1000);
  @NotNull
  public static final RadioOption DEFAULT = new RadioOption("10 seconds per 100 pixels", ScaleMode.STATIC, 10 * 1000);
  @NotNull
  public static final RadioOption[] ALL = {
    FIT,
    new RadioOption("1 second per 100 pixels", ScaleMode.STATIC, 1000),
    DEFAULT,
    new RadioOption("1 minute per 100 pixels", ScaleMode.STATIC, 60 * 1000),
    new RadioOption("10 minutes per 100 pixels", ScaleMode.STATIC, 10 * 60 * 1000),
    new RadioOption("1 hour per 100 pixels", ScaleMode.STATIC, 60 * 60 * 1000),
  };

  @NotNull
  private final String name;
  @NotNull
  private final ScaleMode mode;
  /**
   * Milliseconds shown by 100 pixels.
   */
  private final long interval;
  @NotNull
  private final TimeConverter converter;

  private RadioOption(@NotNull String name, @NotNull ScaleMode mode, long interval) {
    this.name = name;
    this.mode = mode;
    this.interval = interval;
    this.converter = new TimeConverter(interval / 100.0);
  }

  @NotNull
  public String getName() {
    return name;
  }

  @NotNull
  public ScaleMode getMode() {
    return mode;
  }

  /**
   * The time 100 pixels cover; a fitted scale uses it until the width is known.
   */
  public long getInterval() {
    return interval;
  }

  @NotNull
  public TimeConverter getConverter() {
    return converter;
  }

  @Override
  public String toString() {
    return name;
  }
}
