package com.alvero.ui;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;

import org.jetbrains.annotations.NotNull;

/**
 * A mouse listener that reports a left click (a press released over the component) to onClick and
 * a context menu request to onPopup.
 */
public class MouseAdapterBase extends MouseAdapter {
  @Override
  public void mousePressed(MouseEvent e) {
    if (e.isPopupTrigger()) onPopup(e);
  }

  @Override
  public void mouseReleased(MouseEvent e) {
    Component c = e.getComponent();
    if (e.isPopupTrigger()) onPopup(e);
    else if (SwingUtilities.isLeftMouseButton(e) && c != null && c.contains(e.getPoint())) onClick(e);
  }

  public void onClick(@NotNull MouseEvent e) {
  }

  public void onPopup(@NotNull MouseEvent e) {
  }
}
