package com.alvero.ui.frame;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jetbrains.annotations.Nullable;

/**
 * The content panel of an application frame.
 */
public class ConfigEditorPanel extends JPanel {
  public ConfigEditorPanel() {
    super(new BorderLayout());
  }

  /**
   * The component the user works in, which actions apply to when nothing has the focus; null when
   * there is none.
   */
  public @Nullable JComponent getActiveComponent() {
    return null;
  }
}
