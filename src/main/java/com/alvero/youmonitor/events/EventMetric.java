/*
 * Computes and renders start-time and duration cells for event tree rows, with subclasses choosing
 * through isInclusive whether times come from the parent EventGroup's view of the child or from
 * the event itself. getStartTime and getDuration are the single source for these values, used both
 * by the sort comparators and by the two cell renderers, so the sort order matches what is shown.
 * In inclusive mode, rows whose parent is a LogEvent render blank.
 */
package com.alvero.youmonitor.events;

import com.alvero.ak.table.CellContext;
import com.alvero.ak.table.CellEditorFactory;
import com.alvero.ak.table.TreeModel2;
import com.alvero.ui.table.renderers.TextWithBarRenderer;
import com.alvero.ui.CellRendererBase;
import com.alvero.ak.telemetry.ValueFormatter;
import com.alvero.util.Assertions;
import com.alvero.youmonitor.LogEvent;
import com.alvero.youmonitor.repository.Session2;

import java.util.Comparator;

import org.jetbrains.annotations.NotNull;

public abstract class EventMetric<E extends EventNode> {
  /**
   * Column header and tooltip texts for the start and duration columns.
   */
  @NotNull
  public static final String startLabel = "Start";
  @NotNull
  public static final String startDescription = "Event start time (time passed since the beginning of the very first event)";
  @NotNull
  public static final String durationLabel = "Duration";
  @NotNull
  public static final String durationDescription = "Event duration";

  /**
   * When true, times come from the parent EventGroup whenever the row has one.
   */
  public abstract boolean isInclusive();

  long getStartTime(@NotNull TreeModel2<E> model, @NotNull E event) {
    if (this.isInclusive()) {
      EventNode parent = model.getParent(event);
      if (parent instanceof EventGroup) {
        return ((EventGroup) parent).getChildStartTime(event);
      }
    }
    return event.getStartTime();
  }

  /**
   * The position is checked only on the fallback path, which needs INCLUSIVE; the EventGroup path
   * ignores it.
   */
  long getDuration(@NotNull TimeInclusion position, @NotNull TreeModel2<E> model, @NotNull E event) {
    if (this.isInclusive()) {
      EventNode parent = model.getParent(event);
      if (parent instanceof EventGroup) {
        return ((EventGroup) parent).getChildDuration(event);
      }
    }

    if (position != TimeInclusion.INCLUSIVE) {
      Assertions.assertionFailed();
    }
    return event.getDuration();
  }

  /**
   * Orders rows by the same start time that createIndexedLayer displays.
   */
  public Comparator<E> byStartTime(@NotNull TreeModel2<E> model) {
    return Comparator.comparingLong(x -> this.getStartTime(model, x));
  }

  public Comparator<E> byDuration(@NotNull TimeInclusion position, @NotNull TreeModel2<E> model) {
    return Comparator.comparingLong(x -> this.getDuration(position, model, x));
  }

  /**
   * Renderer that shows a row's duration as seconds text plus a bar, with absoluteFixedTime passed
   * to the bar as the reference value.
   */
  @NotNull
  public CellEditorFactory<E> createLayer(@NotNull TimeInclusion position, @NotNull TreeModel2<E> model, long absoluteFixedTime) {
    return new TextWithBarRenderer<E>() {
      @Override
      protected void updateCell(@NotNull CellContext<? extends E> ctx) {
        long time = this.getTime((E) ctx.value);
        // A negative time marks a blank row, so neither the text nor the bar is set.
        if (time < 0) {
          return;
        }

        this.label.setText(ValueFormatter.formatSeconds(time));
        this.bar.setValue(time, this.getFixedTime());
      }

      private long getTime(@NotNull E event) {
        // rows nested directly under a log event show no value in inclusive mode
        if (EventMetric.this.isInclusive() && model.getParent(event) instanceof LogEvent) {
          return -1;
        } else {
          return EventMetric.this.getDuration(position, model, event);
        }
      }

      private long getFixedTime() {
        return absoluteFixedTime;
      }
    };
  }

  @NotNull
  public CellRendererBase<E> createIndexedLayer(@NotNull Session2 session, @NotNull TreeModel2<E> model) {
    return new CellRendererBase<E>() {
      @Override
      protected final void render(@NotNull CellContext<? extends E> ctx) {
        long time = this.getTime((E) ctx.value);
        if (time < 0) {
          return;
        }

        // The start time is converted to session-relative time before it is formatted as seconds.
        long relativeTime = session.toRelativeTime(time);
        if (relativeTime < 0) {
          Assertions.assertionFailed();
        }
        this.setText(ValueFormatter.formatSeconds(relativeTime));
      }

      private long getTime(@NotNull E event) {
        // Applies the same blank-row rule as createLayer's getTime, written as its negation.
        if (!EventMetric.this.isInclusive() || !(model.getParent(event) instanceof LogEvent)) {
          return EventMetric.this.getStartTime(model, event);
        }
        return -1;
      }

      @Override
      @NotNull
      public final CellEditorFactory.Alignment getAlignment() {
        return CellEditorFactory.Alignment.RIGHT;
      }
    };
  }
}
