package com.alvero.ak.ad.b.painters;

import com.alvero.ui.laf.theme.Theme;
import com.alvero.ak.ad.graph.TimelineView;

import java.awt.Graphics2D;
import java.awt.Rectangle;

import javax.swing.Painter;

import org.jetbrains.annotations.NotNull;

/**
 * Paints opaque background for renderer.
 */
public final class OpaqueBackgroundPainter<RecordType> implements Painter {
  public OpaqueBackgroundPainter() {}

  /**
   * Paints the background of the clip area if the view is opaque
   * @param g graphics
   * @param view chart view
   * @param w chart view width
   * @param h chart view height
   */
  public void drawOpaqueBackground(@NotNull Graphics2D g, @NotNull TimelineView<?> view, int w, int h) {
    // Non-opaque views are left untouched. The fill covers only the clip bounds, and w and h are
    // not used.
    if (view.isOpaque()) {
      Rectangle r = g.getClipBounds();
      g.setColor(Theme.palette.getBackground());
      g.fillRect(r.x, r.y, r.width, r.height);
    }
  }

  @Override
  public void paint(@NotNull Graphics2D g, @NotNull Object object, int width, int height) {
    // object must be a TimelineView, otherwise the cast throws.
    drawOpaqueBackground(g, (TimelineView<?>)object, width, height);
  }
}
