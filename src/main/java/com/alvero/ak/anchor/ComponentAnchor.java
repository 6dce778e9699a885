/*
 * Holds display settings for one Swing component: a fixed offset point plus changeable visibility,
 * enabled flag, placement and style. Placement and style are small holders of one int, and the
 * subclass chosen tells the kind apart. Defaults are center placement and plain style, both with
 * value 0, and the component starts visible and enabled. The getters for the component, offset,
 * placement and style throw IllegalStateException if their field is null.
 */
package com.alvero.ak.anchor;

import java.awt.Point;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;

public final class ComponentAnchor {

  @NotNull
  private final JComponent component;
  @NotNull
  private Placement placement = new CenterPlacement(0);
  /**
   * The caller's Point is kept by reference, so later changes to it, or to the object getOffset
   * returns, move this anchor.
   */
  @NotNull
  private final Point offset;
  private boolean visible = true;
  @NotNull
  private Style style = new PlainStyle(0);
  private boolean enabled = true;

  public ComponentAnchor(@NotNull JComponent component, @NotNull Point offset) {
    this.component = component;
    this.offset = offset;
  }

  @NotNull
  public final JComponent getComponent() {
    JComponent jComponent = this.component;
    if (jComponent == null) {
      throw new IllegalStateException("Method must not return null");
    } else {
      return jComponent;
    }
  }

  @NotNull
  public final Point getOffset() {
    Point offset = this.offset;
    if (offset == null) {
      throw new IllegalStateException("Method must not return null");
    } else {
      return offset;
    }
  }

  public final boolean isVisible() {
    return this.visible;
  }

  public final void setVisible(boolean value) {
    this.visible = value;
  }

  @NotNull
  public final Placement getPlacement() {
    Placement placement = this.placement;
    if (placement == null) {
      throw new IllegalStateException("Method must not return null");
    } else {
      return placement;
    }
  }

  /**
   * Nothing checks the argument here; a null stored through this setter makes getPlacement throw
   * IllegalStateException.
   */
  public final void setPlacement(@NotNull Placement value) {
    this.placement = value;
  }

  /**
   * The only state is myValue; whether the instance is an EdgePlacement or a CenterPlacement
   * carries the rest.
   */
  public static class Placement {

    public final int myValue;

    public Placement(int value) {
      myValue = value;
    }
  }

  public static final class EdgePlacement extends Placement {

    public EdgePlacement(int value) {
      super(value);
    }
  }

  public static final class CenterPlacement extends Placement {

    public CenterPlacement(int value) {
      super(value);
    }
  }

  public final boolean isEnabled() {
    return this.enabled;
  }

  public final void setEnabled(boolean value) {
    this.enabled = value;
  }

  @NotNull
  public final Style getStyle() {
    Style style = this.style;
    if (style == null) {
      throw new IllegalStateException("Method must not return null");
    } else {
      return style;
    }
  }

  /**
   * As with setPlacement, a null stored here makes getStyle throw IllegalStateException.
   */
  public final void setStyle(@NotNull Style value) {
    this.style = value;
  }

  /**
   * Like Placement, this holds one int, and the BoldStyle or PlainStyle subclass names the kind.
   */
  public static class Style {

    public final int myValue;

    public Style(int value) {
      myValue = value;
    }
  }

  public static class BoldStyle extends Style {

    public BoldStyle(int value) {
      super(value);
    }
  }

  public static class PlainStyle extends Style {

    public PlainStyle(int value) {
      super(value);
    }
  }
}
