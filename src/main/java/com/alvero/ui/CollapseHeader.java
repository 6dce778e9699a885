/*
 * Lays out a header bar with replaceable content in the center and a cross label at the right;
 * clicking the label runs the current close action, if any.
 */
package com.alvero.ui;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A header strip over a view: its content on the left and a close cross on the right that runs the
 * close action.
 */
public final class CollapseHeader extends JPanel {
  @Nullable private JComponent content;
  @Nullable private Runnable closeAction;

  public CollapseHeader() {
    super(new BorderLayout());
    setBorder(BorderFactory.createEmptyBorder(3, 5, 3, 5));
    // A label rather than a button, so clicks arrive through mouseClicked and the cross gets no
    // button painting or focus.
    JLabel close = new JLabel(new CrossIcon(8, TextStyles.SECONDARY.getColor()));
    close.setToolTipText("Close");
    close.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    close.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent e) {
        if (closeAction != null) closeAction.run();
      }
    });
    add(close, BorderLayout.EAST);
  }

  public void setContent(@NotNull JComponent content) {
    // The previous content is removed first, so the center holds one component and the same one
    // can be set again.
    if (this.content != null) remove(this.content);
    this.content = content;
    add(content, BorderLayout.CENTER);
    revalidate();
  }

  public void setCloseAction(@Nullable Runnable closeAction) {
    this.closeAction = closeAction;
  }
}
