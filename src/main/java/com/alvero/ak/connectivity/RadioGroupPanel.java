/*
 * A titled vertical group of radio buttons, each mapped to a value of type T and placed one per
 * grid row under the title. getSelected maps the ButtonGroup's selected model to its value through
 * optionsByModel, and select goes the other way by scanning for an equal value. addActionListener
 * reaches only options already added, so addOption calls must come first.
 */
package com.alvero.ak.connectivity;

import com.alvero.ui.Anchor;
import com.alvero.ui.SwingUtils;
import com.alvero.ui.Fill;
import com.alvero.ui.GridBagPanelBuilder;
import com.alvero.ui.GridConstraints;
import com.alvero.ui.Spacing;

import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.ButtonModel;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RadioGroupPanel<T> extends JPanel {
  @NotNull
  private final HashMap<ButtonModel, T> optionsByModel = new HashMap<>();

  @NotNull
  private final ButtonGroup buttonGroup = new ButtonGroup();

  /**
   * Next free grid row. The title takes row 0 and each added option takes the following row.
   */
  private int nextRow = 0;

  @NotNull
  final JLabel titleLabel;

  public RadioGroupPanel(@NotNull String title) {
    super(new GridBagLayout());
    this.titleLabel = SwingUtils.createPlainLabel(title);
    add(this.titleLabel,
        new GridConstraints(0, this.nextRow++, 1, 1, 1.0D, 0.0D, Anchor.WEST, Fill.NONE, new Insets(0, 0, 10, 0)));
  }

  public void addOption(String label, T value, @NotNull String... helpLines) {
    GridBagPanelBuilder gridBagPanelBuilder = new GridBagPanelBuilder(1);
    JRadioButton button = SwingUtils.createRadioButton(label);
    gridBagPanelBuilder.addHorizontal(button);
    SwingUtils.addLabelsForToggle(gridBagPanelBuilder, button, helpLines);
    // no gap above the first option
    int gap = (this.buttonGroup.getButtonCount() == 0) ? 0 : Spacing.scale(1.0D);
    this.buttonGroup.add(button);
    this.optionsByModel.put(button.getModel(), value);
    add(gridBagPanelBuilder.createPanel(),
      new GridConstraints(0, this.nextRow++, 1, 1, 1.0D, 0.0D, Anchor.WEST, Fill.NONE, new Insets(gap, 0, 0, 0)));
  }

  /**
   * Width of the first button in the group's order, which callers use to indent content under the
   * option texts. It returns 0 when no option has been added yet.
   */
  int getFirstButtonGap() {
    Enumeration<AbstractButton> enumeration = this.buttonGroup.getElements();
    return enumeration.hasMoreElements()
        ? SwingUtils.getRadioButtonWidth((JRadioButton) enumeration.nextElement())
        : 0;
  }

  public void addActionListener(@NotNull ActionListener listener) {
    for (ButtonModel buttonModel : this.optionsByModel.keySet())
      buttonModel.addActionListener(listener); 
  }

  @Nullable
  public T getSelected() {
    // Null when nothing has been selected yet.
    ButtonModel buttonModel = this.buttonGroup.getSelection();
    if (buttonModel == null)
      return null; 
    return this.optionsByModel.get(buttonModel);
  }

  /**
   * If no option holds an equal value, the selection is left unchanged. With duplicate values,
   * whichever entry the HashMap yields first is chosen. Selecting this way fires no action
   * listeners.
   */
  public void select(@NotNull T value) {
    for (Map.Entry<ButtonModel, T> entry : this.optionsByModel.entrySet()) {
      if (value.equals(entry.getValue())) {
        this.buttonGroup.setSelected(entry.getKey(), true);
        return;
      }
    }
  }
}
