/*
 * Wraps a Graphics2D and forwards every drawing, state and transform call to it unchanged, so
 * anything painted through it lands on the wrapped Graphics at once. The constructor snapshots
 * color, paint, stroke, font, composite, hints and clip through saveState. restore writes that
 * snapshot back, and calling saveState again moves the point that restore returns to. The
 * transform and the paint or XOR mode are not in the snapshot, so code that translates, scales or
 * switches modes has to undo that itself.
 */
package com.alvero.ui.laf.paint;

import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;

import org.jetbrains.annotations.NotNull;

/**
 * Paints straight onto the Graphics it wraps, and remembers that Graphics' state (color, paint,
 * stroke, font, composite, rendering hints, clip) so that restore puts it back.
 */
public class PainterGraphics extends Graphics2D {
  /**
   * The only drawing target; every override below forwards to it.
   */
  private final @NotNull Graphics2D g;
  /**
   * Snapshot fields written only by saveState and read only by restore.
   */
  private Color savedColor;
  private Paint savedPaint;
  private Stroke savedStroke;
  private Font savedFont;
  private Composite savedComposite;
  private RenderingHints savedHints;
  private Shape savedClip;

  public PainterGraphics(final @NotNull Graphics g) {
    // Cast without a check, so a Graphics that is not a Graphics2D throws ClassCastException here.
    this.g = (Graphics2D)g;
    // The snapshot is taken at once, so restore is valid straight after construction and returns
    // to the state the caller handed in.
    saveState();
  }

  public final @NotNull Graphics2D getGraphics() {
    // Returns the wrapped object itself; a change made on it is the same as a change made through
    // this wrapper.
    return g;
  }

  /**
   * Remembers the current state as the one restore returns to.
   */
  public final void saveState() {
    savedColor = g.getColor();
    savedPaint = g.getPaint();
    savedStroke = g.getStroke();
    savedFont = g.getFont();
    savedComposite = g.getComposite();
    // Cloned so that later hint changes cannot alter the snapshot, whatever getRenderingHints
    // itself returns.
    savedHints = (RenderingHints)g.getRenderingHints().clone();
    // getClip gives the clip in the current user space; null means no clip, and restore sets that
    // back as no clip.
    savedClip = g.getClip();
  }

  public final void restore() {
    // Color is set before paint because setColor also replaces the paint; in the other order a
    // saved gradient paint would be lost.
    g.setColor(savedColor);
    g.setPaint(savedPaint);
    g.setStroke(savedStroke);
    g.setFont(savedFont);
    g.setComposite(savedComposite);
    // setRenderingHints replaces the whole hint set, so hints added after saveState are dropped
    // too, not only the ones that changed.
    g.setRenderingHints(savedHints);
    // The clip is applied in the user space of whatever transform is current, which restore does
    // not reset; it matches the saved clip only if the transform is the same as at saveState.
    g.setClip(savedClip);
  }

  /**
   * Changes are made on the wrapped Graphics at once; there is nothing pending to apply.
   */
  public final void apply() {
  }

  public final void enableAntialiasing() {
    // Antialiasing smooths edges, and STROKE_PURE also turns off stroke normalization, so shapes
    // keep their fractional positions.
    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
  }

  public final Object getAntialiasHint() {
    // Read live from the wrapped Graphics, so the result reflects enableAntialiasing or any later
    // setRenderingHint.
    return g.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
  }

  @Override
  public void scale(final double sx, final double sy) {
    // Like transform, rotate, translate, shear and setTransform below, this changes the wrapped
    // transform, and restore does not undo it.
    g.scale(sx, sy);
  }

  @Override
  public void fill(final java.awt.Shape s) {
    g.fill(s);
  }

  @Override
  public void transform(final java.awt.geom.AffineTransform tx) {
    g.transform(tx);
  }

  @Override
  public void rotate(final double theta, final double x, final double y) {
    g.rotate(theta, x, y);
  }

  @Override
  public void rotate(final double theta) {
    g.rotate(theta);
  }

  @Override
  public boolean hit(final java.awt.Rectangle rect, final java.awt.Shape s, final boolean onStroke) {
    // The rectangle is in device space, and the test uses the wrapped Graphics' current transform,
    // stroke and clip.
    return g.hit(rect, s, onStroke);
  }

  @Override
  public java.awt.Paint getPaint() {
    // Read live from the wrapped Graphics, not from the snapshot.
    return g.getPaint();
  }

  @Override
  public void setPaint(final java.awt.Paint paint) {
    // A Color passed here also becomes the current color, as Graphics2D defines; restore resets
    // both.
    g.setPaint(paint);
  }

  @Override
  public void draw(final java.awt.Shape s) {
    g.draw(s);
  }

