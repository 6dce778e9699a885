package com.alvero.ui;

import com.alvero.ui.laf.theme.ScrollBarStyler;

import javax.swing.JScrollBar;

/**
 * A free-standing scroll bar with the theme's scroll bar look, kept on look and feel changes.
 */
public class StyledScrollBar extends JScrollBar {
  public StyledScrollBar(int orientation) {
    super(orientation);
  }

  @Override
  public void updateUI() {
    super.updateUI();
    ScrollBarStyler.apply(this);
  }
}
