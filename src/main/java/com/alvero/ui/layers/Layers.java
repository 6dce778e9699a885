package com.alvero.ui.layers;

import javax.swing.JLayeredPane;

import org.jetbrains.annotations.NotNull;

/**
 * Layers of a window's layered pane used by the application.
 */
public final class Layers {
  /**
   * Above the window's content and palettes, below modal dialogs and popups.
   */
  @NotNull public static final Integer OVERLAY_LAYER = JLayeredPane.PALETTE_LAYER + 50;

  private Layers() {
  }
}