  @Override
  public boolean drawImage(final java.awt.Image img, final java.awt.geom.AffineTransform xform, final java.awt.image.ImageObserver obs) {
    // Returns false while the image is not fully loaded; the observer is then notified as more of
    // it arrives.
    return g.drawImage(img, xform, obs);
  }

  @Override
  public void drawImage(final java.awt.image.BufferedImage img, final java.awt.image.BufferedImageOp op, final int x, final int y) {
    g.drawImage(img, op, x, y);
  }

  @Override
  public void drawRenderedImage(final java.awt.image.RenderedImage img, final java.awt.geom.AffineTransform xform) {
    g.drawRenderedImage(img, xform);
  }

  @Override
  public void drawRenderableImage(final java.awt.image.renderable.RenderableImage img, final java.awt.geom.AffineTransform xform) {
    g.drawRenderableImage(img, xform);
  }

  @Override
  public void drawString(final String str, final float x, final float y) {
    g.drawString(str, x, y);
  }

  @Override
  public void drawString(final String str, final int x, final int y) {
    g.drawString(str, x, y);
  }

  @Override
  public void drawString(final java.text.AttributedCharacterIterator iterator, final float x, final float y) {
    g.drawString(iterator, x, y);
  }

  @Override
  public void drawString(final java.text.AttributedCharacterIterator iterator, final int x, final int y) {
    g.drawString(iterator, x, y);
  }

  @Override
  public void drawGlyphVector(final java.awt.font.GlyphVector glyphVector, final float x, final float y) {
    g.drawGlyphVector(glyphVector, x, y);
  }

  @Override
  public java.awt.GraphicsConfiguration getDeviceConfiguration() {
    return g.getDeviceConfiguration();
  }

  @Override
  public void setComposite(final java.awt.Composite comp) {
    // The composite is in the snapshot, so a changed alpha or blend rule is undone by restore.
    g.setComposite(comp);
  }

  @Override
  public void setStroke(final java.awt.Stroke s) {
    g.setStroke(s);
  }

  @Override
  public void setRenderingHint(final java.awt.RenderingHints.Key hintKey, final Object hintValue) {
    // A single hint changed here is undone by restore, which writes back the whole saved set.
    g.setRenderingHint(hintKey, hintValue);
  }

  @Override
  public Object getRenderingHint(final java.awt.RenderingHints.Key hintKey) {
    return g.getRenderingHint(hintKey);
  }

  @Override
  public void setRenderingHints(final java.util.Map<?, ?> hints) {
    g.setRenderingHints(hints);
  }

  @Override
  public void addRenderingHints(final java.util.Map<?, ?> hints) {
    g.addRenderingHints(hints);
  }

  @Override
  public java.awt.RenderingHints getRenderingHints() {
    return g.getRenderingHints();
  }

  @Override
  public void translate(final double tx, final double ty) {
    g.translate(tx, ty);
  }

  @Override
  public void translate(final int x, final int y) {
    g.translate(x, y);
  }

  @Override
  public void shear(final double shx, final double shy) {
    g.shear(shx, shy);
  }

  @Override
  public void setTransform(final java.awt.geom.AffineTransform tx) {
    // Replaces the whole transform, which restore then leaves as set here.
    g.setTransform(tx);
  }

  @Override
  public java.awt.geom.AffineTransform getTransform() {
    return g.getTransform();
  }

  @Override
  public java.awt.Composite getComposite() {
    return g.getComposite();
  }

  @Override
  public void setBackground(final java.awt.Color color) {
    // The background is not in the snapshot; clearRect fills with it.
    g.setBackground(color);
  }

  @Override
  public java.awt.Color getBackground() {
    return g.getBackground();
  }

  @Override
  public java.awt.Stroke getStroke() {
    return g.getStroke();
  }

  @Override
  public void clip(final java.awt.Shape s) {
    // Intersects with the current clip, so the area can only shrink; restore widens it back to the
    // saved clip.
    g.clip(s);
  }

  @Override
  public java.awt.font.FontRenderContext getFontRenderContext() {
    return g.getFontRenderContext();
  }

  @Override
  public java.awt.Graphics create() {
    // Returns a copy of the wrapped Graphics, not a PainterGraphics; changes on the copy do not
    // show here, restore does not undo them, and the caller must dispose the copy.
    return g.create();
  }

  @Override
  public void setColor(final java.awt.Color c) {
    g.setColor(c);
  }

  @Override
  public void dispose() {
    // Disposes the wrapped Graphics itself, after which neither drawing nor restore can use it.
    g.dispose();
  }

  @Override
  public java.awt.Color getColor() {
    return g.getColor();
  }

  @Override
  public void fillRect(final int x, final int y, final int width, final int height) {
    g.fillRect(x, y, width, height);
  }

  @Override
  public boolean drawImage(final java.awt.Image img, final int dx1, final int dy1, final int dx2, final int dy2, final int sx1, final int sy1, final int sx2, final int sy2, final java.awt.image.ImageObserver observer) {
    return g.drawImage(img, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2, observer);
  }

