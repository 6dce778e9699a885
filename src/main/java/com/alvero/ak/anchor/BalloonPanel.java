/*
 * Shows one content component inside a rounded body with an optional triangular arrow, a blurred
 * drop shadow and an optional 1-pixel border. Setters store a value and call markDirty, which
 * flags the layout and the shadow as stale and revalidates. updateLayout then rebuilds
 * contentBounds and the fill, border and outline Areas from the current size, and renderShadow
 * redraws the cached shadow image from the outline. paintComponent runs both before painting the
 * shadow, the fill and the border, in that order. attachTo sizes the panel to its preferred size
 * and places it as an overlay on a LayoutHost next to a ComponentAnchor; detach takes it off
 * again.
 */
package com.alvero.ak.anchor;

import com.alvero.ui.SwingUtils;
import com.alvero.ui.ImageUtils;
import com.alvero.ui.ImagingLibFallback;
import com.alvero.ui.Spacing;
import com.alvero.ui.layout.LayoutHost;
import com.alvero.ui.laf.paint.PainterGraphics;
import com.alvero.ui.laf.theme.Theme;
import com.alvero.util.Assertions;
import com.alvero.util.MathUtil;
import com.alvero.util.UnexpectedTypeException;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.geom.Area;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.ConvolveOp;
import java.awt.image.ImagingOpException;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

// A floating panel with an optional arrow on one side, a drop shadow and an optional border.
public class BalloonPanel<T extends JComponent> extends JComponent {

  /**
   * Starting value of contentPadding. setContentPadding compares with equals, so passing an equal
   * Insets object is a no-op.
   */
  @NotNull
  public static final Insets ZERO_INSETS = new Insets( 0, 0, 0, 0 );

  @NotNull
  public static final Insets DEFAULT_INSETS = new Insets( 5, 5, 5, 5 );

  /**
   * NONE draws no arrow. The other values name the side the arrow sticks out of, and that side
   * loses arrowHeight pixels of content room.
   */
  public enum Side {
    NONE, TOP, LEFT, BOTTOM, RIGHT
  }


  /**
   * Read only by contains. INTERIOR_AND_EXTERIOR makes contains report every point as outside.
   * EXTERIOR counts only points inside fillArea, so the shadow margin is not part of the panel for
   * hit testing.
   */
  public enum ClipMode {
    INTERIOR_AND_EXTERIOR, EXTERIOR
  }


  /**
   * Total extra width and height kept for the shadow, split by getShadowInset. For example, 8
   * gives a 4 px margin on each side.
   */
  private int shadowSize = 8;
  private int cornerRadius = 0;   // 0 means square
  @Nullable
  private Color borderColor;

  /**
   * Cached convolution ops built from shadowSize. setShadowSize clears them so they are rebuilt
   * with the new kernel size.
   */
  @Nullable
  private ConvolveOp blurOp;
  @Nullable
  private ConvolveOp sharpenOp;

  @Nullable
  private T content;
  /**
   * Gap between contentBounds and the content component, applied in doLayout and added in
   * getPreferredSize.
   */
  @NotNull
  private Insets contentPadding = ZERO_INSETS;

  @NotNull
  private Side arrowSide = Side.BOTTOM;

  /**
   * Fraction from 0 to 1 along the width (TOP or BOTTOM arrows) or the height (LEFT or RIGHT
   * arrows) at which the arrow is centred, before createArrowArea clamps it into the body.
   */
  private double arrowPosition = 0.5;

  /**
   * arrowWidth is the arrow's base length along the edge, and arrowHeight is how far it sticks out
   * past the body.
   */
  private int arrowWidth = Spacing.scale( 1.0 );
  private int arrowHeight = Spacing.scale( 1.0 );

  /**
   * Body plus arrow, in panel coordinates. It is painted with the background colour and is the hit
   * area when clipMode is EXTERIOR.
   */
  @NotNull
  private Area fillArea = new Area();
  /**
   * Non-null only while a border colour is set. It is the same shape as the fill, but one pixel
   * narrower and shorter, because it is stroked rather than filled.
   */
  @Nullable
  private Area borderArea;
  /**
   * Shape that renderShadow fills and blurs. It is null when shadowSize is 0, and it is the same
   * object as fillArea when there is no arrow.
   */
  @Nullable
  private Area outlineArea;

