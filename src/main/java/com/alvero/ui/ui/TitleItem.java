package com.alvero.ui.ui;

import com.alvero.ak.ui.Collapsible;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A heading row among the items of a collapsible section; it is hidden while the section is
 * collapsed to icons.
 */
public final class TitleItem extends JPanel implements Collapsible {
  private @Nullable JComponent content;

  public TitleItem() {
    super(new BorderLayout());
    setOpaque(false);
  }

  public void setContent(@NotNull JComponent content) {
    if (this.content != null) remove(this.content);
    this.content = content;
    add(content, BorderLayout.CENTER);
    revalidate();
  }

  @Override
  public void setCollapsed(boolean collapsed) {
    setVisible(!collapsed);
  }
}
