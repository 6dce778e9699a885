package com.alvero.ui.telemetry.graph;

import com.alvero.ak.ad.graph.Chart;
import com.alvero.ak.ad.graph.TimelineController;
import com.alvero.ui.Anchor;
import com.alvero.ui.Fill;
import com.alvero.ui.GridConstraints;
import com.alvero.ui.Spacing;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;

import org.jetbrains.annotations.NotNull;

/**
 * The charts of one timeline controller, one under the other, each under its stats panel, in a
 * panel that scrolls vertically when they do not fit. gap is the space between two charts, in
 * Spacing.scale units.
 */
public final class TimelineChartsPanel extends JPanel {
  @NotNull
  private final ChartsColumn charts = new ChartsColumn();
  private final int gap;
  private int rows;

  public TimelineChartsPanel(@NotNull TimelineController<?> controller, int gap) {
    super(new BorderLayout());
    this.gap = gap;
    JScrollPane scrollPane = new JScrollPane(charts, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
    scrollPane.setBorder(null);
    add(scrollPane, BorderLayout.CENTER);
  }

  /**
   * The charts share the height the panel has beyond their stats panels.
   */
  public void addChart(@NotNull Chart<?> chart, @NotNull JComponent statsPanel) {
    int top = rows > 0 ? Spacing.scale(gap) : 0;
    charts.add(statsPanel, new GridConstraints(0, rows++, 1, 1, 1, 0, Anchor.WEST, Fill.HORIZONTAL, new Insets(top, 0, 0, 0)));
    charts.add(chart, new GridConstraints(0, rows++, 1, 1, 1, 1, Anchor.CENTER, Fill.BOTH));
    charts.revalidate();
  }

  /**
   * Follows the width of the viewport, and its height when the charts need less.
   */
  private static final class ChartsColumn extends JPanel implements Scrollable {
    ChartsColumn() {
      super(new GridBagLayout());
    }

    @Override
    public Dimension getPreferredScrollableViewportSize() {
      return getPreferredSize();
    }

    @Override
    public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
      return Spacing.scale(2);
    }

    @Override
    public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
      return orientation == SwingConstants.VERTICAL ? visibleRect.height : visibleRect.width;
    }

    @Override
    public boolean getScrollableTracksViewportWidth() {
      return true;
    }

    @Override
    public boolean getScrollableTracksViewportHeight() {
      return getParent() != null && getPreferredSize().height < getParent().getHeight();
    }
  }
}
