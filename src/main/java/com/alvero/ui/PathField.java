package com.alvero.ui;

import java.awt.BorderLayout;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A path text field with a "..." button beside it, which the caller connects to a chooser.
 */
public class PathField extends JPanel {
  public final @NotNull JTextField textField = new JTextField();
  public final @NotNull JButton browseButton = new JButton("...");

  public PathField() {
    super(new BorderLayout(Spacing.scale(0.5), 0));
    setOpaque(false);
    add(textField, BorderLayout.CENTER);
    add(browseButton, BorderLayout.EAST);
  }

  public @NotNull String getText() {
    return textField.getText().trim();
  }

  public void setText(@Nullable String text) {
    SwingUtils.setText(textField, text);
  }

  public void setColumns(int columns) {
    textField.setColumns(columns);
  }

  /**
   * The key presses the browse button when the condition (a JComponent WHEN_ constant) holds.
   */
  public void bindShortcut(@NotNull KeyStroke keyStroke, int condition) {
    registerKeyboardAction(e -> browseButton.doClick(), keyStroke, condition);
  }

  @Override
  public void setEnabled(boolean enabled) {
    super.setEnabled(enabled);
    textField.setEnabled(enabled);
    browseButton.setEnabled(enabled);
  }
}
