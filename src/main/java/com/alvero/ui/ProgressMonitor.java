package com.alvero.ui;

import com.alvero.snapshot2.BitMarker;
import com.alvero.snapshot2.BitMarkerIterator;

import java.util.ArrayDeque;
import java.util.concurrent.CancellationException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Progress of the work running on the current thread, in percent, with a text and a cancel flag.
 * A ProgressTask binds one to its worker thread and shows it; elsewhere getInstance returns a
 * monitor nobody shows. Work reports in nested ranges: setRange maps 0..100 of the inner work onto
 * a part of the enclosing range, and finish returns to the enclosing range at the part's end.
 */
public class ProgressMonitor {
  private static final @NotNull ThreadLocal<ProgressMonitor> current = ThreadLocal.withInitial(ProgressMonitor::new);

  /** Ranges in absolute percent, innermost first; the whole task is the bottom entry. */
  private final @NotNull ArrayDeque<double[]> ranges = new ArrayDeque<>();
  private volatile double percent;
  private volatile @Nullable String text;
  private volatile boolean indeterminate;
  private volatile boolean cancelable;
  private volatile boolean canceled;

  public ProgressMonitor() {
    ranges.push(new double[]{0, 100});
  }

  public static @NotNull ProgressMonitor getInstance() {
    return current.get();
  }

  /**
   * Makes the monitor the current one of this thread (null restores a fresh unshown one).
   */
  static void setCurrent(@Nullable ProgressMonitor monitor) {
    if (monitor == null) current.remove();
    else current.set(monitor);
  }

  public synchronized void setRange(int fromPercent, int toPercent) {
    double[] outer = ranges.peek();
    double width = outer[1] - outer[0];
    double from = outer[0] + width * fromPercent / 100;
    ranges.push(new double[]{from, outer[0] + width * toPercent / 100});
    percent = from;
  }

  /**
   * Ends the innermost range, which counts as done.
   */
  public synchronized void finish() {
    if (ranges.size() > 1) percent = ranges.pop()[1];
  }

  /**
   * A range whose progress advances one step of count with each Counter.step().
   */
  public @NotNull Counter startSteps(int fromPercent, int toPercent, int count) {
    setRange(fromPercent, toPercent);
    return new Counter(count);
  }

  public synchronized void setProgress(long value, long max) {
    checkCanceled();
    double[] range = ranges.peek();
    double fraction = max <= 0 ? 1 : Math.max(0, Math.min(1, (double)value / max));
    percent = range[0] + (range[1] - range[0]) * fraction;
  }

  /**
   * Sets the progress within the current range, in percent.
   */
  public void setStep(int percentOfRange) {
    setProgress(percentOfRange, 100);
  }

  public void setText(@Nullable String text) {
    this.text = text;
  }

  public void setIndeterminate(boolean indeterminate) {
    this.indeterminate = indeterminate;
  }

  public void setCancelable(boolean cancelable) {
    this.cancelable = cancelable;
  }

  public synchronized void reset() {
    ranges.clear();
    ranges.push(new double[]{0, 100});
    percent = 0;
    text = null;
    indeterminate = false;
    canceled = false;
  }

  /**
   * Throws CancellationException once the user has canceled the task.
   */
  public void checkCanceled() {
    if (canceled) throw new CancellationException();
  }

  void cancel() {
    canceled = true;
  }

  public final boolean isCanceled() {
    return canceled;
  }

  public final int getPercent() {
    return (int)percent;
  }

  public final @Nullable String getText() {
    return text;
  }

  public final boolean isIndeterminate() {
    return indeterminate;
  }

  public final boolean isCancelable() {
    return cancelable;
  }

  /**
   * The set's indices in ascending order; the progress of the current range follows the
   * iteration.
   */
  public @NotNull NodeIterator iterate(@NotNull BitMarker set) {
    return new NodeIterator(set);
  }

  public final class NodeIterator {
    private final @NotNull BitMarkerIterator iterator;
    private final int count;
    private int done;
    private boolean fetched;
    private boolean hasValue;

    NodeIterator(@NotNull BitMarker set) {
      iterator = set.iterator();
      count = set.countSet();
    }

    public boolean hasNext() {
      if (!fetched) {
        hasValue = iterator.advance();
        fetched = true;
      }
      return hasValue;
    }

    public int next() {
      if (!hasNext()) throw new java.util.NoSuchElementException();
      fetched = false;
      // Reporting every 4096th element keeps the cost of progress out of tight loops.
      if ((++done & 0xFFF) == 0) setProgress(done, count);
      return iterator.getMyValue();
    }
  }

  public final class Counter {
    private final int count;
    private int done;

    Counter(int count) {
      this.count = count;
    }

    public void step() {
      setProgress(++done, count);
    }
  }
}
