/*
 * Forwards mouse presses, releases, moves, drags and exits to a single replaceable handler, and
 * drops them while no handler is set.
 */
package com.alvero.ui;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.function.Consumer;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Passes the presses, releases, moves, drags and exits of the mouse over a component to one
 * handler.
 */
public final class MoveAdapter extends MouseAdapter {
  @Nullable
  private Consumer<MouseEvent> handler;

  public void setHandler(@Nullable Consumer<MouseEvent> handler) {
    this.handler = handler;
  }

  /**
   * Registers as both a mouse listener and a motion listener, because moves and drags arrive only
   * through the motion listener.
   */
  public void install(@NotNull JComponent component) {
    component.addMouseListener(this);
    component.addMouseMotionListener(this);
  }

  /**
   * Reads handler on each event, so a setHandler call applies from the next event on; while it is
   * null, events are ignored.
   */
  private void handle(@NotNull MouseEvent e) {
    if (handler != null) {
      handler.accept(e);
    }
  }

  @Override
  public void mousePressed(MouseEvent e) {
    handle(e);
  }

  @Override
  public void mouseReleased(MouseEvent e) {
    handle(e);
  }

  @Override
  public void mouseMoved(MouseEvent e) {
    handle(e);
  }

  @Override
  public void mouseDragged(MouseEvent e) {
    handle(e);
  }

  @Override
  public void mouseExited(MouseEvent e) {
    handle(e);
  }
}