  @Override
  public boolean drawImage(final java.awt.Image img, final int x, final int y, final java.awt.image.ImageObserver observer) {
    return g.drawImage(img, x, y, observer);
  }

  @Override
  public boolean drawImage(final java.awt.Image img, final int x, final int y, final java.awt.Color bgcolor, final java.awt.image.ImageObserver observer) {
    return g.drawImage(img, x, y, bgcolor, observer);
  }

  @Override
  public boolean drawImage(final java.awt.Image img, final int x, final int y, final int width, final int height, final java.awt.image.ImageObserver observer) {
    return g.drawImage(img, x, y, width, height, observer);
  }

  @Override
  public boolean drawImage(final java.awt.Image img, final int dx1, final int dy1, final int dx2, final int dy2, final int sx1, final int sy1, final int sx2, final int sy2, final java.awt.Color bgcolor, final java.awt.image.ImageObserver observer) {
    return g.drawImage(img, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2, bgcolor, observer);
  }

  @Override
  public boolean drawImage(final java.awt.Image img, final int x, final int y, final int width, final int height, final java.awt.Color bgcolor, final java.awt.image.ImageObserver observer) {
    return g.drawImage(img, x, y, width, height, bgcolor, observer);
  }

  @Override
  public void clipRect(final int x, final int y, final int width, final int height) {
    // Like clip, this intersects with the current clip rather than replacing it.
    g.clipRect(x, y, width, height);
  }

  @Override
  public java.awt.Font getFont() {
    return g.getFont();
  }

  @Override
  public java.awt.FontMetrics getFontMetrics(final java.awt.Font f) {
    return g.getFontMetrics(f);
  }

  @Override
  public void drawLine(final int x1, final int y1, final int x2, final int y2) {
    g.drawLine(x1, y1, x2, y2);
  }

  @Override
  public void drawPolygon(final int[] xPoints, final int[] yPoints, final int nPoints) {
    g.drawPolygon(xPoints, yPoints, nPoints);
  }

  @Override
  public void fillPolygon(final int[] xPoints, final int[] yPoints, final int nPoints) {
    g.fillPolygon(xPoints, yPoints, nPoints);
  }

  @Override
  public java.awt.Rectangle getClipBounds() {
    return g.getClipBounds();
  }

  @Override
  public void setPaintMode() {
    // Paint mode and XOR mode are not in the snapshot, so after setXORMode the caller must call
    // setPaintMode itself.
    g.setPaintMode();
  }

  @Override
  public void setXORMode(final java.awt.Color c1) {
    g.setXORMode(c1);
  }

  @Override
  public void setFont(final java.awt.Font font) {
    g.setFont(font);
  }

  @Override
  public void setClip(final int x, final int y, final int width, final int height) {
    // Replaces the clip outright, unlike clipRect and clip.
    g.setClip(x, y, width, height);
  }

  @Override
  public void setClip(final java.awt.Shape clip) {
    g.setClip(clip);
  }

  @Override
  public java.awt.Shape getClip() {
    return g.getClip();
  }

  @Override
  public void copyArea(final int x, final int y, final int width, final int height, final int dx, final int dy) {
    // Copies pixels already drawn on the wrapped target, shifted by dx and dy.
    g.copyArea(x, y, width, height, dx, dy);
  }

  @Override
  public void clearRect(final int x, final int y, final int width, final int height) {
    // Fills with the background color, not with the current paint.
    g.clearRect(x, y, width, height);
  }

  @Override
  public void drawRoundRect(final int x, final int y, final int width, final int height, final int arcWidth, final int arcHeight) {
    g.drawRoundRect(x, y, width, height, arcWidth, arcHeight);
  }

  @Override
  public void fillRoundRect(final int x, final int y, final int width, final int height, final int arcWidth, final int arcHeight) {
    g.fillRoundRect(x, y, width, height, arcWidth, arcHeight);
  }

  @Override
  public void drawOval(final int x, final int y, final int width, final int height) {
    g.drawOval(x, y, width, height);
  }

  @Override
  public void fillOval(final int x, final int y, final int width, final int height) {
    g.fillOval(x, y, width, height);
  }

  @Override
  public void drawArc(final int x, final int y, final int width, final int height, final int startAngle, final int arcAngle) {
    g.drawArc(x, y, width, height, startAngle, arcAngle);
  }

  @Override
  public void fillArc(final int x, final int y, final int width, final int height, final int startAngle, final int arcAngle) {
    g.fillArc(x, y, width, height, startAngle, arcAngle);
  }

  @Override
  public void drawPolyline(final int[] xPoints, final int[] yPoints, final int nPoints) {
    // Leaves the figure open, unlike drawPolygon, which joins the last point to the first.
    g.drawPolyline(xPoints, yPoints, nPoints);
  }

}
