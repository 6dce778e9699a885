package com.alvero.ui;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Two views split by a movable divider, one above (or left of) the other.
 */
public class TabbedPane2 extends JPanel {
  public enum TabPlacement {
    TOP_AND_BOTTOM, LEFT_AND_RIGHT
  }

  private final @NotNull JSplitPane splitPane;
  private double ratio = 0.5;

  public TabbedPane2(@NotNull TabPlacement placement) {
    super(new BorderLayout());
    splitPane = new JSplitPane(placement == TabPlacement.TOP_AND_BOTTOM ? JSplitPane.VERTICAL_SPLIT : JSplitPane.HORIZONTAL_SPLIT, true);
    splitPane.setBorder(null);
    splitPane.setResizeWeight(ratio);
    add(splitPane, BorderLayout.CENTER);
  }

  /**
   * The share of the first view, from 0 to 1.
   */
  public final void setRatio(double ratio) {
    this.ratio = ratio;
    splitPane.setResizeWeight(ratio);
    if (splitPane.getWidth() > 0) splitPane.setDividerLocation(ratio);
  }

  public final void setFirstComponent(@Nullable JComponent component) {
    splitPane.setTopComponent(component);
  }

  public final void setSecondComponent(@Nullable JComponent component) {
    splitPane.setBottomComponent(component);
  }

  @Override
  public void addNotify() {
    super.addNotify();
    // The divider can be placed by ratio only once the pane has a size.
    SwingUtilities.invokeLater(() -> splitPane.setDividerLocation(ratio));
  }
}