  /**
   * Body rectangle inside the shadow inset, the border and the arrow strip. The content is placed
   * in it after padding is applied.
   */
  @NotNull
  private Rectangle contentBounds = new Rectangle();

  @Nullable
  private BufferedImage shadowImage; // blurred outline

  /**
   * markDirty sets both flags. updateLayout clears layoutDirty and renderShadow clears
   * shadowDirty. Both start true, so the first paint builds everything.
   */
  private boolean layoutDirty = true;
  private boolean shadowDirty = true;

  @NotNull
  private ClipMode clipMode = ClipMode.EXTERIOR;

  public BalloonPanel() {
    setBackground( Theme.balloon.background );
    // Enabling these masks makes Swing deliver mouse events to the panel even when no listener is
    // registered.
    enableEvents( AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK );
  }

  public BalloonPanel( @Nullable T content ) {
    this();
    setContent( content );
  }

  public final void attachTo( @NotNull LayoutHost layout, @NotNull ComponentAnchor anchor ) {
    // validate runs first so getPreferredSize reflects the content's current layout.
    validate();
    Rectangle bounds = new Rectangle();
    Dimension size = getPreferredSize();
    int x = computeX( layout, anchor, size );
    int y = computeY( layout, anchor, size );

    bounds.setBounds( x, y, size.width, size.height );

    Container parent = getParent();
    Rectangle oldBounds = getBounds();
    // setBounds goes through reshape, which marks the shapes dirty when the size changes.
    setBounds( bounds );
    // Already on this layout: one repaint of the union of the old and new bounds erases the old
    // spot and draws the new one.
    if (parent == layout) {
      layout.validate();
      layout.repaint( oldBounds.union( bounds ) );
    } else {
      // Moving from another parent or from none: the old parent repaints the vacated rectangle, in
      // its own coordinates, before the layout shows the panel at its new bounds.
      layout.addOverlay( this );
      if (parent != null) {
        parent.validate();
        parent.repaint( oldBounds.x, oldBounds.y, oldBounds.width, oldBounds.height );
      }
      layout.validate();
      layout.repaint( bounds );
    }
  }

  /**
   * EdgePlacement prefers the left position and keeps it when anchor.isVisible() is true or when
   * the left position plus the width stays left of location.x. Otherwise it uses the right
   * position. CenterPlacement prefers the right position and keeps it unless the clamp pulled it
   * back to location.x or further. For example, with layout width 400, size width 120, location.x
   * 350 and myValue 10, the right position is min(360, 280) = 280. Since 350 < 280 is false, the
   * result is the left position, 220.
   */
  private int computeX( @NotNull LayoutHost layout, @NotNull ComponentAnchor anchor, @NotNull Dimension size ) {
    ComponentAnchor.Placement placement = anchor.getPlacement();

    Point location = layout.locate( anchor.getComponent(), anchor.getOffset() );

    if (placement instanceof ComponentAnchor.EdgePlacement) {
      int placementLeftX = computeLeftX( anchor, location, size );

      if (anchor.isVisible() || location.x > placementLeftX + size.width) {
        return placementLeftX;
      }

      return computeRightX( layout, anchor, location, size );
    }
    if (placement instanceof ComponentAnchor.CenterPlacement) {
      int placementRightX = computeRightX( layout, anchor, location, size );

      if (anchor.isVisible() || location.x < placementRightX) {
        return placementRightX;
      }

      return computeLeftX( anchor, location, size );
    }
    throw new UnexpectedTypeException( placement );
  }

