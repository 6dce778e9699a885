/*
 * Holds at most one content component, which fills the panel's center; replacing it first detaches
 * the previous one, then adds the new one and relayouts and repaints.
 */
package com.alvero.ui;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A panel showing one content component of type T, which can be replaced.
 */
public class ContentPanel<T extends JComponent> extends JPanel {
  private @Nullable T content;

  public ContentPanel() {
    super(new BorderLayout());
    setOpaque(false);
  }

  /**
   * A null argument only removes the current content, leaving the panel empty.
   */
  public final void setContent(@Nullable T content) {
    if (this.content != null) remove(this.content);
    this.content = content;
    if (content != null) add(content, BorderLayout.CENTER);
    revalidate();
    repaint();
  }

  public final @Nullable T getContent() {
    return content;
  }
}
