/*
 * Keeps a path that is rebuilt whenever the position, height or fill mode changes; every Shape
 * method passes through to that path, so drawing, bounds and hit tests all follow the last setter
 * call. The path is empty until setBounds or setFilled is first called.
 */
package com.alvero.ak.ad.graph;

import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * A flag marking a point of the time axis: a small triangle at the top of a vertical line. Filled,
 * it is the triangle alone; unfilled, the triangle's outline and the line.
 */
public final class MarkerShape implements Shape {
  private static final int FLAG_SIZE = 6;

  private final Path2D.Float path = new Path2D.Float();
  private int x;
  private int y;
  private int height;
  private boolean filled;

  public void setBounds(int x, int y, int height) {
    this.x = x;
    this.y = y;
    this.height = height;
    rebuild();
  }

  public void setFilled(boolean filled) {
    this.filled = filled;
    rebuild();
  }

  /**
   * The triangle points right from the line: for x 10 and y 0 its corners are (10,0), (16,3) and
   * (10,6).
   */
  private void rebuild() {
    path.reset();
    path.moveTo(x, y);
    path.lineTo(x + FLAG_SIZE, y + FLAG_SIZE / 2.0);
    path.lineTo(x, y + FLAG_SIZE);
    path.closePath();
    if (!filled) {
      // The line is a second, open subpath from the triangle's lower corner down to y plus height;
      // filling it adds no area, so only the outline drawing shows it.
      path.moveTo(x, y + FLAG_SIZE);
      path.lineTo(x, y + height);
    }
  }

  @Override
  public Rectangle getBounds() {
    return path.getBounds();
  }

  @Override
  public Rectangle2D getBounds2D() {
    return path.getBounds2D();
  }

  @Override
  public boolean contains(double x, double y) {
    // Containment works on the path's area, so the open line adds nothing to what a point hit
    // finds.
    return path.contains(x, y);
  }

  @Override
  public boolean contains(Point2D p) {
    return path.contains(p);
  }

  @Override
  public boolean intersects(double x, double y, double w, double h) {
    return path.intersects(x, y, w, h);
  }

  @Override
  public boolean intersects(Rectangle2D r) {
    return path.intersects(r);
  }

  @Override
  public boolean contains(double x, double y, double w, double h) {
    return path.contains(x, y, w, h);
  }

  @Override
  public boolean contains(Rectangle2D r) {
    return path.contains(r);
  }

  @Override
  public PathIterator getPathIterator(AffineTransform at) {
    return path.getPathIterator(at);
  }

  @Override
  public PathIterator getPathIterator(AffineTransform at, double flatness) {
    return path.getPathIterator(at, flatness);
  }
}
