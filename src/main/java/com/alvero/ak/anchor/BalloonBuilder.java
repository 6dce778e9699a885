/*
 * Collects optional settings for a BalloonPanel and applies them in build. Null fields and
 * negative int fields mean that setting is left at the panel's own default.
 */
package com.alvero.ak.anchor;

import java.awt.Color;
import java.awt.Insets;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class BalloonBuilder<T extends JComponent> {

  @Nullable
  protected BalloonPanel.Side side;

  @Nullable
  protected Color background;

  @Nullable
  protected T content;

  @Nullable
  protected Insets padding;

  /**
   * A value of -1, or any negative value, means build skips setShadowSize, so the panel keeps its
   * default.
   */
  protected int shadowSize = -1;

  protected int cornerRadius = -1;

  @NotNull
  public final BalloonPanel<T> build() {
    // Each call makes a new panel. A Swing component has one parent, so reusing the same content
    // in a later build moves it into the newer panel.
    BalloonPanel<T> result = new BalloonPanel<>();

    if (side != null) {
      result.setArrowSide( side );
    }

    if (background != null) {
      result.setBackground( background );
    }

    if (content != null) {
      result.setContent( content );
    }

    if (padding != null) {
      result.setContentPadding( padding );
    }

    // The >= 0 checks keep out negative values, which the panel's setters would pass to
    // Assertions.fail.
    if (shadowSize >= 0) {
      result.setShadowSize( shadowSize );
    }

    if (cornerRadius >= 0) {
      result.setCornerRadius( cornerRadius );
    }

    return result;
  }

  @NotNull
  public final BalloonBuilder<T> withSide( @Nullable BalloonPanel.Side side ) {
    this.side = side;

    return this;
  }

  @NotNull
  public final BalloonBuilder<T> withBackground( @Nullable Color background ) {
    this.background = background;

    return this;
  }

  @NotNull
  public final BalloonBuilder<T> withContent( @Nullable T content ) {
    this.content = content;

    return this;
  }

  @NotNull
  public final BalloonBuilder<T> withPadding( @Nullable Insets padding ) {
    this.padding = padding;

    return this;
  }

  @NotNull
  public final BalloonBuilder<T> withShadowSize( int shadowSize ) {
    this.shadowSize = shadowSize;

    return this;
  }

  @NotNull
  public final BalloonBuilder<T> withCornerRadius( int cornerRadius ) {
    this.cornerRadius = cornerRadius;

    return this;
  }
}
