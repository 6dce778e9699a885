package com.alvero.ak.actions;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A toolbar action whose ToolbarButton opens a popup below itself when hovered.
 */
public interface PopupAction {
  enum Alignment {
    LEFT,
    CENTER
  }

  /**
   * The popup's content; null shows no popup.
   */
  @Nullable
  JComponent createPopupContent();

  @NotNull
  Alignment getAlignment();
}
