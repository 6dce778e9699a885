/*
 * Repaints only the part of a view that a selection change touches. On each change while the view
 * is showing, it asks RangePainter for the bounds covering the old and new selections on the
 * container's time scale, then repaints that rectangle.
 */
package com.alvero.ak.telemetry;

import com.alvero.ak.ad.model.SelectionModel;

import java.awt.Rectangle;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ComponentRepaintHandler implements SelectionModel.SelectionListener {
  @NotNull
  private final TimeRuler container;
  @NotNull
  private final JComponent view;

  public ComponentRepaintHandler(@NotNull TimeRuler container, @NotNull JComponent view) {
    this.container = container;
    this.view = view;
  }

  private void repaintRegion(@Nullable Rectangle rectangle) {
    if (rectangle != null) {
      // The bounds arrive in container coordinates; only x is converted into the view's space,
      // while y, width and height are kept.
      rectangle.x = SwingUtilities.convertPoint(container, rectangle.x, 0, view).x;
      view.repaint(rectangle);
    }
  }

  @Override
  public void selectionChanged(@NotNull SelectionModel.SelectionEvent event) {
    if (view.isShowing()) {
      repaintRegion(
        RangePainter.rangeBounds(view, container.getTimeScale(), event.getPreviousSelection(), event.getCurrentSelection()));
    }
  }
}
