package com.alvero.ui;

import java.awt.Cursor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JLabel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A text label. Given a title and split mode, a click shows its whole text in a path list dialog
 * with that title, where long values can be read, split into lines and copied.
 */
public class LabelComponent extends JLabel {
  public LabelComponent(@Nullable String text) {
    super(text);
  }

  public LabelComponent(@NotNull String title, @NotNull PathListPanel.SplitMode mode) {
    setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent e) {
        String text = getFullText();
        if (text != null && !text.isEmpty()) new PathListPanel(text, mode).showDialog(title);
      }
    });
  }

  /**
   * The text a click shows in the dialog: the label's text unless a subclass shows less of it.
   */
  @Nullable
  protected String getFullText() {
    return getText();
  }
}
