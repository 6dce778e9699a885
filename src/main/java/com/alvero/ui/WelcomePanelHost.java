/*
 * Wraps a WelcomePanel in a borderless scroll pane that fills the host in every direction, so
 * content wider or taller than the window can be scrolled.
 */
package com.alvero.ui;

import com.alvero.ui.scroll.LabeledScrollPane;

import java.awt.GridBagLayout;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;

public class WelcomePanelHost extends JPanel {

  public WelcomePanelHost(@NotNull WelcomePanel welcomePanel) {
    super(new GridBagLayout());
    final LabeledScrollPane scrollPane = new LabeledScrollPane(welcomePanel);
    scrollPane.setBorder(BorderFactory.createEmptyBorder());
    add(scrollPane, new GridConstraints(0, 0, 1, 1, 1, 1, Anchor.CENTER, Fill.BOTH));
  }
}
