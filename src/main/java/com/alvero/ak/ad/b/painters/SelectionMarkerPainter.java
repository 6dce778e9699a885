package com.alvero.ak.ad.b.painters;

import com.alvero.ui.laf.theme.Theme;
import com.alvero.ak.ad.graph.MarkerShape;
import com.alvero.ak.ad.graph.TimelineView;
import com.alvero.ak.ad.model.RecordColumn;

import java.awt.Graphics2D;

import javax.swing.Painter;

import org.jetbrains.annotations.NotNull;

/**
 * Paints a marker at the first record of a graph.
 */
public final class SelectionMarkerPainter<RecordType> implements Painter {
  @NotNull
  private final MarkerShape marker = new MarkerShape();

  public SelectionMarkerPainter() {}

  /**
   * Paints selection marker
   * @param g graphics
   * @param view chart view
   * @param w chart view width
   * @param h chart view height
   */
  public void drawSelectionMarker(@NotNull Graphics2D g, @NotNull TimelineView<?> view, int w, int h) {
    RecordColumn records = view.getItem().getColumn();
    // Nothing is drawn for empty records or when the source's first index is 0.
    if (records.size() == 0 || records.getRecords().getFirstIndex() == 0) {
      return;
    }
    // The marker sits one pixel left of the first record's offset.
    int x = view.getPixelOffset(0) - 1;
    // If that x lies left of the clip, the marker is skipped entirely rather than partly drawn.
    if (x < g.getClipBounds().x) {
      return;
    }
    // The marker spans the full height, h - 1.
    marker.setBounds(x, 0, h - 1);
    // fill
    marker.setFilled(true);
    // Fill is drawn before the stroke so the outline ends up on top.
    g.setColor(Theme.palette.markerFill);
    g.fill(marker);
    // stroke
    marker.setFilled(false);
    g.setColor(Theme.palette.markerStroke);
    g.draw(marker);
  }

  @Override
  public void paint(@NotNull Graphics2D g, @NotNull Object object, int width, int height) {
    drawSelectionMarker(g, (TimelineView<?>)object, width, height);
  }
}
