package com.alvero.ak.ad.b.painters;

import com.alvero.ui.laf.theme.Theme;
import com.alvero.ak.ad.graph.Chart;
import com.alvero.ak.ad.graph.RegionTracker;
import com.alvero.ak.ad.graph.TimelineView;

import java.awt.Graphics2D;
import java.awt.Rectangle;

import javax.swing.Painter;

import org.jetbrains.annotations.NotNull;

/**
 * Shows the selection rectangle of the chart's region tracker.
 */
public final class SelectionRectPainter<RecordType> implements Painter {
  public SelectionRectPainter() {}

  /**
   * Draws selection rect on specified graphics
   * @param g graphics
   * @param view chart view
   * @param w chart view width
   * @param h chart view height
   */
  public void drawSelectionRect(@NotNull Graphics2D g, @NotNull TimelineView<?> view, int w, int h) {
    Chart<?> m = view.getItem();
    RegionTracker regionTracker = m.getRegionTracker();
    // Nothing is drawn without a tracker or a hit area.
    if (regionTracker == null) {
      return;
    }
    Rectangle r = regionTracker.hitArea;
    if (r == null) {
      return;
    }
    // intersection returns a new Rectangle, so hitArea stays unchanged. A disjoint clip yields an
    // empty or negative size, which the check below filters out.
    r = r.intersection(g.getClipBounds());
    if (r.width > 0 && r.height > 0) {
      g.setColor(Theme.palette.selectionFill);
      g.fillRect(r.x, r.y, r.width, r.height);
    }
  }

  @Override
  public void paint(@NotNull Graphics2D g, @NotNull Object object, int width, int height) {
    // object must be a TimelineView, otherwise the cast throws.
    drawSelectionRect(g, (TimelineView<?>)object, width, height);
  }
}
