package com.alvero.ak.ad.b.overlay;

import com.alvero.ui.Spacing;
import com.alvero.ak.ad.cache.AbstractRangeDragger;
import com.alvero.ak.ad.cache.IndexRef;
import com.alvero.ak.ad.graph.Chart;
import com.alvero.ak.ad.graph.TimelineView;
import com.alvero.ak.ad.model.HoverResult;

import java.awt.event.MouseEvent;

import javax.swing.JViewport;
import javax.swing.SwingUtilities;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Scrolls chart when the mouse is near the edge of the chart.
 * Handles mouse dragging to select new focus range.
 */
public final class TimelineScrollHandler<RecordType> extends AbstractRangeDragger {
  /**
   * createRangeOnDrag stores the mouse event that produced the drag result under this key.
   */
  @NotNull
  public static final HoverResult.DataKey<MouseEvent> mouseEventKey = new HoverResult.DataKey<MouseEvent>();
  /**
   * createRangeOnDrag stores the chart model itself under this key.
   */
  @NotNull
  public static final HoverResult.DataKey<Chart<?>> recordKey = new HoverResult.DataKey<Chart<?>>();
  @NotNull
  private final Chart<RecordType> model;

  /**
   * @param model chart
   */
  public TimelineScrollHandler(@NotNull Chart<RecordType> model) {
    // The dragger enforces the chart option's minimum range as the smallest selectable span.
    super(model.getViewport(), model.getAxis(), model.getSelectionModel(), model.getHighlightModel());
    this.model = model;
  }

  /** Gets time at screen coordinate */
  @Override
  protected long xToTime(int x) {
    TimelineView<RecordType> view = model.getView();
    // x is in getComponent() coordinates, but the axis maps view coordinates. Without this
    // conversion the time would be off by the viewport's scroll position.
    int x2 = SwingUtilities.convertPoint(getComponent(), x, 0, view).x;
    return model.getAxis().xToTime(x2);
  }

  /** Whether X is near the beginning of the chart in screen coordinates */
  @Override
  protected boolean isBeforeStart(int x) {
    // The edge zone is 1.5 scaled units wide. It is inclusive at the start, while isAfterEnd uses
    // a strict comparison.
    return x <= Spacing.scale(1.5);
  }

  /** Whether X is near the end of the chart in screen coordinates */
  @Override
  protected boolean isAfterEnd(int x) {
    return x > model.getViewport().getWidth() - Spacing.scale(1.5);
  }

  /** Whether we can scroll chart backward */
  @Override
  protected boolean canPanForward() {
    // True while the viewport is scrolled away from the view's left edge.
    return model.getViewport().getViewPosition().x > 0;
  }

  /** Whether we can scroll chart forward */
  @Override
  protected boolean canPanBackward() {
    JViewport viewport = model.getViewport();
    // True while the viewport's right edge is still left of the view's right edge.
    return viewport.getViewPosition().x + viewport.getWidth() < model.getView().getWidth();
  }

  /** Shifts range by the specified time offset */
  @Override
  protected void shiftRange(long shift) {
    // Viewport origin in view coordinates, i.e. the time at the left visible edge. The new center
    // is that time plus the shift, clamped.
    int x = SwingUtilities.convertPoint(model.getViewport(), 0, 0, model.getView()).x;
    long time = timeScale.xToTime(x) + shift;
    time = clampTime(time);
    model.getController().scrollTo(time);
  }

  /**
   * Gets record index for the specified time
   * @param time time
   * @return record index or -1 if time is out of range
   */
  private int indexAt(long time) {
    // indexOfTime is only consulted for times inside the scale's range. Anything outside maps to
    // -1.
    if (timeScale.contains(time)) {
      return model.indexOfTime(time);
    }
    return -1;
  }

  /**
   * Creates result for mouse press position
   * @param e mouse press event
   * @param time mouse click position
   * @return result or null if time is out of range
   */
  @Override
  @Nullable
  public HoverResult createRangeOnPress(@NotNull MouseEvent e, long time) {
    int index = indexAt(time);
    if (index == -1) {
      return null;
    }
    // Maps the chart position to the record index expected by IndexRef.
    int recordIndex = model.getColumn().getRecordIndex(index);
    return IndexRef.create(model.getRecordSource(), recordIndex);
  }

  /**
   * Creates result for current mouse position while dragging
   * @param e mouse event
   * @param time mouse position
   * @return result or null if time is out of range
   */
  @Override
  @Nullable
  public HoverResult createRangeOnDrag(@NotNull MouseEvent e, long time) {
    int index = indexAt(time);
    if (index == -1) {
      return null;
    }
    // The result carries the record's time, not the mouse time, so drag results snap to records.
    long recordTime = model.getColumn().getTimestamp(index);
    HoverResult res = new HoverResult(recordTime);
    res.put(recordKey, model);
    res.put(mouseEventKey, e);
    return res;
  }
}
