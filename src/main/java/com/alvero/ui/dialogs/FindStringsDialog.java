/*
 * Edits the options of a text search over strings and arrays, reading each initial value from the
 * shared SettingsStore. onOk checks the text and, in regular expression mode, that it compiles,
 * and throws a ProfilerException that refocuses the text field on failure. Only after both checks
 * pass are all six options written back to the store for the search to read, and then the parent's
 * OK runs.
 */
package com.alvero.ui.dialogs;

import com.alvero.settings.SettingsStore;
import com.alvero.ui.GridBagPanelBuilder;
import com.alvero.ui.SwingUtils;
import com.alvero.util.ProfilerException;

import java.awt.BorderLayout;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.swing.JCheckBox;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

import org.jetbrains.annotations.NotNull;

/**
 * Asks for the text to look for in strings and arrays, and its options. The choices are kept in
 * the UI state, where the search reads them.
 */
public final class FindStringsDialog extends HeapSearchDialog {
  private final @NotNull SettingsStore state;
  private final @NotNull JTextField pattern = SwingUtils.createTextField(30);
  private final @NotNull JCheckBox matchCase = SwingUtils.createCheckBox("Match case{c}");
  private final @NotNull JCheckBox wholeWords = SwingUtils.createCheckBox("Whole words{w}");
  private final @NotNull JCheckBox regex = SwingUtils.createCheckBox("Regular expression{x}");
  private final @NotNull JCheckBox limitEnabled = SwingUtils.createCheckBox("Show at most{m}");
  private final @NotNull JSpinner limit;

  public FindStringsDialog(boolean hasSelection, @NotNull SettingsStore state) {
    this.state = state;
    pattern.setText(state.pattern.getValue());
    // With the old text selected, typing replaces it at once.
    pattern.selectAll();
    matchCase.setSelected(state.matchCase.getValue());
    wholeWords.setSelected(state.wholeWords.getValue());
    regex.setSelected(state.regex.getValue());
    limitEnabled.setSelected(state.limitEnabled.getValue());
    // The model's minimum is 1, and SpinnerNumberModel rejects an initial value outside its range,
    // so a stored 0 or negative limit is raised to 1; the arrows step by 100.
    limit = new JSpinner(new SpinnerNumberModel(Math.max(1, state.limit.getValue()), 1, Integer.MAX_VALUE, 100));

    GridBagPanelBuilder b = new GridBagPanelBuilder(2);
    b.add(SwingUtils.createLabel("Text to find:{T}", pattern)).setInsetRight(10).setInsetBottom(5);
    b.addHorizontal(pattern).setInsetBottom(5);
    b.addSpanning(matchCase);
    b.addSpanning(wholeWords);
    b.addSpanning(regex);
    // The check box and the spinner share one row, one in each column.
    b.add(limitEnabled).setInsetTop(5);
    b.add(limit).setInsetTop(5);
    addScopeChoice(b, hasSelection);
    add(b.createPanel(), BorderLayout.CENTER);
    setInitialFocus(pattern);
  }

  /**
   * Nothing is held once the dialog has closed; closes it if still open.
   */
  public void dispose() {
    close();
  }

  @Override
  public void onOk() {
    String text = pattern.getText();
    // Only an empty text is rejected, and the text is not trimmed, so a single space is a valid
    // search.
    if (text.isEmpty()) throw new ProfilerException("Enter the text to find", null, () -> pattern.requestFocusInWindow());
    if (regex.isSelected()) {
      try {
        // The pattern is compiled only to check its syntax; the result is discarded, because the
        // search reads the text from the store.
        Pattern.compile(text);
      } catch (PatternSyntaxException e) {
        throw new ProfilerException("Invalid regular expression: " + e.getDescription(), null, () -> pattern.requestFocusInWindow());
      }
    }
    // Nothing is stored until the checks pass, so a rejected OK leaves the previous options in the
    // store.
    state.pattern.setValue(text);
    state.matchCase.setValue(matchCase.isSelected());
    state.wholeWords.setValue(wholeWords.isSelected());
    state.regex.setValue(regex.isSelected());
    state.limitEnabled.setValue(limitEnabled.isSelected());
    // The model was built from ints, so its value is an Integer; the limit is stored even while
    // the check box is off.
    state.limit.setValue((Integer)limit.getValue());
    super.onOk();
  }
}
