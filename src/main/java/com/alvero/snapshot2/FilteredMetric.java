/*
 * Wraps a metric so that a subclass can zero it frame by frame. getCount and computeFor both ask
 * accepts first, so a rejected frame never reaches the delegate. Ratio, kind and staticness also
 * come from the delegate, so the filtered metric scales and formats like the one it wraps.
 */
package com.alvero.snapshot2;

import com.alvero.ui.ColumnCalculator;

import org.jetbrains.annotations.NotNull;

/**
 * A metric counted only in the frames that accepts lets through; in the others it is 0. Name,
 * description and format are the delegate's.
 */
public abstract class FilteredMetric extends Metric {
  @NotNull public final Metric delegate;

  protected FilteredMetric(@NotNull Metric delegate) {
    this.delegate = delegate;
  }

  /**
   * Receives getCount's node and computeFor's index; no thread is passed, so acceptance cannot
   * depend on the thread.
   */
  protected abstract boolean accepts(int frame);

  @NotNull
  @Override
  public String getName() {
    return delegate.getName();
  }

  @NotNull
  @Override
  public String getDescription() {
    return delegate.getDescription();
  }

  @Override
  public boolean isStatic() {
    return delegate.isStatic();
  }

  @Override
  public long getRatio() {
    return delegate.getRatio();
  }

  @Override
  public Kind getKind() {
    return delegate.getKind();
  }

  @NotNull
  @Override
  public ColumnCalculator.FormatMode getValueMode() {
    return delegate.getValueMode();
  }

  @Override
  public long getCount(int node) {
    return accepts(node) ? delegate.getCount(node) : 0;
  }

  @Override
  public long computeFor(ProfiledThread thread, int index) {
    return accepts(index) ? delegate.computeFor(thread, index) : 0;
  }
}