  /**
   * Mirrors computeX on the vertical axis. BoldStyle prefers above the location, PlainStyle
   * prefers below, and anchor.isEnabled() keeps the preferred side without the fit test.
   */
  private int computeY( @NotNull LayoutHost layout, @NotNull ComponentAnchor anchor, @NotNull Dimension size ) {
    ComponentAnchor.Style style = anchor.getStyle();

    Point location = layout.locate( anchor.getComponent(), anchor.getOffset() );

    if (style instanceof ComponentAnchor.BoldStyle) {
      int placementTopY = computeTopY( anchor, location, size );

      if (anchor.isEnabled() || location.y > placementTopY + size.height) {
        return placementTopY;
      }

      return computeBottomY( layout, anchor, location, size );
    }
    if (style instanceof ComponentAnchor.PlainStyle) {
      int placementBottomY = computeBottomY( layout, anchor, location, size );


      if (anchor.isEnabled() || location.y < placementBottomY) {
        return placementBottomY;
      }

      return computeTopY( anchor, location, size );
    }
    throw new UnexpectedTypeException( style );
  }

  private int computeLeftX( @NotNull ComponentAnchor anchor, @NotNull Point location, @NotNull Dimension size ) {
    // Places the panel's right edge myValue pixels left of location.x, and clamps at 0 so it never
    // starts past the layout's left edge.
    return Math.max( location.x - size.width - anchor.getPlacement().myValue, 0 );
  }

  private int computeRightX(
    @NotNull LayoutHost layout,
    @NotNull ComponentAnchor anchor,
    @NotNull Point location,
    @NotNull Dimension size
  ) {
    // Starts myValue pixels right of location.x, clamped so the right edge stays inside the
    // layout. The result is negative when the panel is wider than the layout.
    return Math.min( location.x + anchor.getPlacement().myValue, layout.getWidth() - size.width );
  }

  private int computeTopY( @NotNull ComponentAnchor anchor, @NotNull Point location, @NotNull Dimension size ) {
    return Math.max( location.y - size.height - anchor.getStyle().myValue, 0 );
  }

  private int computeBottomY(
    @NotNull LayoutHost layout,
    @NotNull ComponentAnchor anchor,
    @NotNull Point location,
    @NotNull Dimension size
  ) {
    return Math.min( location.y + anchor.getStyle().myValue, layout.getHeight() - size.height );
  }

  public void detach() {
    // The parent, if any, must be a LayoutHost, as attachTo arranges; any other container makes
    // this cast throw ClassCastException. The bounds are read before remove so the vacated area
    // can be repainted.
    LayoutHost parent = (LayoutHost) getParent();
    if (parent == null) {
      return;
    }
    Rectangle bounds = getBounds();

    parent.remove( this );
    parent.repaint( bounds );
  }

  /**
   * revalidate asks Swing to lay the panel out again. The shapes and the shadow are rebuilt lazily
   * on the next layout or paint.
   */
  private void markDirty() {
    layoutDirty = true;
    shadowDirty = true;

    revalidate();
  }

  @NotNull
  public final T getContent() {
    // Calls Assertions.fail when no content has been set.
    if (content == null) {
      Assertions.fail();
    }
    return content;
  }

  public final void setContent( @Nullable T content ) {
    // The old content is removed before the new one is stored, so the panel holds at most one
    // content child. Passing null just clears it.
    if (this.content != null) {
      remove( this.content );
    }

    this.content = content;

    if (this.content != null) {
      add( this.content );
    }

    markDirty();
  }

  public final int getShadowInset() {
    // Integer half. An odd size such as 7 gives a 3 px leading inset and leaves 4 px on the far
    // side.
    return shadowSize / 2;
  }

  public final void setShadowSize( int shadowSize ) {
    if (shadowSize < 0) Assertions.fail();

    if (this.shadowSize == shadowSize) {
      return;
    }

    this.shadowSize = shadowSize;

    // Both kernels depend on shadowSize, so the cached ops are dropped. At size 0 the image is
    // dropped too, since renderShadow and paintShadow then skip the shadow.
    blurOp = null;
    sharpenOp = null;

    if (this.shadowSize == 0) {
      shadowImage = null;
    }

    markDirty();
  }

  public final void setCornerRadius( int cornerRadius ) {
    // The radius is passed as both the arc width and the arc height of the RoundRectangle2D.
    if (cornerRadius < 0) Assertions.fail();

    if (this.cornerRadius == cornerRadius) {
      return;
    }

    this.cornerRadius = cornerRadius;

    markDirty();
  }

  @Nullable
  public final Color getBorderColor() {
    return borderColor;
  }

