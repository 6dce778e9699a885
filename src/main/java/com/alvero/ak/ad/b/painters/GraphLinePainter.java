/*
 * Paints every chart series inside the clip in several passes. First come translucent area fills
 * for stacked series, then stroked outlines for series that are not filled. After that come 3x3
 * point markers, then horizontal steps for filled series, and then vertical joins for filled
 * series that are not stacked. A single walk over the records, starting just left of the clip,
 * appends each series' y position to that series' GraphShape. The later passes read only those
 * shapes. The composite, stroke and antialiasing hint are restored after their passes.
 */
package com.alvero.ak.ad.b.painters;

import com.alvero.ui.KeyBindings;
import com.alvero.ui.laf.paint.PainterGraphics;
import com.alvero.ak.telemetry.TimelineUtil;
import com.alvero.ak.ad.graph.Chart;
import com.alvero.ak.ad.graph.ChartSeries;
import com.alvero.ak.ad.graph.GraphShape;
import com.alvero.ak.ad.graph.TimelineView;
import com.alvero.ak.ad.model.Axis;
import com.alvero.ak.ad.model.RecordColumn;
import com.alvero.util.Assertions;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.util.List;

import javax.swing.Painter;

import org.jetbrains.annotations.NotNull;

/**
 * Paints lines for graph series.
 */
