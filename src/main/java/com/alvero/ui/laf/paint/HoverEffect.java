package com.alvero.ui.laf.paint;

import com.alvero.ui.ui2.paint.Animated;

import java.util.ArrayList;

import javax.swing.JComponent;
import javax.swing.Timer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Animates a component between its normal and its hovered look: the progress moves from 0 to 1
 * while hovered and back to 0 afterwards, and every registered fill or animated part follows it.
 */
public class HoverEffect {
  private static final int STEPS = 6;
  private static final int DELAY = 20;

  protected final @NotNull JComponent component;
  private final @NotNull ArrayList<Animated> parts = new ArrayList<>();
  private final @NotNull Timer timer;
  private boolean hovered;
  private double progress;

  public HoverEffect(final @NotNull JComponent component) {
    this.component = component;
    timer = new Timer(DELAY, e -> step());
  }

  /**
   * Called after every change of the progress; usually repaints the component.
   */
  public void onHoverChanged() {
  }

  public final @NotNull HoverEffect addAnimated(final @NotNull Animated part) {
    parts.add(part);
    part.setProgress(progress);
    return this;
  }

  public final @NotNull HoverEffect addFill(final @NotNull ColorFill fill) {
    return addAnimated(fill);
  }

  public final boolean isHovered() {
    return hovered;
  }

  public final void setHovered(final boolean hovered) {
    if (this.hovered == hovered) return;
    this.hovered = hovered;
    if (component.isShowing()) {
      timer.start();
    } else {
      setProgress(hovered ? 1 : 0);
    }
  }

  /**
   * Runs a change of the component's state. With animate false the parts jump to the end of the
   * current direction, so the new state shows at once.
   */
  public final void changeState(final boolean animate, final @Nullable Runnable change) {
    if (change != null) change.run();
    if (!animate) {
      timer.stop();
      setProgress(hovered ? 1 : 0);
    }
    component.repaint();
  }

  private void step() {
    final double target = hovered ? 1 : 0;
    double next = progress + (hovered ? 1.0 : -1.0) / STEPS;
    if (hovered ? next >= target : next <= target) {
      next = target;
      timer.stop();
    }
    setProgress(next);
  }

  private void setProgress(final double value) {
    progress = value;
    for (final Animated part : parts) {
      part.setProgress(value);
    }
    onHoverChanged();
  }
}