  public void setBorderColor( @Nullable Color borderColor ) {
    // No equality check here: adding or removing a colour changes the 1 px border insets, so the
    // shapes are always rebuilt.
    this.borderColor = borderColor;

    markDirty();
  }

  public final void setClipMode( @NotNull ClipMode clipMode ) {
    // Needs no dirty flag, because only contains reads clipMode.
    this.clipMode = clipMode;
  }

  @Override
  public boolean contains( int x, int y ) {
    if (clipMode == ClipMode.INTERIOR_AND_EXTERIOR) {
      return false;
    }

    if (clipMode == ClipMode.EXTERIOR) {
      return fillArea.contains( x, y );
    }

    throw new UnexpectedTypeException( clipMode );
  }

  public final void setContentPadding( @NotNull Insets contentPadding ) {
    if (this.contentPadding.equals( contentPadding )) {
      return;
    }

    this.contentPadding = contentPadding;

    markDirty();
  }

  /**
   * Works only for TOP and BOTTOM arrows and throws for other sides. It gives the unclamped arrow
   * centre x. For example, width 201, position 0.5 and arrowWidth 10 give (int)(100.5 - 5) = 95,
   * and 95 + 5 = 100.
   */
  public final int getArrowOffset() {
    if (arrowSide == Side.TOP || arrowSide == Side.BOTTOM) {
      int result = (int) (getWidth() * arrowPosition - arrowWidth / 2);
      return result + arrowWidth / 2;
    }

    throw new UnexpectedTypeException( arrowSide );
  }

  @NotNull
  public final Side getArrowSide() {
    return arrowSide;
  }

  public final void setArrowSide( @NotNull Side side ) {
    if (arrowSide == side) {
      return;
    }

    this.arrowSide = side;

    markDirty();
  }

  public final void setArrowPosition( double relativePosition ) {
    // The negated comparisons also reject NaN, for which both >= 0 and <= 1 are false.
    if (!(relativePosition >= 0)) Assertions.fail();
    if (!(relativePosition <= 1)) Assertions.fail();

    if (arrowPosition == relativePosition) {
      return;
    }

    arrowPosition = relativePosition;

    markDirty();
  }

  public final int getArrowWidth() {
    return arrowWidth;
  }

  public final void setArrowWidth( int width ) {
    if (width < 0) Assertions.fail();

    if (arrowWidth == width) {
      return;
    }

    arrowWidth = width;

    markDirty();
  }

  public final void setArrowHeight( int height ) {
    if (height < 0) Assertions.fail();

    if (arrowHeight == height) {
      return;
    }

    arrowHeight = height;

    markDirty();
  }

  @Override
  public void doLayout() {
    updateLayout();

    if (content != null) {
      // The content gets contentBounds shrunk by the padding on each side.
      content.setBounds(
        contentBounds.x + contentPadding.left,
        contentBounds.y + contentPadding.top,
        contentBounds.width - contentPadding.left - contentPadding.right,
        contentBounds.height - contentPadding.top - contentPadding.bottom
      );
    }
  }

  @Override
  public void reshape( int x, int y, int w, int h ) {
    // Only a size change marks the panel dirty. All shapes are in local coordinates, so a pure
    // move keeps them valid.
    boolean changed = w != getWidth() || h != getHeight();

    super.reshape( x, y, w, h );

    if (changed) {
      markDirty();
    }
  }

  @Override
  public Dimension getMinimumSize() {
    // Reporting the preferred size as the minimum keeps layouts from shrinking the balloon below
    // what its shapes need.
    return getPreferredSize();
  }

