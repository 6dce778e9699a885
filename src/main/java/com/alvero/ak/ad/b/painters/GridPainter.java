package com.alvero.ak.ad.b.painters;

import com.alvero.ui.KeyBindings;
import com.alvero.ui.laf.theme.Theme;
import com.alvero.ak.telemetry.RangePainter;
import com.alvero.ak.ad.graph.Chart;
import com.alvero.ak.ad.graph.TimelineView;
import com.alvero.ak.ad.graph.TrackLines;

import java.awt.Graphics2D;
import java.awt.Rectangle;

import javax.swing.Painter;

import org.jetbrains.annotations.NotNull;

/**
 * Paints chart grid lines.
 */
public final class GridPainter<RecordType> implements Painter {
  /**
   * While false, fixed track lines are skipped. When set, they are drawn too.
   */
  private boolean hideLines = false;

  public GridPainter() {}

  public final boolean isHideLines() {
    return hideLines;
  }

  public final void setHideLines(boolean hideLines) {
    this.hideLines = hideLines;
  }

  /**
   * Draws grid on specified graphics (horizontal tick marks)
   * @param g graphics
   * @param view chart view
   * @param w chart view width
   * @param h chart view height
   */
  public void drawGrid(@NotNull Graphics2D g, @NotNull TimelineView<RecordType> view, int w, int h) {
    Rectangle clipBounds = g.getClipBounds();
    // h and w are capped to the clip's far edges so lines stop where painting is clipped anyway.
    h = Math.min(clipBounds.y + clipBounds.height, h);
    w = Math.min(clipBounds.x + clipBounds.width, w);

    g.setColor(Theme.palette.gridLine);
    Chart<RecordType> m = view.getItem();
    TrackLines trackLines = m.getTrackLines();
    // The first line is skipped when a south component is present
    int i0 = (m.getSouthComponent() != null) ? 1 : 0;
    boolean skipFixedLines = !hideLines;
    int l = trackLines.count();
    for (int i = i0; i < l; i++) {
      if (skipFixedLines && trackLines.isFixed(i)) {
        continue;
      }
      int y = trackLines.getPosition(i);
      // Only lines within the vertical clip range are drawn, and a line at exactly h is included.
      if (y >= clipBounds.y && y <= h) {
        KeyBindings.drawHorizontalLine(g, clipBounds.x, y, w);
      }
    }

    // Range grid lines are painted after the track lines, on top of them.
    RangePainter.paintGridLines(g, view);
  }

  @Override
  public void paint(@NotNull Graphics2D g, @NotNull Object object, int width, int height) {
    drawGrid(g, (TimelineView<RecordType>)object, width, height);
  }
}
