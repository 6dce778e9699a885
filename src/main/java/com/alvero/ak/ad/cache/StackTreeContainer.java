/*
 * Stacks a content panel and a floating balloon that shows selection info in two layers of one
 * pane. The content fills the whole area on layer 0. The balloon sits on layer 1, pinned to the
 * bottom-right corner, and is shown or hidden by adding it to the pane or removing it. Message and
 * selection updates pass straight to the info panel inside the balloon.
 */
package com.alvero.ak.ad.cache;

import com.alvero.snapshot2.SnapshotDatabase;
import com.alvero.ui.Anchor;
import com.alvero.ui.Fill;
import com.alvero.ui.GridConstraints;
import com.alvero.ui.Spacing;
import com.alvero.ak.anchor.BalloonPanel;
import com.alvero.ak.ad.model.HoverResult;
import com.alvero.ui.laf.theme.Theme;

import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class StackTreeContainer extends JLayeredPane {

  @NotNull private final JPanel panel = new JPanel(new GridBagLayout());
  @NotNull private final SelectionInfoPanel treeView;
  @NotNull private final BalloonPanel<SelectionInfoPanel> scrollPane;
  @Nullable private JComponent content;

  public StackTreeContainer(@NotNull SnapshotDatabase myDb) {
    panel.setBorder(BorderFactory.createEmptyBorder());
    // Layer 0 keeps the content under the balloon, which is added on layer 1.
    add(panel, Integer.valueOf(0), 0);
    treeView = new SelectionInfoPanel(myDb, panel);
    scrollPane = new BalloonPanel<>(treeView);
    scrollPane.setArrowSide(BalloonPanel.Side.NONE);
    scrollPane.setBackground(Theme.balloon.background);
    int gap = Spacing.scale(1.0);
    scrollPane.setContentPadding(new Insets(gap, gap, gap, gap));
    // The balloon starts detached, so nothing floats over the content until setScrollVisible(true)
    // is called.
    setScrollVisible(false);
  }

  @Nullable
  public JComponent getContent() {
    return content;
  }

  public final void setContent(@NotNull JComponent content) {
    this.content = content;
    // Clearing first means each call replaces the previous content rather than stacking it.
    // Weights of 1.0 with Fill.BOTH stretch the content over the whole panel.
    panel.removeAll();
    panel.add(content, new GridConstraints(0, 0, 1, 1, 1.0, 1.0, Anchor.CENTER, Fill.BOTH));
    panel.revalidate();
    panel.repaint();
  }

  public final void setScrollVisible(boolean visible) {
    // Having a parent stands for "currently shown", so a repeated call with the same value returns
    // early instead of adding the balloon twice.
    if ((scrollPane.getParent() != null) == visible) return;
    if (visible) {
      add(scrollPane, Integer.valueOf(1), 0);
    }
    else {
      remove(scrollPane);
    }
  }

  public final void setMessage(@Nullable String text) {
    treeView.setInfoText(text);
  }

  public final void setSelection(@Nullable HoverResult point) {
    treeView.showPoint(point);
  }

  @Override
  public void doLayout() {
    int width = getWidth();
    int height = getHeight();
    panel.setBounds(0, 0, width, height);
    Dimension size = scrollPane.getPreferredSize();
    int h;
    int v;
    // When the content is a JScrollPane, the balloon is moved left by the vertical bar's preferred
    // width and up by the horizontal bar's preferred height, so it stays clear of the scrollbars.
    if (content instanceof JScrollPane) {
      JScrollPane scrollPane = (JScrollPane)content;
      JScrollBar vsb = scrollPane.getVerticalScrollBar();
      JScrollBar hsb = scrollPane.getHorizontalScrollBar();
      h = vsb.getPreferredSize().width;
      v = hsb.getPreferredSize().height;
    }
    else {
      h = 0;
      v = 0;
    }
    // For example, a 500x400 pane with a 200x80 balloon and 15-pixel bars puts the balloon at
    // (285, 305).
    scrollPane.setBounds(width - size.width - h, getHeight() - size.height - v, size.width, size.height);
  }
}
