package com.alvero.ui.frame;

import com.alvero.ak.context.ContextUtil;
import com.alvero.ak.context.DataKeys;
import com.alvero.ui2.Theme;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLayeredPane;

import org.jetbrains.annotations.NotNull;

/**
 * An application frame: its content is a ConfigEditorPanel, and it follows the theme chosen.
 */
public class ConfigEditor extends JFrame {
  private final @NotNull ConfigEditorPanel panel;
  private @NotNull Theme theme = Theme.getCurrent();
  private final @NotNull PopupLayer popupLayer = new PopupLayer();

  public ConfigEditor(@NotNull ConfigEditorPanel panel) {
    this.panel = panel;
    setContentPane(panel);
    // The actions of the window find it from any component in it.
    ContextUtil.putValue(panel, DataKeys.FrameKey, () -> this);
  }

  public final @NotNull ConfigEditorPanel getPanel() {
    return panel;
  }

  /**
   * The layer above the content where hover popups of toolbar buttons are shown.
   */
  public final @NotNull PopupLayer getPopupLayer() {
    return popupLayer;
  }

  public final class PopupLayer {
    /**
     * Shows the popup at the bounds it has, in layered pane coordinates; removing it from its
     * parent hides it.
     */
    public void addPopup(@NotNull JComponent popup) {
      getLayeredPane().add(popup, JLayeredPane.POPUP_LAYER);
      popup.validate();
    }
  }

  public final @NotNull Theme getTheme() {
    return theme;
  }

  /**
   * Called on a theme change, after the new look and feel defaults are installed.
   */
  public void setTheme(@NotNull Theme theme) {
    this.theme = theme;
    getRootPane().repaint();
  }
}
