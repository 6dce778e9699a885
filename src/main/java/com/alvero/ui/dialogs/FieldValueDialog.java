/*
 * Collects a field name and a value range for a heap search and hands them to the caller through
 * fieldName and fieldValue once OK succeeds. The constructor fills the text fields from three
 * settings, with a given field name taking the place of the remembered one. onOk checks the fields
 * in order and throws a ProfilerException at the first problem, whose callback moves focus to the
 * field at fault. Only when every check passes are the results set and the trimmed texts saved for
 * next time.
 */
package com.alvero.ui.dialogs;

import com.alvero.settings.SettingsRegistry;
import com.alvero.settings.StringSetting;
import com.alvero.ui.GridBagPanelBuilder;
import com.alvero.ui.SwingUtils;
import com.alvero.util.ProfilerException;

import java.awt.BorderLayout;

import javax.swing.JTextField;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Asks for a primitive field name and a value, or a range of values, that the field must hold.
 * The last entries are kept in the settings.
 */
public final class FieldValueDialog extends HeapSearchDialog {
  /**
   * An inclusive range of field values; whole numbers compare as longs, others as doubles.
   */
  public static final class IndexIterator {
    public final @Nullable Number lowerBound;
    public final @Nullable Number upperBound;

    public IndexIterator(@Nullable Number lowerBound, @Nullable Number upperBound) {
      this.lowerBound = lowerBound;
      this.upperBound = upperBound;
    }

    public boolean isValid() {
      // Both bounds must be present, and comparing them as doubles lets mixed kinds work: 2 and
      // 2.5 pass, 5 and 5 pass, 5 and 3 fail.
      return lowerBound != null && upperBound != null && lowerBound.doubleValue() <= upperBound.doubleValue();
    }

    public boolean acceptsLong(long value) {
      // The exact long comparison is used only when both bounds are Long, so bounds of 3 and 7.5
      // take the double path below.
      if (lowerBound instanceof Long && upperBound instanceof Long) {
        return lowerBound.longValue() <= value && value <= upperBound.longValue();
      }
      // The long is widened to double here.
      return acceptsDouble(value);
    }

    public boolean acceptsDouble(double value) {
      // A missing bound rejects every value, so the initial range of two nulls matches nothing.
      return lowerBound != null && upperBound != null && lowerBound.doubleValue() <= value && value <= upperBound.doubleValue();
    }
  }

  private final @NotNull StringSetting lastName;
  private final @NotNull StringSetting lastFrom;
  private final @NotNull StringSetting lastTo;
  private final @NotNull JTextField nameField = SwingUtils.createTextField(25);
  private final @NotNull JTextField fromField = SwingUtils.createTextField(12);
  private final @NotNull JTextField toField = SwingUtils.createTextField(12);
  public @NotNull String fieldName = "";
  /**
   * Until onOk succeeds, this holds the empty range, which isValid rejects and which accepts no
   * value.
   */
  public @NotNull IndexIterator fieldValue = new IndexIterator(null, null);

  public FieldValueDialog(boolean hasSelection, @Nullable String initialFieldName, @NotNull SettingsRegistry settings) {
    lastName = new StringSetting(settings, "find-by-field.name");
    lastFrom = new StringSetting(settings, "find-by-field.from");
    lastTo = new StringSetting(settings, "find-by-field.to");
    nameField.setText(initialFieldName != null ? initialFieldName : lastName.getValue());
    fromField.setText(lastFrom.getValue());
    toField.setText(lastTo.getValue());

    GridBagPanelBuilder b = new GridBagPanelBuilder(2);
    b.add(SwingUtils.createLabel("Field name:{n}", nameField)).setInsetRight(10).setInsetBottom(5);
    b.addHorizontal(nameField).setInsetBottom(5);
    b.add(SwingUtils.createLabel("Value, or lowest value:{V}", fromField)).setInsetRight(10).setInsetBottom(5);
    b.addHorizontal(fromField).setInsetBottom(5);
    b.add(SwingUtils.createLabel("Highest value (optional):{H}", toField)).setInsetRight(10);
    b.addHorizontal(toField);
    addScopeChoice(b, hasSelection);
    add(b.createPanel(), BorderLayout.CENTER);
    setInitialFocus(nameField.getText().isEmpty() ? nameField : fromField);
  }

  /**
   * A whole number, or a number with a fraction or exponent; null if the text is neither.
   */
  static @Nullable Number parseValue(@NotNull String text) {
    String s = text.trim();
    try {
      // Long is tried first, so "42" becomes a Long and uses the exact comparison, while "42.0" or
      // "1e3" fall through to Double; Double.valueOf also takes words such as "NaN" or "Infinity".
      return Long.valueOf(s);
    } catch (NumberFormatException e) {
      try {
        return Double.valueOf(s);
      } catch (NumberFormatException e2) {
        return null;
      }
    }
  }

  @Override
  public void onOk() {
    String name = nameField.getText().trim();
    if (name.isEmpty()) throw new ProfilerException("Enter the field name", null, () -> nameField.requestFocusInWindow());
    Number from = parseValue(fromField.getText());
    if (from == null) throw new ProfilerException("Enter a number as the value", null, () -> fromField.requestFocusInWindow());
    // An empty highest-value field reuses the lowest value, so "7" with nothing after it becomes
    // the range 7 to 7.
    Number to = toField.getText().trim().isEmpty() ? from : parseValue(toField.getText());
    if (to == null) throw new ProfilerException("Enter a number as the highest value", null, () -> toField.requestFocusInWindow());
    IndexIterator range = new IndexIterator(from, to);
    // For example, 10 to 3 fails here, and so does a NaN bound, since every comparison with NaN is
    // false.
    if (!range.isValid()) throw new ProfilerException("The highest value is less than the lowest", null, () -> toField.requestFocusInWindow());
    fieldName = name;
    fieldValue = range;
    // The settings keep the trimmed text as typed, not the parsed number, so "1e3" is shown again
    // as "1e3".
    lastName.setValue(name);
    lastFrom.setValue(fromField.getText().trim());
    lastTo.setValue(toField.getText().trim());
    // The parent's OK runs only after the results and settings are stored.
    super.onOk();
  }
}
