/*
 * Shows balloon tooltips over Swing components in place of the standard Swing tooltip.
 * Per-component providers in static maps supply the content, anchor, location and initial delay. A
 * single MouseHandler, installed by resetTooltipListeners, schedules a show when the pointer
 * enters or moves and starts a short exit delay when it leaves. showTooltip turns a String or
 * JComponent into a BalloonPanel, picks its bounds from the anchor with fallback sides, clamps it
 * into the LayoutHost and adds it as an overlay. It records currentComponent, popup and
 * currentContent, which hideTooltip clears together; three timers and a visibility watcher decide
 * when the balloon goes away.
 */
package com.alvero.tooltip;

import com.alvero.ui.layout.LayoutHost;
import com.alvero.ui.ComponentMap;
import com.alvero.ui.SwingUtils;
import com.alvero.ui.CornerPanel;
import com.alvero.ui.HtmlPaneBuilder;
import com.alvero.ui.Spacing;
import com.alvero.ui.VisibilityWatcher;
import com.alvero.ak.anchor.BalloonPanel;
import com.alvero.util.Assertions;
import com.alvero.util.Holder;
import com.alvero.util.MathUtil;
import com.alvero.util.MethodInvoker;
import com.alvero.util.StringUtils;
import com.alvero.util.UnexpectedTypeException;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class TooltipManager {
  /**
   * Created on the first getInstance call and then reused, so every caller shares the same timers,
   * state and popup.
   */
  @Nullable private static TooltipManager instance;

  /**
   * One-shot timer that runs whatever pendingShow holds; scheduleTooltip resets its delay for each
   * component before restarting it.
   */
  @NotNull private final Timer showTimer;
  /**
   * Holds at most one deferred show. hideTooltip and startExitDelay clear it, so a show queued for
   * a component the pointer has left never runs.
   */
  @NotNull private final Holder<Runnable> pendingShow = new Holder<Runnable>();
  /**
   * Grace period of 100 ms after the pointer leaves before the balloon is hidden.
   */
  @NotNull private final Timer exitTimer;
  /**
   * Hides a balloon that has stayed up too long; showTooltip restarts it each time a balloon is
   * shown.
   */
  @NotNull private final Timer dismissTimer;
  /**
   * Shared by every registered component; resetTooltipListeners removes it before adding it, so no
   * component ends up with it twice.
   */
  @NotNull private final MouseHandler mouseHandler;
  /**
   * Attached to currentComponent while a balloon is shown, and detached in hideTooltip.
   */
  @NotNull private final VisibilityWatcher hoverTracker;

  /**
   * currentComponent, popup and currentContent are set together at the end of showTooltip and
   * cleared together in hideTooltip. When popup is null the other two are expected to be null, and
   * hideTooltip and startExitDelay report a failure otherwise.
   */
  @Nullable private JComponent currentComponent;
  @Nullable private BalloonPanel<JComponent> popup;
  @Nullable private Object currentContent;
  /**
   * Set only when the pointer leaves while a balloon is shown; scheduleTooltip reads it for its
   * 500 ms instant-reshow window.
   */
  private long lastExitTime;

  /**
   * Initial delay per component, read through getOrDefault in scheduleTooltip; the map is built
   * with getDefaultInitialDelay, which reads Swing's shared initial delay.
   */
  @NotNull private static final ComponentMap<Integer> initialDelays =
      new ComponentMap<Integer>(TooltipManager::getDefaultInitialDelay);
  /**
   * Content source per component; a missing provider, or one that returns null, means no balloon.
   */
  @NotNull private static final ComponentMap<TooltipObjectProvider> contentProviders = new ComponentMap<TooltipObjectProvider>();
  /**
   * Anchor providers are read by getAnchor, which uses TooltipAnchor.defaultAnchor() when none is
   * found; location providers are read by getLocationProvider, which falls back to the component's
   * own getToolTipLocation.
   */
  @NotNull private static final ComponentMap<TooltipAnchorProvider> anchorProviders = new ComponentMap<TooltipAnchorProvider>();
  @NotNull private static final ComponentMap<TooltipLocationProvider> locationProviders = new ComponentMap<TooltipLocationProvider>();

  @NotNull
  public static TooltipManager getInstance() {
    if (instance == null) {
      instance = new TooltipManager();
    }
    TooltipManager result = instance;
    if (result == null) throw new IllegalStateException("Method must not return null");
    return result;
  }

  private TooltipManager() {
    // The pending runnable is cleared before it runs, so one timer firing runs a given show at
    // most once.
    showTimer = new Timer(getDefaultInitialDelay(), new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        final Runnable runnable = pendingShow.get();
        if (runnable != null) {
          pendingShow.set(null);
          runnable.run();
        }
      }
    });
    // Fires once per restart, and coalescing is off so a late firing is not merged with another.
    showTimer.setRepeats(false);
    showTimer.setCoalesce(false);

    exitTimer = new Timer(100, new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        hideTooltip();
      }
    });
    exitTimer.setRepeats(false);
    exitTimer.setCoalesce(false);

    final ToolTipManager m = ToolTipManager.sharedInstance();
    // Uses Swing's dismiss delay but never less than 15000 ms; for example, a Swing dismiss delay
    // of 4000 gives 15000, and 20000 stays 20000.
    dismissTimer = new Timer(Math.max(m.getDismissDelay(), 15000), new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        hideTooltip();
      }
    });
    dismissTimer.setRepeats(false);
    dismissTimer.setCoalesce(false);

    mouseHandler = new MouseHandler();

    // Hides the balloon as soon as the watched component moves, resizes or is hidden, so the arrow
    // never points at a stale position.
    hoverTracker = new VisibilityWatcher() {
      @Override
      protected void onBoundsChanged() {
        hideTooltip();
      }

      @Override
      protected void onHidden() {
        hideTooltip();
      }
    };
  }

  /**
   * Enter schedules a show and exit starts the grace period. A move with no balloon up restarts
   * the show countdown, so the tooltip appears only once the pointer rests. A move with a balloon
   * up rebuilds it at once, so it follows the pointer and can change content per position.
   */
  private final class MouseHandler extends MouseAdapter {
    @Override
    public void mouseEntered(@NotNull MouseEvent e) {
      if (e == null) throw new IllegalArgumentException("Parameter 1 must not be null");
      scheduleTooltip(e);
    }

    @Override
    public void mouseExited(@NotNull MouseEvent e) {
      if (e == null) throw new IllegalArgumentException("Parameter 1 must not be null");
      startExitDelay();
    }

    @Override
    public void mouseMoved(@NotNull MouseEvent e) {
      if (e == null) throw new IllegalArgumentException("Parameter 1 must not be null");
      if (popup == null) {
        scheduleTooltip(e);
      } else {
        showTooltip(e);
      }
    }
  }

  @NotNull
  private Rectangle getVisibleArea(@NotNull LayoutHost host, @NotNull JComponent c) {
    if (host == null) throw new IllegalArgumentException("Parameter 1 must not be null");
    if (c == null) throw new IllegalArgumentException("Parameter 2 must not be null");

    final Rectangle r = host.convertRect(c, c.getVisibleRect());
    if (r == null) throw new IllegalStateException("Method must not return null");
    return r;
  }

  /**
   * Moves r inside the host: x and y are raised to at least 0, then lowered so the right and
   * bottom edges fit. The min runs last, so a balloon wider than the host ends up with a negative
   * x. For a top or bottom arrow, the arrow is then set to the target's fraction across the
   * balloon; for example, host width 800 with r.x 750 and width 200 gives x 600, and a target at
   * 780 gives an arrow position of 0.9.
   */
  private void clampToOverlay(@NotNull LayoutHost host, @NotNull Rectangle r, @NotNull Point targetAt, @NotNull BalloonPanel<JComponent> popup) {
    if (host == null) throw new IllegalArgumentException("Parameter 1 must not be null");
    if (r == null) throw new IllegalArgumentException("Parameter 2 must not be null");
    if (targetAt == null) throw new IllegalArgumentException("Parameter 3 must not be null");
    if (popup == null) throw new IllegalArgumentException("Parameter 4 must not be null");

    r.x = Math.max(r.x, 0);
    r.x = Math.min(r.x, host.getWidth() - r.width);
    r.y = Math.max(r.y, 0);
    r.y = Math.min(r.y, host.getHeight() - r.height);

    final BalloonPanel.Side arrowSide = popup.getArrowSide();
    if (arrowSide == BalloonPanel.Side.TOP || arrowSide == BalloonPanel.Side.BOTTOM) {
      popup.setArrowPosition(Math.abs(targetAt.x - r.x) / (double) r.width);
    } else {
      MathUtil.noop();
    }
  }

  /**
   * Returns the share of the balloon that lies before the target, across for top and bottom arrows
   * and down for side arrows. It reads the arrow side, so callers set the placement first. A top
   * or bottom balloon narrower than nine arrow widths is centred; with an arrow width of 10, a 200
   * px balloon uses 0.38, which puts 76 px left of the target.
   */
  private double getOffsetRatio(@NotNull BalloonPanel<JComponent> popup) {
    if (popup == null) throw new IllegalArgumentException("Parameter 1 must not be null");

    final BalloonPanel.Side side = popup.getArrowSide();
    if (side == BalloonPanel.Side.TOP || side == BalloonPanel.Side.BOTTOM) {
      final Dimension itemSize = popup.getPreferredSize();
      if (itemSize.width < popup.getArrowWidth() * 9) {
        return 0.5;
      }
      return 0.38; // off-center arrow for wide balloons
    }
    return 0.5;
  }

  private void setPlacement(@NotNull BalloonPanel<JComponent> balloon, @NotNull BalloonPanel.Side newSide) {
    if (balloon == null) throw new IllegalArgumentException("Parameter 1 must not be null");
    if (newSide == null) throw new IllegalArgumentException("Parameter 2 must not be null");

    balloon.setArrowSide(newSide);
  }

  /**
   * Puts the arrow at the bottom and the balloon's bottom edge on the point, shifted left by the
   * offset ratio.
   */
  @NotNull
  private Rectangle getBoundsAbovePoint(@NotNull Point tooltipLoc, @NotNull BalloonPanel<JComponent> popup) {
    if (tooltipLoc == null) throw new IllegalArgumentException("Parameter 1 must not be null");
    if (popup == null) throw new IllegalArgumentException("Parameter 2 must not be null");

    setPlacement(popup, BalloonPanel.Side.BOTTOM);
    final Dimension itemSize = popup.getPreferredSize();
    return new Rectangle(tooltipLoc.x - (int) (itemSize.width * getOffsetRatio(popup)), tooltipLoc.y - itemSize.height, itemSize.width, itemSize.height);
  }

  /**
   * Puts the arrow at the top and the balloon 5 px below the point.
   */
  @NotNull
  private Rectangle getBoundsBelowPoint(@NotNull Point tooltipLoc, @NotNull BalloonPanel<JComponent> popup) {
    if (tooltipLoc == null) throw new IllegalArgumentException("Parameter 1 must not be null");
    if (popup == null) throw new IllegalArgumentException("Parameter 2 must not be null");

    setPlacement(popup, BalloonPanel.Side.TOP);
    final Dimension itemSize = popup.getPreferredSize();
    return new Rectangle(tooltipLoc.x - (int) (itemSize.width * getOffsetRatio(popup)), tooltipLoc.y + 5, itemSize.width, itemSize.height);
  }

  /**
   * Puts the balloon's bottom edge on the top of the component's visible area, placed across from
   * the pointer x in targetAt.
   */
  @NotNull
  private Rectangle getBoundsAboveComponent(@NotNull LayoutHost host, @NotNull JComponent c, @NotNull Point targetAt, @NotNull BalloonPanel<JComponent> popup) {
    if (host == null) throw new IllegalArgumentException("Parameter 1 must not be null");
    if (c == null) throw new IllegalArgumentException("Parameter 2 must not be null");
    if (targetAt == null) throw new IllegalArgumentException("Parameter 3 must not be null");
    if (popup == null) throw new IllegalArgumentException("Parameter 4 must not be null");

    setPlacement(popup, BalloonPanel.Side.BOTTOM);
    final Dimension itemSize = popup.getPreferredSize();
    final Rectangle targetR = getVisibleArea(host, c);
    return new Rectangle(targetAt.x - MathUtil.round(itemSize.width * getOffsetRatio(popup)), targetR.y - itemSize.height, itemSize.width, itemSize.height);
  }

  /**
   * Puts the balloon's right edge on the visible area's left edge. Side arrows use a ratio of 0.5,
   * so it is centred vertically; for example, a visible area at y 100 with height 40 and a balloon
   * 60 high gives y = 120 - 30 = 90.
   */
  @NotNull
  private Rectangle getBoundsLeftOfComponent(@NotNull LayoutHost host, @NotNull JComponent target, @NotNull BalloonPanel<JComponent> popup) {
    if (host == null) throw new IllegalArgumentException("Parameter 1 must not be null");
    if (target == null) throw new IllegalArgumentException("Parameter 2 must not be null");
    if (popup == null) throw new IllegalArgumentException("Parameter 3 must not be null");

    setPlacement(popup, BalloonPanel.Side.RIGHT);
    final Dimension itemSize = popup.getPreferredSize();
    final Rectangle targetR = getVisibleArea(host, target);
    return new Rectangle(targetR.x - itemSize.width, targetR.y + targetR.height / 2 - MathUtil.round(itemSize.height * getOffsetRatio(popup)), itemSize.width, itemSize.height);
  }

  /**
   * Puts the balloon 5 px below the bottom of the component's visible area, placed across from the
   * pointer x.
   */
  @NotNull
  private Rectangle getBoundsBelowComponent(@NotNull LayoutHost host, @NotNull JComponent c, @NotNull Point targetAt, @NotNull BalloonPanel<JComponent> popup) {
    if (host == null) throw new IllegalArgumentException("Parameter 1 must not be null");
    if (c == null) throw new IllegalArgumentException("Parameter 2 must not be null");
    if (targetAt == null) throw new IllegalArgumentException("Parameter 3 must not be null");
    if (popup == null) throw new IllegalArgumentException("Parameter 4 must not be null");

    setPlacement(popup, BalloonPanel.Side.TOP);
    final Dimension itemSize = popup.getPreferredSize();
    final Rectangle targetR = getVisibleArea(host, c);
    return new Rectangle(targetAt.x - (int) (itemSize.width * getOffsetRatio(popup)), targetR.y + targetR.height + 5, itemSize.width, itemSize.height);
  }

  /**
   * Puts the balloon's left edge on the visible area's right edge, centred vertically the same way
   * as the left placement.
   */
  @NotNull
  private Rectangle getBoundsRightOfComponent(@NotNull LayoutHost host, @NotNull final JComponent c, @NotNull BalloonPanel<JComponent> popup) {
    if (host == null) throw new IllegalArgumentException("Parameter 1 must not be null");
    if (c == null) throw new IllegalArgumentException("Parameter 2 must not be null");
    if (popup == null) throw new IllegalArgumentException("Parameter 3 must not be null");

    setPlacement(popup, BalloonPanel.Side.LEFT);
    final Dimension itemSize = popup.getPreferredSize();
    final Rectangle targetR = getVisibleArea(host, c);
    return new Rectangle(targetR.x + targetR.width, targetR.y + targetR.height / 2 - MathUtil.round(itemSize.height * getOffsetRatio(popup)), itemSize.width, itemSize.height);
  }

  /**
   * Returns null when no provider is registered for key; the provider itself may also return null,
   * and showTooltip treats both cases as no tooltip.
   */
  @Nullable
  private Object getTooltipContent(@NotNull JComponent key, @NotNull MouseEvent e) {
    if (key == null) throw new IllegalArgumentException("Parameter 1 must not be null");
    if (e == null) throw new IllegalArgumentException("Parameter 2 must not be null");

    TooltipObjectProvider t = contentProviders.get(key);
    if (t == null) {
      return null;
    }
    return t.getTooltipObject(e);
  }

  /**
   * Removes the arrow and puts the balloon's bottom-left at (offset, height - offset) inside
   * target. It is shifted by the shadow inset, left and down, so the drawn body rather than its
   * shadow meets that point.
   */
  private static void alignAboveCorner(@NotNull BalloonPanel<JComponent> balloon, @NotNull LayoutHost host, @NotNull JComponent target, int offset) {
    if (balloon == null) throw new IllegalArgumentException("Parameter 1 must not be null");
    if (host == null) throw new IllegalArgumentException("Parameter 2 must not be null");
    if (target == null) throw new IllegalArgumentException("Parameter 3 must not be null");

    final int shadowInset = balloon.getShadowInset();
    balloon.setArrowSide(BalloonPanel.Side.NONE);
    final Dimension itemSize = balloon.getPreferredSize();
    final Point targetAt =
        SwingUtilities.convertPoint(target, offset, target.getHeight() - offset, host);
    balloon.setBounds(targetAt.x - shadowInset, targetAt.y - itemSize.height + shadowInset,
            itemSize.width, itemSize.height);
  }

  /**
   * Same as alignAboveCorner, but the balloon hangs down from the point: its top-left, shifted up
   * and left by the shadow inset, sits at the point.
   */
  private static void alignBelowCorner(@NotNull BalloonPanel<JComponent> balloon, @NotNull LayoutHost host, @NotNull JComponent target, int offset) {
    if (balloon == null) throw new IllegalArgumentException("Parameter 1 must not be null");
    if (host == null) throw new IllegalArgumentException("Parameter 2 must not be null");
    if (target == null) throw new IllegalArgumentException("Parameter 3 must not be null");

    final int shadowInset = balloon.getShadowInset();
    balloon.setArrowSide(BalloonPanel.Side.NONE);
    final Dimension itemSize = balloon.getPreferredSize();
    final Point targetAt = SwingUtilities.convertPoint(target, offset, target.getHeight() - offset, host);
    balloon.setBounds(targetAt.x - shadowInset, targetAt.y - shadowInset, itemSize.width, itemSize.height);
  }

  private void showTooltip(@NotNull MouseEvent e) {
    if (e == null) throw new IllegalArgumentException("Parameter 1 must not be null");

    // The cast relies on the listener being installed only on JComponents through
    // resetTooltipListeners.
    JComponent c = (JComponent) e.getComponent();
    if (!c.isShowing()) {
      hideTooltip();
      return;
    }
    final Object content = getTooltipContent(c, e);
    if (content == null) {
      hideTooltip();
      return;
    }
    // Disabled components get no balloon, except menu items.
    if (!c.isEnabled()) {
      if (!(c instanceof JMenuItem)) {
        hideTooltip();
        return;
      }
    }
    // Components inside a JWindow never get a balloon.
    final JWindow window = SwingUtils.findAncestor(JWindow.class, c);
    if (window != null) {
      hideTooltip();
      return;
    }

    // Clears any current balloon first so that only one is ever shown; this is also what lets
    // mouseMoved call showTooltip over and over.
    hideTooltip();
    final Color textColor = UIManager.getColor("ToolTip.foreground");
    final JComponent tipComponent;
    // A String starting with "<html>" goes through an HTML pane with a body colour rule taken from
    // ToolTip.foreground; other strings become a plain label. A JComponent is used as given, and
    // any other type throws.
    if (content instanceof String) {
      final String text = (String) content;
      if (text.startsWith("<html>")) {
        final HtmlPaneBuilder builder = new HtmlPaneBuilder();
        builder.setText(text);
        builder.addStyleRule("body {color: #" + SwingUtils.toHex(textColor) + ";}");
        tipComponent = builder.build();
      } else {
        tipComponent = SwingUtils.createPlainLabel(text);
        tipComponent.setForeground(textColor);
      }
    } else if (content instanceof JComponent) {
      tipComponent = (JComponent) content;
    } else {
        throw new UnexpectedTypeException(content);
    }
    final BalloonPanel<JComponent> balloon = new BalloonPanel<JComponent>(tipComponent);
    balloon.setArrowWidth(Spacing.scale(1.0));
    balloon.setArrowHeight(Spacing.scale(0.75));
    balloon.setBackground(UIManager.getColor("ToolTip.background"));
    balloon.setContentPadding(
            new Insets(Spacing.scale(0.5), Spacing.scale(0.75), Spacing.scale(0.5), Spacing.scale(0.75)));

    final LayoutHost host = LayoutHost.of(c);
    final TooltipAnchor anchor = getAnchor(c, e);
    final Point targetAt = host.convertPoint(c, e.getPoint());
    final Rectangle targetR = getVisibleArea(host, c);

    // On a target narrower than five arrow widths, the arrow aims at the horizontal centre instead
    // of the pointer. For example, with an arrow width of 10, a visible width of 30 is under 50,
    // so x becomes targetR.x + 15. The height check also compares against arrow width.
    final boolean inTight = targetR.width < balloon.getArrowWidth() * 5;
    if (inTight) {
      targetAt.x = targetR.x + targetR.width / 2;
    }
    final boolean inHigh = targetR.height < balloon.getArrowWidth() * 5;
    if (inHigh) {
      targetAt.y = targetR.y + targetR.height / 2;
    }

    // Each directional anchor tries its preferred side and falls back when that side leaves the
    // host: TOP falls back to below, and LEFT, BOTTOM and RIGHT fall back to above. The fallback
    // is not rechecked; clampToOverlay keeps it inside the host.
    if (anchor == TooltipAnchor.TOP) {
      Rectangle b = getBoundsAboveComponent(host, c, targetAt, balloon);
      final boolean fixed = b.y < 0;
      if (fixed) {
        b = getBoundsBelowComponent(host, c, targetAt, balloon);
      }
      clampToOverlay(host, b, targetAt, balloon);
      balloon.setBounds(b);
    } else if (anchor == TooltipAnchor.LEFT) {
      Rectangle b = getBoundsLeftOfComponent(host, c, balloon);
      final boolean fixed = b.x < 0 || b.y + b.height > host.getHeight();
      if (fixed) {
        b = getBoundsAboveComponent(host, c, targetAt, balloon);
      }
      clampToOverlay(host, b, targetAt, balloon);
      balloon.setBounds(b);
    } else if (anchor == TooltipAnchor.BOTTOM) {
      Rectangle b = getBoundsBelowComponent(host, c, targetAt, balloon);
      final boolean fixed = b.y + b.height > host.getHeight();
      if (fixed) {
        b = getBoundsAboveComponent(host, c, targetAt, balloon);
      }
      clampToOverlay(host, b, targetAt, balloon);
      balloon.setBounds(b);
    } else if (anchor == TooltipAnchor.RIGHT) {
      Rectangle b = getBoundsRightOfComponent(host, c, balloon);
      final boolean fixed = b.x + b.width > host.getWidth() || b.y + b.height > host.getHeight();
      if (fixed) {
        b = getBoundsAboveComponent(host, c, targetAt, balloon);
      }
      clampToOverlay(host, b, targetAt, balloon);
      balloon.setBounds(b);
    } else if (anchor == TooltipAnchor.FRAME_BOTTOM_LEFT_CORNER) {
      alignAboveCorner(balloon, host, host, 0);
    } else if (anchor == TooltipAnchor.WINDOW_BOTTOM_LEFT_CORNER_OUTER) {
      // Aligns to the nearest CornerPanel around c, using its shadow inset as the offset.
      final CornerPanel cornerPanel = SwingUtils.findAncestorOrSelf(CornerPanel.class, c);
      if (cornerPanel != null) {
        final int shadowInset = cornerPanel.getShadowInset();
        alignBelowCorner(balloon, host, cornerPanel, shadowInset);
      } else {
        // fall back:
        alignAboveCorner(balloon, host, host, 0);
      }
    } else if (anchor == TooltipAnchor.CUSTOM) {
      // The provider's point is in c's coordinates; when it returns null, the pointer moved 5 px
      // down is used instead. The balloon goes below that point, or above it if it would overflow
      // the host's bottom.
      final TooltipLocationProvider p = getLocationProvider(c);
      Point loc = p.getTooltipLocation(e);
      if (loc == null) {
        loc = e.getPoint();
        loc.y += 5;
      }
      final Point targetAt2 = host.convertPoint(c, loc);
      Rectangle b = getBoundsBelowPoint(targetAt2, balloon);
      final boolean fixed = b.y + b.height > host.getHeight();
      if (fixed) {
        b = getBoundsAbovePoint(targetAt2, balloon);
      }
      clampToOverlay(host, b, targetAt2, balloon);
      balloon.setBounds(b);
    } else throw new UnexpectedTypeException(anchor);

    // The balloon is added only after its bounds are final, and the state fields are recorded
    // last. Because of that, hideTooltip sees a consistent set of fields.
    host.addOverlay(balloon);
    balloon.repaint();

    currentComponent = c;
    hoverTracker.attach(c);
    popup = balloon;
    currentContent = content;
    dismissTimer.restart();
  }

  /**
   * If a balloon was left less than 500 ms ago, the show is immediate, so moving between
   * neighbouring components feels continuous. Otherwise the show is deferred: replacing
   * pendingShow and restarting the timer drop any earlier countdown, so only the latest event is
   * shown.
   */
  private void scheduleTooltip(@NotNull final MouseEvent e) {
    if (e == null) throw new IllegalArgumentException("Parameter 1 must not be null");

    final long sinceLast = System.currentTimeMillis() - lastExitTime;
    if (sinceLast < 500) {
      showTooltip(e);
      return;
    }

    final Runnable showRunnable = new Runnable() {
      public void run() {
        showTooltip(e);
      }
    };
    pendingShow.set(showRunnable);
    showTimer.setInitialDelay(initialDelays.getOrDefault((JComponent) e.getComponent()));
    showTimer.restart();
  }

  /**
   * Closes Swing's own tip window by calling hideTipWindow by name through MethodInvoker. Any
   * failure is rethrown unchecked.
   */
  private void hideNativeTooltip() {
    try {
      ToolTipManager m = ToolTipManager.sharedInstance();
      new MethodInvoker(ToolTipManager.class, "hideTipWindow").invoke(m);
    } catch (Throwable t) {
      throw new RuntimeException(t);
    }
  }

  /**
   * Can be called with nothing shown; it then only cancels the pending show and checks the fields.
   * Otherwise it detaches the balloon and watcher, clears the state and stops both hide timers, so
   * they cannot fire on a later balloon.
   */
  private void hideTooltip() {
    hideNativeTooltip();
    showTimer.stop();
    pendingShow.set(null);

    if (popup == null) {
      if (currentComponent != null) Assertions.reportFailure();
      if (currentContent != null) Assertions.reportFailure();
      return;
    }

    popup.detach();

    if (currentComponent == null) Assertions.reportFailure();
    hoverTracker.detach();

    currentComponent = null;
    popup = null;
    currentContent = null;

    exitTimer.stop();
    dismissTimer.stop();
  }

  /**
   * Cancels any pending show. The exit time is recorded and the grace timer started only when a
   * balloon is up, which leaves it visible for 100 ms.
   */
  private void startExitDelay() {
    showTimer.stop();
    pendingShow.set(null);

    if (popup == null) {
      if (currentComponent != null) Assertions.reportFailure();
      return;
    }
    lastExitTime = System.currentTimeMillis();
    exitTimer.restart();
  }

  /**
   * Goes through the singleton's hideTooltip regardless of which instance it is called on.
   */
  public final void dismiss() {
    getInstance().hideTooltip();
  }


  /**
   * Caps the text at 256 characters.
   */
  public final void setTooltipText(@NotNull JComponent c, @Nullable String text) {
    if (c == null) throw new IllegalArgumentException("Parameter 1 must not be null");
    setTruncatedTooltipText(c, text, 256);
  }

  /**
   * Null or empty text stores a provider that returns null, so the component shows no balloon.
   */
  public final void setTruncatedTooltipText(@NotNull JComponent c, @Nullable String text, int maxLength) {
    if (c == null) throw new IllegalArgumentException("Parameter 1 must not be null");
    installTextProvider(c, truncateText(text, maxLength));
  }

  /**
   * Null content stores a null provider; otherwise the same component instance is returned for
   * every event.
   */
  public void setTooltipComponent(@NotNull JComponent c, @Nullable JComponent content) {
    if (c == null) throw new IllegalArgumentException("Parameter 1 must not be null");
    resetTooltipListeners(c);
    TooltipObjectProvider p;
    if (content != null) {
      p = new TooltipObjectProvider() {
        public Object getTooltipObject(MouseEvent event) {
          return content;
        }
      };
    } else {
        p = null;
    }
    contentProviders.put(c, p);
  }

  /**
   * Content and location are asked of the component on each event through its own getToolTipText
   * and getToolTipLocation overloads.
   */
  public void installComponentTooltip(@NotNull JComponent c) {
    if (c == null) throw new IllegalArgumentException("Parameter 1 must not be null");

    resetTooltipListeners(c);
    contentProviders.put(c, new TooltipObjectProvider() {
      public Object getTooltipObject(MouseEvent event) {
        return c.getToolTipText(event);
      }
    });
    installLocationProvider(c, new TooltipLocationProvider() {
      public Point getTooltipLocation(MouseEvent event) {
        return c.getToolTipLocation(event);
      }
    });
  }

  /**
   * Clears Swing's tooltip text and unregisters c from Swing's tooltip manager so the two tooltips
   * never show together. The remove-then-add keeps exactly one registration of mouseHandler as
   * both mouse and motion listener.
   */
  public void resetTooltipListeners(@NotNull JComponent c) {
    if (c == null) throw new IllegalArgumentException("Parameter 1 must not be null");

    c.setToolTipText(null);
    ToolTipManager.sharedInstance().unregisterComponent(c);
    c.removeMouseListener(mouseHandler);
    c.addMouseListener(mouseHandler);
    c.removeMouseMotionListener(mouseHandler);
    c.addMouseMotionListener(mouseHandler);
  }

  /**
   * Does not install listeners, so c only reacts if one of the methods that calls
   * resetTooltipListeners has already run for it.
   */
  public void setContentProvider(@NotNull JComponent c, @Nullable TooltipObjectProvider provider) {
    if (c == null) throw new IllegalArgumentException("Parameter 1 must not be null");
    contentProviders.put(c, provider);
  }

  /**
   * Stores into the same map as installLocationProvider; without a provider, CUSTOM anchors use
   * c.getToolTipLocation.
   */
  public void setLocationProvider(@NotNull JComponent c, @Nullable TooltipLocationProvider provider) {
    if (c == null) throw new IllegalArgumentException("Parameter 1 must not be null");

    locationProviders.put(c, provider);
  }

  @Nullable
  public static String truncateText(@Nullable String content, int length) {
    if (StringUtils.isNullOrEmpty(content)) return null;
    return StringUtils.truncate(content, length);
  }

  /**
   * Installs listeners, then a provider that returns the same text for every event; empty text
   * becomes null.
   */
  private void installTextProvider(@NotNull JComponent c, @Nullable String text) {
    if (c == null) throw new IllegalArgumentException("Parameter 1 must not be null");

    resetTooltipListeners(c);
    final String text2;
    if (text != null && text.length() > 0) {
      text2 = text;
    } else {
      text2 = null;
    }
    contentProviders.put(c, new TooltipObjectProvider() {
      public Object getTooltipObject(MouseEvent e) {
        return text2;
      }
    });
  }

  private static int getDefaultInitialDelay() {
    return ToolTipManager.sharedInstance().getInitialDelay();
  }

  @Nullable
  public final BalloonPanel<JComponent> getPopup() {
    return popup;
  }

  /**
   * Wraps a fixed anchor in a provider that returns it for every event; null stores a null
   * provider, so getAnchor uses the default.
   */
  public final void setAnchor(@NotNull JComponent c, @Nullable final TooltipAnchor anchor) {
    if (c == null) throw new IllegalArgumentException("Parameter 1 must not be null");
    final TooltipAnchorProvider p;
    if (anchor != null) {
      p = new TooltipAnchorProvider() {
        public TooltipAnchor getTooltipAnchor(MouseEvent event) {
          return anchor;
        }
      };
    } else {
        p = null;
    }
    setAnchorProvider(c, p);
  }

  public final void setAnchorProvider(@NotNull JComponent c, @Nullable TooltipAnchorProvider provider) {
    if (c == null) throw new IllegalArgumentException("Parameter 1 must not be null");
    anchorProviders.put(c, provider);
  }

  @NotNull
  private TooltipAnchor getAnchor(@NotNull JComponent c, @NotNull MouseEvent e) {
    if (c == null) throw new IllegalArgumentException("Parameter 1 must not be null");
    if (e == null) throw new IllegalArgumentException("Parameter 2 must not be null");

    final TooltipAnchorProvider f = anchorProviders.get(c);
    final TooltipAnchor result;
    if (f != null) {
      result = f.getTooltipAnchor(e);
    } else {
      result = TooltipAnchor.defaultAnchor();
    }
    if (result == null) throw new IllegalStateException("Method must not return null");
    return result;
  }

  @NotNull
  private TooltipLocationProvider getLocationProvider(@NotNull JComponent c) {
    if (c == null) throw new IllegalArgumentException("Parameter 1 must not be null");

    final TooltipLocationProvider p = locationProviders.get(c);
    final TooltipLocationProvider result;
    if (p == null) {
      result = new TooltipLocationProvider() {
        public Point getTooltipLocation(MouseEvent e) {
          return c.getToolTipLocation(e);
        }
      };
    } else {
      result = p;
    }
    if (result == null) throw new IllegalStateException("Method must not return null");
    return result;
  }

  public final void installLocationProvider(@NotNull JComponent c, @Nullable TooltipLocationProvider provider) {
    if (c == null) throw new IllegalArgumentException("Parameter 1 must not be null");
    locationProviders.put(c, provider);
  }

  /**
   * A negative delay stores null instead of the number.
   */
  public final void setInitialDelay(@NotNull JComponent c, int initialDelay) {
    if (c == null) throw new IllegalArgumentException("Parameter 1 must not be null");
    initialDelays.put(c, initialDelay >= 0 ? initialDelay : null);
  }
}
