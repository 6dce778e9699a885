package com.alvero.ak.ad.graph;

import com.alvero.ui.Fonts;
import com.alvero.ui.Spacing;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;

/**
 * The row above a chart that shows its title (such as why there is no telemetry); hidden while the
 * chart has none and once the chart shows records.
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
    showTitle(chart);
    chart.addPropertyChangeListener("title", e -> showTitle(chart));
    chart.addListener(new Chart.Listener() {
      @Override
      public void onChanged(@NotNull Chart chart) {
        showTitle(chart);
      }
    });
  }

  private void showTitle(@NotNull Chart<?> chart) {
    String title = chart.getTitle();
    titleLabel.setText(title);
    setVisible(title != null && chart.isEmpty());
  }
}