  @Override
  public Dimension getPreferredSize() {
    updateLayout();

    Dimension result;

    if (content != null) {
      result = content.getPreferredSize();
    } else {
      result = new Dimension( 0, 0 );
    }

    Insets border = getBorderColor() != null ? new Insets( 1, 1, 1, 1 ) : new Insets( 0, 0, 0, 0 );

    // Adds the shadow, a 1 px border on each side if a colour is set, and the padding. For
    // example, content 100x40, shadow 8, a border and padding 5 give 120x60, and a TOP or BOTTOM
    // arrow then adds arrowHeight to the height.
    result.width += shadowSize + border.left + border.right + contentPadding.left + contentPadding.right;
    result.height += shadowSize + border.top + border.bottom + contentPadding.top + contentPadding.bottom;

    if (arrowSide == Side.NONE) {
      return result;
    }

    if (arrowSide == Side.TOP || arrowSide == Side.BOTTOM) {
      result.height += arrowHeight;

      return result;
    }

    if (arrowSide == Side.LEFT || arrowSide == Side.RIGHT) {
      result.width += arrowHeight;

      return result;
    }

    throw new UnexpectedTypeException( arrowSide );
  }

  @NotNull
  private Area createBubbleArea( @NotNull Rectangle bounds, boolean inFront ) {
    int borderWidth = getBorderColor() != null ? 1 : 0;
    Insets border = borderWidth != 0 ? new Insets( 1, 1, 1, 1 ) : new Insets( 0, 0, 0, 0 );

    int d = inFront ? 1 : 0;

    RoundRectangle2D.Double rectangle = new RoundRectangle2D.Double(
      bounds.x - border.left,
      bounds.y - border.top,
      bounds.width + border.left + border.right - d,
      bounds.height + border.top + border.bottom - d,
      cornerRadius,
      cornerRadius
    );

    return new Area( rectangle );
  }

  @NotNull
  private Area createArrowArea( int dy ) {
    int width = getWidth();
    int height = getHeight();

    Polygon arrow;

    if (arrowSide == Side.TOP) {
      int[] xs = { arrowWidth / 2, arrowWidth, 0 };
      int[] ys = { dy, arrowHeight, arrowHeight };

      arrow = new Polygon( xs, ys, 3 );

      double ax = arrowPosition * width - arrowWidth / 2;
      // The arrow is centred at arrowPosition, then clamped so its base stays within the body's
      // horizontal span. For example, width 120, position 0.5 and arrowWidth 10 give 55, which
      // lies inside [5, 105] for a body at x 5 with width 110.
      int x = Math.min( Math.max( (int) ax, contentBounds.x ), contentBounds.x + contentBounds.width - arrowWidth );

      // Tip at the shadow inset and base at inset + arrowHeight, which is where the grown body's
      // top edge lies.
      arrow.translate( x, getShadowInset() );
    } else if (arrowSide == Side.LEFT) {
      int[] xs = { dy, arrowHeight, arrowHeight };
      int[] ys = { arrowWidth / 2, 0, arrowWidth };

      arrow = new Polygon( xs, ys, 3 );

      // todo: remove code duplication relative to TOP natch
      double ay = arrowPosition * height - arrowWidth / 2;
      int y = Math.min( Math.max( (int) ay, contentBounds.y ), contentBounds.y + contentBounds.height - arrowWidth );

      arrow.translate( getShadowInset(), y );
    } else if (arrowSide == Side.BOTTOM) {
      int[] xs = { 0, arrowWidth, arrowWidth / 2 };
      int[] ys = { 0, 0, arrowHeight + dy };

      arrow = new Polygon( xs, ys, 3 );

      double ax = arrowPosition * width - arrowWidth / 2;
      int x = Math.min( Math.max( (int) ax, contentBounds.x ), contentBounds.x + contentBounds.width - arrowWidth );

      // The base starts one pixel above the body's lower content edge, so the arrow and body
      // shapes overlap.
      arrow.translate( x, contentBounds.y + contentBounds.height - 1 );
    } else if (arrowSide == Side.RIGHT) {
      int[] xs = { 0, arrowHeight + dy, 0 };
      int[] ys = { 0, arrowWidth / 2, arrowWidth };

      arrow = new Polygon( xs, ys, 3 );

      double ay = arrowPosition * height - arrowWidth / 2;
      int y = Math.min( Math.max( (int) ay, contentBounds.y ), contentBounds.y + contentBounds.height - arrowWidth );

      // The base sits on the right edge of contentBounds.
      arrow.translate( contentBounds.x + contentBounds.width, y );
    } else {
      throw new UnexpectedTypeException( arrowSide );
    }

    return new Area( arrow );
  }

