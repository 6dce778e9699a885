/*
 * Places a component in the center of a border layout with a frameless cross button at the top of
 * the east side; setCloseAction stores the action and shows the button only while an action is
 * set.
 */
package com.alvero.ui;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Insets;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Wraps content with a close button at its right; the button appears once a close action is set.
 */
public class ActionPanel<T extends JComponent> extends JPanel {
  private final @NotNull T content;
  private final @NotNull JButton closeButton = new JButton(new CrossIcon(8, TextStyles.SECONDARY.getColor()));
  private @Nullable Runnable closeAction;

  public ActionPanel(@NotNull T content) {
    super(new BorderLayout());
    this.content = content;
    add(content, BorderLayout.CENTER);
    closeButton.setBorderPainted(false);
    closeButton.setContentAreaFilled(false);
    closeButton.setFocusable(false);
    closeButton.setMargin(new Insets(2, 2, 2, 2));
    closeButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    closeButton.setToolTipText("Close");
    closeButton.setVisible(false);
    closeButton.addActionListener(e -> {
      // Reads the field once into a local so the run uses the same action the null check saw.
      Runnable action = closeAction;
      if (action != null) action.run();
    });
    JPanel east = new JPanel(new BorderLayout());
    east.setOpaque(false);
    // NORTH keeps the button at its preferred height at the top instead of stretching it to the
    // content's height.
    east.add(closeButton, BorderLayout.NORTH);
    add(east, BorderLayout.EAST);
  }

  public final @NotNull T getContent() {
    return content;
  }

  public final void setCloseAction(@Nullable Runnable action) {
    closeAction = action;
    closeButton.setVisible(action != null);
  }
}
