package com.alvero.ak.ad.model;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;

/**
 * The horizontal time axis of a chart: maps times in milliseconds to pixels and back. Pixel 0 lies
 * margin pixels before the start time. A negative size makes the width follow the time range
 * through the converter; a fixed size fits the time range into the visible width.
 */
public final class Axis {
  @NotNull
  private final ArrayList<Listener> listeners = new ArrayList<>();
  @NotNull
  private TimeConverter converter = RadioOption.DEFAULT.getConverter();
  private long startTime;
  private long endTime;
  private int size = -1;
  private int margin = 5;

  @NotNull
  public TimeConverter getConverter() {
    return converter;
  }

  public void setConverter(@NotNull TimeConverter converter) {
    if (converter.equals(this.converter)) {
      return;
    }
    this.converter = converter;
    fireChanged();
  }

  public void setMargin(int margin) {
    this.margin = margin;
    if (size >= 0) {
      fit();
    }
    fireChanged();
  }

  /**
   * Sets the recorded time range; a fitted axis rescales to keep it within its width.
   */
  public void setBounds(@NotNull HoverResult range) {
    if (range.start == startTime && range.end == endTime) {
      return;
    }
    int oldEndX = toX(endTime);
    startTime = range.start;
    endTime = range.end;
    if (size >= 0) {
      fit();
      fireChanged();
    } else {
      int newEndX = toX(endTime);
      for (Listener listener : new ArrayList<>(listeners)) {
        listener.rangeChanged(Math.min(oldEndX, newEndX), Math.max(oldEndX, newEndX));
      }
    }
  }

  public long getStartTime() {
    return startTime;
  }

  @NotNull
  public HoverResult getTotalRange() {
    return new HoverResult(startTime, endTime);
  }

  public boolean contains(long time) {
    return startTime <= time && time <= endTime;
  }

  /**
   * Width in pixels: the fixed size, or the time range at the converter's scale plus both margins.
   */
  public int getSize() {
    return size >= 0 ? size : converter.durationToPixels(endTime - startTime) + 2 * margin;
  }

  /**
   * A negative size makes the width follow the time range; any other fits the range into it.
   */
  public void setSize(int size) {
    this.size = size;
    if (size >= 0) {
      fit();
    }
    fireChanged();
  }

  /**
   * The visible width, which a fitted axis fills.
   */
  public void setViewWidth(int width) {
    if (size >= 0 && width != size) {
      setSize(width);
    }
  }

  private void fit() {
    converter = TimeConverter.fit(endTime - startTime, size - 2 * margin);
  }

  public int toX(long time) {
    return margin + converter.durationToPixels(time - startTime);
  }

  public long xToTime(int x) {
    return startTime + converter.pixelsToDuration(x - margin);
  }

  public void addListener(@NotNull Listener listener) {
    listeners.add(listener);
  }

  public void removeListener(@NotNull Listener listener) {
    listeners.remove(listener);
  }

  private void fireChanged() {
    for (Listener listener : new ArrayList<>(listeners)) {
      listener.changed(this);
    }
  }

  public interface Listener {
    /**
     * The scale, margin or size changed, so every pixel may have moved.
     */
    default void changed(@NotNull Axis axis) {
    }

    /**
     * The time range grew or shrank at its end, which moved between the two pixels.
     */
    default void rangeChanged(int startX, int endX) {
    }
  }
}