public final class GraphLinePainter<RecordType> implements Painter {
  /**
   * 30% opacity source-over composite, used only while the area polygons are filled.
   */
  @NotNull
  private static final AlphaComposite shadeComposite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, .3f);

  public GraphLinePainter() {
  }

  /**
   * Draws graph series on specified graphics
   * @param g graphics
   * @param view chart view
   * @param w chart view width
   * @param h chart view height
   */
  public void drawSeries(@NotNull Graphics2D g, @NotNull TimelineView<? extends RecordType> view, int w, int h) {
    Chart model = view.getItem();
    List<ChartSeries> lines = model.getSeries();
    int count = lines.size();
    if (count == 0) {
      return;
    }
    RecordColumn records = model.getColumn();
    int n = records.size();
    if (n == 0) {
      return;
    }

    Axis timeline = model.getAxis();

    // Skip records before clip area
    PainterGraphics pg = new PainterGraphics(g);
    Rectangle clip = pg.getClipBounds();
    long time0 = timeline.xToTime(clip.x);
    // A negative index from the nearest-index search triggers an assertion failure.
    int i0 = TimelineUtil.findNearestIndex(records, time0);
    if (i0 < 0) {
      Assertions.fail();
    }
    // Steps back to the first record that lies strictly before the clip's left time, or to index
    // 0. This makes the segment entering the clip from the left get drawn too.
    while (i0 > 0 && records.getTimestamp(i0) >= time0) {
      --i0;
    }

    List<GraphShape> shapes = model.getShapes();
    // Series and shapes are matched by list index, so both lists must have the same length.
    if (lines.size() != shapes.size()) {
      Assertions.fail();  // consistency check
    }
    for (int i = 0, shapesSize = shapes.size(); i < shapesSize; i++) {
      GraphShape shape = shapes.get(i);
      // Gives each shape i0 as its offset. The marker and step passes later turn shape point
      // numbers back into record indexes with shiftIndex.
      shape.setOffset(i0);
    }

    Object aa = pg.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
    pg.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    Composite alpha = pg.getComposite();
    int beginX = view.getPixelOffset(i0);
    int[] pos0 = new int[count];
    view.computePositions(i0, pos0);
    for (int i = 0; i < pos0.length; i++) {
      shapes.get(i).add(pos0[i]);
    }
    int[] pos1 = new int[count];
    pg.setComposite(shadeComposite);
    int clipRight = clip.x + clip.width;
    int[] xs = new int[4];
    int[] ys = new int[4];
    // Stops at the last record or once a segment starts past the clip's right edge. The record
    // that crosses the edge is still added, so lines reach the boundary.
    for (int i = i0 + 1; i < n && beginX <= clipRight; i++) {
      int endX = view.getPixelOffset(i);
      view.computePositions(i, pos1);
      for (int j = 0; j < pos1.length; j++) {
        shapes.get(j).add(pos1[j]);
      }

      // area
      int prevTop = h;
      int prevBottom = h;
      for (int j = 0; j < count; j++) {
        ChartSeries s = lines.get(j);
        if (!s.style.isStacked()) {
          continue;
        }
        int top0 = prevTop;
        // Filled series use the new value at beginX too, giving a flat step top. Other series
        // slope from pos0 to pos1.
        int top1 = s.style.isFilled() ? pos1[j] : pos0[j];
        prevTop = top1;
        int bottom1 = pos1[j];
        int bottom0 = prevBottom;
        prevBottom = bottom1;

        xs[0] = beginX;
        ys[0] = top0;
        xs[1] = beginX;
        ys[1] = top1;
        xs[2] = endX;
        ys[2] = bottom1;
        xs[3] = endX;
        ys[3] = bottom0;

        pg.setColor(s.color);
        pg.fillPolygon(xs, ys, 4);
      }

      beginX = endX;
      // Swaps the arrays so the current positions become the next segment's start, with no new
      // allocation.
      int[] t = pos0;
      pos0 = pos1;
      pos1 = t;
    }

    pg.setComposite(alpha);
    Stroke oldStroke = pg.getStroke();
    try {
      for (int j = 0; j < count; ++j) {
        ChartSeries s = lines.get(j);
        if (s.style.isFilled()) {
          continue;
        }
        Stroke ns = s.getStroke();
        // Without an explicit stroke, the series width is used with butt caps and miter joins.
        pg.setStroke(ns != null ? ns : new BasicStroke(s.getStrokeWidth(), BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER));
        pg.setColor(s.color);
        pg.draw(shapes.get(j));
      }
    } finally {
      pg.setStroke(oldStroke);
    }

    // Show markers
    pg.apply();
    for (int j = 0; j < count; ++j) {
      ChartSeries s = lines.get(j);
      if (s.style.isFilled() || !s.hasMarkers()) {
        continue;
      }
      GraphShape shape = shapes.get(j);
      pg.setColor(s.color);
      for (int i = 0, ns = shape.size(); i < ns; ++i) {
        // Subtracting 1 centers the 3x3 marker on the point.
        int x = view.getPixelOffset(shape.shiftIndex(i)) - 1;
        int y = shape.getValue(i) - 1;
        pg.fillRect(x, y, 3, 3);  // draw marker
      }
    }
    // Step curves
    for (int j = 0; j < count; ++j) {
      ChartSeries s = lines.get(j);
      if (!s.style.isFilled()) {
        continue;
      }
      GraphShape p = shapes.get(j);
      int pointCount = p.size();
      // A step needs a previous x, so a shape with fewer than two points draws nothing.
      if (pointCount < 2) {
        continue;
      }
      pg.setColor(s.color);
      int t = (int)s.getStrokeWidth();
      int prevX = view.getPixelOffset(p.shiftIndex(0));
      for (int i = 1; i < pointCount; ++i) {
        int x = view.getPixelOffset(p.shiftIndex(i));
        int y = p.getValue(i);
        // Point i is drawn as a bar t pixels thick at its own y, from point i-1's x to its own x.
        pg.fillRect(prevX, y, x - prevX, t);
        prevX = x;
      }
    }
    // Vertical segments of step curves without area
    for (int j = 0; j < count; ++j) {
      ChartSeries s = lines.get(j);
      if (!s.style.isFilled() || s.style.isStacked()) {
        continue;
      }
      GraphShape p = shapes.get(j);
      int pointCount = p.size();
      if (pointCount < 2) {
        continue;
      }
      pg.setColor(s.color);
      int t = (int)s.getStrokeWidth();
      int i = 0;
      int i1 = p.shiftIndex(i);
      int prevX = view.getPixelOffset(i1);
      // Both branches leave i at 1. When the first point maps to record 0, prevY takes point 1's
      // value, so the first join runs from a y to the same y.
      int prevY = i1 > 0 ? p.getValue(i++) : p.getValue(++i);
      for (; i < pointCount; ++i) {
        int y = p.getValue(i);
        if (prevY > y) {
          // When the step rises (prevY > y), the start moves down by t-1 so the join covers the
          // full bar thickness. For example, t=3, prevY=50 and y=30 gives a join from 52 to 30.
          prevY += t - 1;
        }
        KeyBindings.drawVerticalLine(pg, prevX, prevY, y);
        prevX = view.getPixelOffset(p.shiftIndex(i));
        prevY = y;
      }
    }

    pg.setRenderingHint(RenderingHints.KEY_ANTIALIASING, aa);
  }

  @Override
  public void paint(@NotNull Graphics2D g, @NotNull Object object, int width, int height) {
    // The object must be a TimelineView; anything else throws ClassCastException.
    drawSeries(g, (TimelineView)object, width, height);
  }
}
