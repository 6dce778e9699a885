/*
 * Paints one optional component by stamping it through a CellRendererPane, the way Swing draws
 * cell renderers. Minimum, preferred and maximum sizes come from that component, or are 0x0 when
 * there is none. setComponent only swaps the reference: it neither revalidates nor repaints, so
 * callers must do that.
 */
package com.alvero.ak.anchor;

import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.CellRendererPane;
import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

// Paints a component through a CellRendererPane without making it a child of this host.
public final class ComponentHost extends JComponent {
  @NotNull
  private final CellRendererPane renderer = new CellRendererPane();

  @Nullable
  private JComponent component;

  public ComponentHost() {
    this( null );
  }

  public ComponentHost( @Nullable JComponent component ) {
    this.component = component;
    // The pane is made a child so it has a parent in the hierarchy when it paints the hosted
    // component.
    add( renderer );
  }

  @Nullable
  public final JComponent getComponent() {
    return component;
  }

  public final void setComponent( @Nullable JComponent component ) {
    this.component = component;
  }

  @Override
  public final Dimension getMaximumSize() {
    // The field is read once into a local, so the null check and the call use the same component.
    JComponent c = component;
    if (c == null) return new Dimension( 0, 0 );
    return c.getMaximumSize();
  }

  @Override
  public final Dimension getMinimumSize() {
    JComponent c = component;
    if (c == null) return new Dimension( 0, 0 );
    return c.getMinimumSize();
  }

  @Override
  public final Dimension getPreferredSize() {
    JComponent c = component;
    if (c == null) return new Dimension( 0, 0 );
    return c.getPreferredSize();
  }

  @Override
  protected void paintComponent( @NotNull Graphics g ) {
    JComponent c = component;
    if (c == null) return;
    // Stamps the component at the host's full size. The final true asks the pane to validate the
    // component before painting it.
    renderer.paintComponent( g, c, null, 0, 0, getWidth(), getHeight(), true );
  }
}
