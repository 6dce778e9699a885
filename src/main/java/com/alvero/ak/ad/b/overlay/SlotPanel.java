/*
 * A BorderLayout container with one center slot and one south slot. Each setter removes the slot's
 * previous component before adding the new one, so a slot never holds two components. The panel
 * paints no background of its own, so whatever lies beneath it stays visible.
 */
package com.alvero.ak.ad.b.overlay;

import java.awt.BorderLayout;
import java.awt.Graphics;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jetbrains.annotations.Nullable;

/**
 * Panel with center and south component slots.
 */
public final class SlotPanel extends JPanel {
  @Nullable
  private JComponent centerComponent;
  @Nullable
  private JComponent southComponent;

  public SlotPanel() {
    super(new BorderLayout());
  }

  @Nullable
  JComponent getCenterComponent() {
    return centerComponent;
  }

  /**
   * Passing null empties the center slot. The panel is made non-opaque on every call, including a
   * null one.
   */
  public void setCenterComponent(@Nullable JComponent component) {
    if (centerComponent != null) {
      remove(centerComponent);
    }
    if (component != null) {
      add(component, BorderLayout.CENTER);
    }
    centerComponent = component;
    setOpaque(false);
  }

  /** Background is not painted */
  @Override
  protected void paintComponent(Graphics g) {
  }

  /** Component displayed at the bottom */
  @Nullable
  public JComponent getSouthComponent() {
    return southComponent;
  }

  /**
   * Same swap as the center slot: remove the old component, add the new one if it is non-null,
   * then record it.
   */
  public void setSouthComponent(@Nullable JComponent component) {
    if (southComponent != null) {
      remove(southComponent);
    }
    if (component != null) {
      add(component, BorderLayout.SOUTH);
    }
    southComponent = component;
  }

  /**
   * Revalidates and repaints only the components in the two slots, not the panel itself. Empty
   * slots are skipped.
   */
  public void revalidateAll() {
    if (centerComponent != null) {
      centerComponent.revalidate();
      centerComponent.repaint();
    }
    if (southComponent != null) {
      southComponent.revalidate();
      southComponent.repaint();
    }
  }
}
