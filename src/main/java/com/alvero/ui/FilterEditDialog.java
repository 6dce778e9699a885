/*
 * Shows a name field and a patterns area filled from the filter, and writes both back only in
 * onOk, after the trimmed name passes two checks. A failed check throws an exception carrying an
 * action that puts focus back on the name field, so neither the filter nor super.onOk is reached.
 */
package com.alvero.ui;

import com.alvero.snapshot2.NamedBlock;
import com.alvero.ui.scroll.LabeledScrollPane;
import com.alvero.util.ProfilerException;

import java.awt.Dimension;
import java.util.Set;

import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.jetbrains.annotations.NotNull;

/**
 * Edits one filter: its name and its patterns, one per line. The filter is changed only on OK,
 * and only with a name that is not empty and not used by another filter.
 */
public final class FilterEditDialog extends PageDialog {
  private final @NotNull NamedBlock filter;
  /**
   * Names of the other filters, checked for clashes. The edited filter's own name must not be in
   * this set, or saving it under an unchanged name would fail.
   */
  private final @NotNull Set<String> otherNames;
  public final @NotNull JTextField nameField;
  private final @NotNull JTextArea patternsArea;

  public FilterEditDialog(@NotNull NamedBlock filter, @NotNull Set<String> otherNames) {
    this.filter = filter;
    this.otherNames = otherNames;
    nameField = SwingUtils.createTextField(30);
    nameField.setText(filter.getName());
    patternsArea = SwingUtils.createTextArea(12, 50);
    patternsArea.setText(filter.getText());

    GridBagPanelBuilder builder = new GridBagPanelBuilder(1);
    builder.addSpanning(SwingUtils.createLabel("Name:{N}", nameField)).setInsetBottom(3);
    builder.addSpanning(nameField).setInsetBottom(10);
    builder.addSpanning(SwingUtils.createLabel("Patterns, one per line (class[ : method(signature)], '*' matches any text, '+' re-includes):{P}", patternsArea)).setInsetBottom(3);
    LabeledScrollPane scrollPane = new LabeledScrollPane(patternsArea);
    scrollPane.setPreferredSize(new Dimension(500, 250));
    builder.addFill(scrollPane);
    add(builder.createPanel(), "Center");
    setDefaultButtons();
  }

  @Override
  public void onOk() {
    // Trimmed, so "  a " is saved as "a" and a blank name counts as empty.
    String name = nameField.getText().trim();
    if (name.isEmpty()) throw new ProfilerException("Please specify the filter name", null, () -> nameField.requestFocusInWindow());
    if (otherNames.contains(name)) throw new ProfilerException("Filter '" + name + "' already exists", null, () -> nameField.requestFocusInWindow());
    filter.setName(name);
    // The patterns are passed on exactly as typed, lines untrimmed.
    filter.setText(patternsArea.getText());
    super.onOk();
  }
}
