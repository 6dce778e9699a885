package com.alvero.ui;

import javax.swing.JLabel;

import org.jetbrains.annotations.Nullable;

/**
 * A plain text label for messages; each '\n' in the text starts a new line.
 */
public class EmptyLabel extends JLabel {
  public EmptyLabel() {
    this(null);
  }

  public EmptyLabel(@Nullable String text) {
    setText(text);
  }

  @Override
  public void setText(@Nullable String text) {
    if (text == null || text.indexOf('\n') == -1) {
      super.setText(text);
      return;
    }
    String escaped = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\n", "<br>");
    super.setText("<html>" + escaped + "</html>");
  }
}
