package com.alvero.ak.ad.graph;

import com.alvero.ui.Fonts;
import com.alvero.ui.Spacing;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;

/**
 * The row above a chart that shows its title; hidden while the chart has none.
 */
public final class GraphHeader extends JPanel {
  @NotNull
  private final JLabel titleLabel = new JLabel();

  public GraphHeader(@NotNull Chart<?> chart) {
    super(new BorderLayout());
    setOpaque(false);
    titleLabel.setFont(Fonts.getDefaultFont());
    titleLabel.setBorder(BorderFactory.createEmptyBorder(0, Spacing.scale(0.5), Spacing.scale(0.25), 0));
    add(titleLabel, BorderLayout.WEST);
    showTitle(chart.getTitle());
    chart.addPropertyChangeListener("title", e -> showTitle((String) e.getNewValue()));
  }

  private void showTitle(String title) {
    titleLabel.setText(title);
    setVisible(title != null);
  }
}