  private void updateLayout() {
    if (!layoutDirty) {
      return;
    }

    // Every case insets by half the shadow and by the border. The arrow's side also loses
    // arrowHeight. For example, a 120x70 panel with shadow 8, a border and a BOTTOM arrow of
    // height 10 gives contentBounds (5, 5, 110, 50).
    int width = getWidth();
    int height = getHeight();

    boolean hasBorder = getBorderColor() != null;
    Insets border = hasBorder ? new Insets( 1, 1, 1, 1 ) : new Insets( 0, 0, 0, 0 );

    if (arrowSide == Side.NONE) {
      contentBounds = new Rectangle(
        getShadowInset() + border.left,
        getShadowInset() + border.top,
        width - shadowSize - border.left - border.right, height - shadowSize - border.top - border.bottom
      );
    } else if (arrowSide == Side.TOP) {
      contentBounds = new Rectangle(
        getShadowInset() + border.left,
        getShadowInset() + arrowHeight + border.top,
        width - shadowSize - border.left - border.right,
        height - arrowHeight - shadowSize - border.top - border.bottom
      );
    } else if (arrowSide == Side.LEFT) {
      contentBounds = new Rectangle(
        getShadowInset() + arrowHeight + border.left,
        getShadowInset() + border.top,
        width - arrowHeight - shadowSize - border.left - border.right,
        height - shadowSize - border.top - border.bottom
      );
    } else if (arrowSide == Side.BOTTOM) {
      contentBounds = new Rectangle(
        getShadowInset() + border.left,
        getShadowInset() + border.top,
        width - shadowSize - border.left - border.right,
        height - arrowHeight - shadowSize - border.top - border.bottom
      );
    } else if (arrowSide == Side.RIGHT) {
      contentBounds = new Rectangle(
        getShadowInset() + border.left,
        getShadowInset() + border.top,
        width - arrowHeight - shadowSize - border.left - border.right,
        height - shadowSize - border.top - border.bottom
      );
    } else {
      throw new UnexpectedTypeException( arrowSide );
    }

    // One arrow Area is built and added to both the fill and the border shapes, so they share the
    // same tip.
    Area arrowArea = arrowSide != Side.NONE ? createArrowArea( 0 ) : null;

    fillArea = createBubbleArea( contentBounds, false );

    if (arrowArea != null) {
      fillArea.add( arrowArea );
    }

    if (hasBorder) {
      borderArea = createBubbleArea( contentBounds, true );

      if (arrowArea != null) {
        borderArea.add( arrowArea );
      }
    } else {
      borderArea = null;
    }

    if (shadowSize > 0) {
      if (arrowSide != Side.NONE) {
        outlineArea = createBubbleArea( contentBounds, false );

        // the shadow outline's arrow tip reaches 2 px further outward
        int arrowDeltaY = arrowSide == Side.TOP || arrowSide == Side.LEFT ? -2 : 2;

        outlineArea.add( createArrowArea( arrowDeltaY ) );
      } else {
        // Without an arrow the outline is the fillArea object itself. Each layout pass replaces
        // fillArea rather than changing it.
        outlineArea = fillArea;
      }
    } else {
      outlineArea = null;
    }

    layoutDirty = false;
  }

  @NotNull
  private ConvolveOp getBlurOp() {
    // Built lazily from SwingUtils.createKernel(shadowSize, true). getSharpenOp below passes
    // false.
    if (blurOp == null) {
      blurOp = new ConvolveOp( SwingUtils.createKernel( shadowSize, true ) );
    }

    return blurOp;
  }

  @NotNull
  private ConvolveOp getSharpenOp() {
    if (sharpenOp == null) {
      sharpenOp = new ConvolveOp( SwingUtils.createKernel( shadowSize, false ) );
    }

    return sharpenOp;
  }

