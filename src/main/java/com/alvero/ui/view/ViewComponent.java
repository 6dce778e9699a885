package com.alvero.ui.view;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;

/**
 * A view of records of type T drawn under a header strip; the image export takes the strip at
 * the bottom of the view, as tall as the header.
 */
public abstract class ViewComponent<T> extends JComponent {
  public interface Layout {
    int getHeaderHeight();
  }

  @NotNull
  public abstract Layout getChartLayout();
}
