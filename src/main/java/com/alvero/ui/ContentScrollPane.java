package com.alvero.ui;

import com.alvero.ui.scroll.LabeledScrollPane;

import javax.swing.JComponent;

import org.jetbrains.annotations.Nullable;

/**
 * A scroll pane over one view of type T.
 */
public class ContentScrollPane<T extends JComponent> extends LabeledScrollPane {
  public ContentScrollPane() {
    super(null);
  }

  @SuppressWarnings("unchecked")
  public @Nullable T getContent() {
    return (T)getViewport().getView();
  }
}