  private void renderShadow() {
    if (!shadowDirty) return;
    if (shadowSize == 0) return;

    if (ImagingLibFallback.isFallbackUsed()) return;

    if (outlineArea == null) {
      Assertions.fail();
    }

    // Four shadow sizes of margin let the blur spread past the panel's bounds.
    int imageWidth = getWidth() + shadowSize * 4;
    int imageHeight = getHeight() + shadowSize * 4;

    // An existing image is reused when it is at least the needed size and at most 100 px larger in
    // each dimension. For example, with shadow 8 a 120x70 panel needs 152x102: a 200x110 image is
    // kept, but a 260-wide one is replaced.
    if (shadowImage == null
        || shadowImage.getWidth() < imageWidth
        || shadowImage.getHeight() < imageHeight
        || shadowImage.getWidth() > imageWidth + 100
        || shadowImage.getHeight() > imageHeight + 100
    ) {
      shadowImage = ImageUtils.createArgbImage( imageWidth, imageHeight );
    } else {
      MathUtil.noteReuse();
    }

    PainterGraphics g = new PainterGraphics( shadowImage.createGraphics() );
    try {
      int w = shadowImage.getWidth();
      int h = shadowImage.getHeight();

      g.setBackground( new Color( 0, 0, 0, 0 ) );
      // A reused image still holds the old shadow, so it is cleared to transparent before drawing.
      g.clearRect( 0, 0, w, h );

      g.enableAntialiasing();
      g.setColor( Theme.balloon.shadow );

      // The outline is drawn 1.5 shadow sizes in from the image corner, so the blur has room on
      // the top and left. paintShadow reads from the same offset.
      g.translate( shadowSize * 1.5, shadowSize * 1.5 );
      g.fill( outlineArea );
      g.translate( -shadowSize * 1.5, -shadowSize * 1.5 );

      try {
        // Blurs into a new image, then sharpens back into shadowImage. On ImagingOpException the
        // failure is reported, and shadowDirty is still cleared below.
        BufferedImage blurred = getBlurOp().filter( shadowImage, null );
        if (blurred == null) {
          Assertions.fail();
        }
        getSharpenOp().filter( blurred, shadowImage );
      } catch (ImagingOpException e) {
        ImagingLibFallback.reportFailure( e );
      }
    } finally {
      g.dispose();
    }

    shadowDirty = false;
  }

  private void paintShadow( @NotNull PainterGraphics g ) {
    if (shadowSize == 0) return;

    if (ImagingLibFallback.isFallbackUsed()) return;

    if (shadowImage == null) {
      Assertions.fail();
    }

    int sx1 = 0;
    int sy1 = 0;
    // The source rectangle starts at the 1.5 times shadowSize offset used in renderShadow and has
    // the panel's size. For example, shadow 8 gives an offset of 12, so the shadow lines up with
    // the fill and is not scaled.
    int sx2 = sx1 + (int) (shadowSize * 1.5);
    int sy2 = sy1 + (int) (shadowSize * 1.5);
    int dx1 = 0;
    int dy1 = 0;

    int dx2 = dx1 + getWidth() - 1;
    int dy2 = dy1 + getHeight() - 1;

    g.drawImage( shadowImage, dx1, dy1, dx2, dy2, sx2, sy2, sx2 + getWidth() - 1, sy2 + getHeight() - 1, null );
  }

  @Override
  protected void paintComponent( @NotNull Graphics g ) {
    // Layout must come first: renderShadow reads outlineArea, and the painters below read fillArea
    // and borderArea.
    updateLayout();

    renderShadow();

    PainterGraphics pg = new PainterGraphics( g );

    // The shadow goes underneath, then the fill, then the border on top.
    paintShadow( pg );
    paintFill( pg );
    paintBorder( pg );
  }

  private void paintFill( @NotNull PainterGraphics g ) {
    g.setColor( getBackground() );
    g.enableAntialiasing();

    g.fill( fillArea );
  }

  private void paintBorder( @NotNull PainterGraphics g ) {
    Color borderColor = getBorderColor();

    if (borderColor == null) {
      // updateLayout keeps borderArea non-null exactly when a border colour is set. paintComponent
      // runs it just before, so a mismatch here fails the assertion.
      if (borderArea != null) {
        Assertions.fail();
      }

      return;
    }

    if (borderArea == null) {
      Assertions.fail();
    }

    g.setColor( borderColor );
    g.enableAntialiasing();

    g.draw( borderArea );
  }
}
