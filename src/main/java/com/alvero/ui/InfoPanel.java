package com.alvero.ui;

import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;

import javax.swing.JComponent;
import javax.swing.JLabel;

import org.jetbrains.annotations.NotNull;

/**
 * A titled group of rows, each a label and its value, as in the Summary tab; the text export writes
 * each value with its label and the group's title.
 */
public final class InfoPanel extends GroupBox {
  @NotNull
  private final ArrayList<JLabel> labels = new ArrayList<>();
  private int rows;

  public InfoPanel(@NotNull String title) {
    super(title);
    setLayout(new GridBagLayout());
    setBorder(null);
    setOpaque(false);
    add(SwingUtils.createSectionLabel(title), new GridConstraints(0, rows++, 2, 1, 1.0, 0.0, Anchor.WEST, Fill.HORIZONTAL, new Insets(0, 0, 4, 0)));
  }

  public void addRow(@NotNull String label, @NotNull JComponent value) {
    JLabel name = new JLabel(label);
    labels.add(name);
    SwingUtils.EXPORT_CAPTION.put(value, label);
    add(name, new GridConstraints(0, rows, 1, 1, 0.0, 0.0, Anchor.NORTHWEST, Fill.NONE, new Insets(1, 0, 1, 8)));
    add(value, new GridConstraints(1, rows++, 1, 1, 1.0, 0.0, Anchor.NORTHWEST, Fill.HORIZONTAL, new Insets(1, 0, 1, 0)));
  }

  /**
   * A row whose value is a label to be set later.
   */
  @NotNull
  public JLabel addValueLabel(@NotNull String label) {
    JLabel value = new JLabel();
    addRow(label, value);
    return value;
  }

  /**
   * A component across both columns.
   */
  public void addComponent(@NotNull JComponent component) {
    add(component, new GridConstraints(0, rows++, 2, 1, 1.0, 0.0, Anchor.NORTHWEST, Fill.HORIZONTAL, new Insets(2, 0, 2, 0)));
  }

  /**
   * Gives the label columns of the panels one width, so panels placed one under the other line up.
   */
  public static void alignLabels(@NotNull InfoPanel... panels) {
    int width = 0;
    for (InfoPanel panel : panels) {
      for (JLabel label : panel.labels) {
        label.setPreferredSize(null);
        width = Math.max(width, label.getPreferredSize().width);
      }
    }
    for (InfoPanel panel : panels) {
      for (JLabel label : panel.labels) {
        label.setPreferredSize(new Dimension(width, label.getPreferredSize().height));
      }
    }
  }
}
