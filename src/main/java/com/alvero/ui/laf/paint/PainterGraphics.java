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
  private final @NotNull Graphics2D g;
  private Color savedColor;
  private Paint savedPaint;
  private Stroke savedStroke;
  private Font savedFont;
  private Composite savedComposite;
  private RenderingHints savedHints;
  private Shape savedClip;

  public PainterGraphics(final @NotNull Graphics g) {
    this.g = (Graphics2D)g;
    saveState();
  }

  public final @NotNull Graphics2D getGraphics() {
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
    savedHints = (RenderingHints)g.getRenderingHints().clone();
    savedClip = g.getClip();
  }

  public final void restore() {
    g.setColor(savedColor);
    g.setPaint(savedPaint);
    g.setStroke(savedStroke);
    g.setFont(savedFont);
    g.setComposite(savedComposite);
    g.setRenderingHints(savedHints);
    g.setClip(savedClip);
  }

  /**
   * Changes are made on the wrapped Graphics at once; there is nothing pending to apply.
   */
  public final void apply() {
  }

  public final void enableAntialiasing() {
    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
  }

  public final Object getAntialiasHint() {
    return g.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
  }

  @Override
  public void scale(final double a0, final double a1) {
    g.scale(a0, a1);
  }

  @Override
  public void fill(final java.awt.Shape a0) {
    g.fill(a0);
  }

  @Override
  public void transform(final java.awt.geom.AffineTransform a0) {
    g.transform(a0);
  }

  @Override
  public void rotate(final double a0, final double a1, final double a2) {
    g.rotate(a0, a1, a2);
  }

  @Override
  public void rotate(final double a0) {
    g.rotate(a0);
  }

  @Override
  public boolean hit(final java.awt.Rectangle a0, final java.awt.Shape a1, final boolean a2) {
    return g.hit(a0, a1, a2);
  }

  @Override
  public java.awt.Paint getPaint() {
    return g.getPaint();
  }

  @Override
  public void setPaint(final java.awt.Paint a0) {
    g.setPaint(a0);
  }

  @Override
  public void draw(final java.awt.Shape a0) {
    g.draw(a0);
  }

  @Override
  public boolean drawImage(final java.awt.Image a0, final java.awt.geom.AffineTransform a1, final java.awt.image.ImageObserver a2) {
    return g.drawImage(a0, a1, a2);
  }

  @Override
  public void drawImage(final java.awt.image.BufferedImage a0, final java.awt.image.BufferedImageOp a1, final int a2, final int a3) {
    g.drawImage(a0, a1, a2, a3);
  }

  @Override
  public void drawRenderedImage(final java.awt.image.RenderedImage a0, final java.awt.geom.AffineTransform a1) {
    g.drawRenderedImage(a0, a1);
  }

  @Override
  public void drawRenderableImage(final java.awt.image.renderable.RenderableImage a0, final java.awt.geom.AffineTransform a1) {
    g.drawRenderableImage(a0, a1);
  }

  @Override
  public void drawString(final String a0, final float a1, final float a2) {
    g.drawString(a0, a1, a2);
  }

  @Override
  public void drawString(final String a0, final int a1, final int a2) {
    g.drawString(a0, a1, a2);
  }

  @Override
  public void drawString(final java.text.AttributedCharacterIterator a0, final float a1, final float a2) {
    g.drawString(a0, a1, a2);
  }

  @Override
  public void drawString(final java.text.AttributedCharacterIterator a0, final int a1, final int a2) {
    g.drawString(a0, a1, a2);
  }

  @Override
  public void drawGlyphVector(final java.awt.font.GlyphVector a0, final float a1, final float a2) {
    g.drawGlyphVector(a0, a1, a2);
  }

  @Override
  public java.awt.GraphicsConfiguration getDeviceConfiguration() {
    return g.getDeviceConfiguration();
  }

  @Override
  public void setComposite(final java.awt.Composite a0) {
    g.setComposite(a0);
  }

  @Override
  public void setStroke(final java.awt.Stroke a0) {
    g.setStroke(a0);
  }

  @Override
  public void setRenderingHint(final java.awt.RenderingHints.Key a0, final Object a1) {
    g.setRenderingHint(a0, a1);
  }

  @Override
  public Object getRenderingHint(final java.awt.RenderingHints.Key a0) {
    return g.getRenderingHint(a0);
  }

  @Override
  public void setRenderingHints(final java.util.Map<?, ?> a0) {
    g.setRenderingHints(a0);
  }

  @Override
  public void addRenderingHints(final java.util.Map<?, ?> a0) {
    g.addRenderingHints(a0);
  }

  @Override
  public java.awt.RenderingHints getRenderingHints() {
    return g.getRenderingHints();
  }

  @Override
  public void translate(final double a0, final double a1) {
    g.translate(a0, a1);
  }

  @Override
  public void translate(final int a0, final int a1) {
    g.translate(a0, a1);
  }

  @Override
  public void shear(final double a0, final double a1) {
    g.shear(a0, a1);
  }

  @Override
  public void setTransform(final java.awt.geom.AffineTransform a0) {
    g.setTransform(a0);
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
  public void setBackground(final java.awt.Color a0) {
    g.setBackground(a0);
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
  public void clip(final java.awt.Shape a0) {
    g.clip(a0);
  }

  @Override
  public java.awt.font.FontRenderContext getFontRenderContext() {
    return g.getFontRenderContext();
  }

  @Override
  public java.awt.Graphics create() {
    return g.create();
  }

  @Override
  public void setColor(final java.awt.Color a0) {
    g.setColor(a0);
  }

  @Override
  public void dispose() {
    g.dispose();
  }

  @Override
  public java.awt.Color getColor() {
    return g.getColor();
  }

  @Override
  public void fillRect(final int a0, final int a1, final int a2, final int a3) {
    g.fillRect(a0, a1, a2, a3);
  }

  @Override
  public boolean drawImage(final java.awt.Image a0, final int a1, final int a2, final int a3, final int a4, final int a5, final int a6, final int a7, final int a8, final java.awt.image.ImageObserver a9) {
    return g.drawImage(a0, a1, a2, a3, a4, a5, a6, a7, a8, a9);
  }

  @Override
  public boolean drawImage(final java.awt.Image a0, final int a1, final int a2, final java.awt.image.ImageObserver a3) {
    return g.drawImage(a0, a1, a2, a3);
  }

  @Override
  public boolean drawImage(final java.awt.Image a0, final int a1, final int a2, final java.awt.Color a3, final java.awt.image.ImageObserver a4) {
    return g.drawImage(a0, a1, a2, a3, a4);
  }

  @Override
  public boolean drawImage(final java.awt.Image a0, final int a1, final int a2, final int a3, final int a4, final java.awt.image.ImageObserver a5) {
    return g.drawImage(a0, a1, a2, a3, a4, a5);
  }

  @Override
  public boolean drawImage(final java.awt.Image a0, final int a1, final int a2, final int a3, final int a4, final int a5, final int a6, final int a7, final int a8, final java.awt.Color a9, final java.awt.image.ImageObserver a10) {
    return g.drawImage(a0, a1, a2, a3, a4, a5, a6, a7, a8, a9, a10);
  }

  @Override
  public boolean drawImage(final java.awt.Image a0, final int a1, final int a2, final int a3, final int a4, final java.awt.Color a5, final java.awt.image.ImageObserver a6) {
    return g.drawImage(a0, a1, a2, a3, a4, a5, a6);
  }

  @Override
  public void clipRect(final int a0, final int a1, final int a2, final int a3) {
    g.clipRect(a0, a1, a2, a3);
  }

  @Override
  public java.awt.Font getFont() {
    return g.getFont();
  }

  @Override
  public java.awt.FontMetrics getFontMetrics(final java.awt.Font a0) {
    return g.getFontMetrics(a0);
  }

  @Override
  public void drawLine(final int a0, final int a1, final int a2, final int a3) {
    g.drawLine(a0, a1, a2, a3);
  }

  @Override
  public void drawPolygon(final int[] a0, final int[] a1, final int a2) {
    g.drawPolygon(a0, a1, a2);
  }

  @Override
  public void fillPolygon(final int[] a0, final int[] a1, final int a2) {
    g.fillPolygon(a0, a1, a2);
  }

  @Override
  public java.awt.Rectangle getClipBounds() {
    return g.getClipBounds();
  }

  @Override
  public void setPaintMode() {
    g.setPaintMode();
  }

  @Override
  public void setXORMode(final java.awt.Color a0) {
    g.setXORMode(a0);
  }

  @Override
  public void setFont(final java.awt.Font a0) {
    g.setFont(a0);
  }

  @Override
  public void setClip(final int a0, final int a1, final int a2, final int a3) {
    g.setClip(a0, a1, a2, a3);
  }

  @Override
  public void setClip(final java.awt.Shape a0) {
    g.setClip(a0);
  }

  @Override
  public java.awt.Shape getClip() {
    return g.getClip();
  }

  @Override
  public void copyArea(final int a0, final int a1, final int a2, final int a3, final int a4, final int a5) {
    g.copyArea(a0, a1, a2, a3, a4, a5);
  }

  @Override
  public void clearRect(final int a0, final int a1, final int a2, final int a3) {
    g.clearRect(a0, a1, a2, a3);
  }

  @Override
  public void drawRoundRect(final int a0, final int a1, final int a2, final int a3, final int a4, final int a5) {
    g.drawRoundRect(a0, a1, a2, a3, a4, a5);
  }

  @Override
  public void fillRoundRect(final int a0, final int a1, final int a2, final int a3, final int a4, final int a5) {
    g.fillRoundRect(a0, a1, a2, a3, a4, a5);
  }

  @Override
  public void drawOval(final int a0, final int a1, final int a2, final int a3) {
    g.drawOval(a0, a1, a2, a3);
  }

  @Override
  public void fillOval(final int a0, final int a1, final int a2, final int a3) {
    g.fillOval(a0, a1, a2, a3);
  }

  @Override
  public void drawArc(final int a0, final int a1, final int a2, final int a3, final int a4, final int a5) {
    g.drawArc(a0, a1, a2, a3, a4, a5);
  }

  @Override
  public void fillArc(final int a0, final int a1, final int a2, final int a3, final int a4, final int a5) {
    g.fillArc(a0, a1, a2, a3, a4, a5);
  }

  @Override
  public void drawPolyline(final int[] a0, final int[] a1, final int a2) {
    g.drawPolyline(a0, a1, a2);
  }

}
