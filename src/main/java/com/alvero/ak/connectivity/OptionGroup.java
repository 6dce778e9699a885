package com.alvero.ak.connectivity;

import com.alvero.ui.Anchor;
import com.alvero.ui.Fill;
import com.alvero.ui.GridBagPanelBuilder;
import com.alvero.ui.GridConstraints;
import com.alvero.ui.Spacing;
import com.alvero.ui.SwingUtils;

import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.util.LinkedHashMap;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;

/**
 * Column of check boxes, each mapped to a value of T and followed by its help lines.
 */
class OptionGroup<T> extends JPanel {
  @NotNull
  private final LinkedHashMap<T, JCheckBox> boxesByValue = new LinkedHashMap<>();

  OptionGroup() {
    super(new GridBagLayout());
  }

  void addOption(@NotNull String label, @NotNull T value, @NotNull String... helpLines) {
    GridBagPanelBuilder builder = new GridBagPanelBuilder(1);
    JCheckBox box = SwingUtils.createCheckBox(label);
    builder.addHorizontal(box);
    SwingUtils.addLabelsForToggle(builder, box, helpLines);
    // no gap above the first option
    int gap = boxesByValue.isEmpty() ? 0 : Spacing.scale(1.0D);
    add(builder.createPanel(),
        new GridConstraints(0, boxesByValue.size(), 1, 1, 1.0D, 0.0D, Anchor.WEST, Fill.NONE, new Insets(gap, 0, 0, 0)));
    boxesByValue.put(value, box);
  }

  /**
   * Only reaches options already added, so add every option before calling this.
   */
  void addActionListener(@NotNull ActionListener listener) {
    for (JCheckBox box : boxesByValue.values()) box.addActionListener(listener);
  }

  boolean isSelected(@NotNull T value) {
    JCheckBox box = boxesByValue.get(value);
    return box != null && box.isSelected();
  }

  /**
   * Fires no action event.
   */
  void setSelected(@NotNull T value, boolean selected) {
    JCheckBox box = boxesByValue.get(value);
    if (box != null) box.setSelected(selected);
  }

  void setOptionEnabled(@NotNull T value, boolean enabled) {
    JCheckBox box = boxesByValue.get(value);
    if (box != null) box.setEnabled(enabled);
  }
}
