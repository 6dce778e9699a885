/*
 * Collects a lower and upper object ID bound, either of which may be left blank, and hands them to
 * the caller through minId and maxId. parse turns each field into a Long or null, or throws a
 * ProfilerException that refocuses the bad field. onOk checks min first, then max, then whether at
 * least one is set, then their order. Only after all checks pass are the results set and the
 * trimmed texts saved to the settings.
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
 * Asks for a range of persistent object IDs; an empty bound leaves that side open. The last
 * entries are kept in the settings.
 */
public final class ObjectIdDialog extends HeapSearchDialog {
  private final @NotNull StringSetting lastMin;
  private final @NotNull StringSetting lastMax;
  private final @NotNull JTextField minField = SwingUtils.createTextField(15);
  private final @NotNull JTextField maxField = SwingUtils.createTextField(15);
  public @Nullable Long minId;
  public @Nullable Long maxId;

  public ObjectIdDialog(boolean hasSelection, @NotNull SettingsRegistry settings) {
    lastMin = new StringSetting(settings, "find-by-id.min");
    lastMax = new StringSetting(settings, "find-by-id.max");
    minField.setText(lastMin.getValue());
    maxField.setText(lastMax.getValue());
    GridBagPanelBuilder b = new GridBagPanelBuilder(2);
    b.add(SwingUtils.createLabel("From ID:{F}", minField)).setInsetRight(10).setInsetBottom(5);
    b.addHorizontal(minField).setInsetBottom(5);
    b.add(SwingUtils.createLabel("To ID:{T}", maxField)).setInsetRight(10);
    b.addHorizontal(maxField);
    addScopeChoice(b, hasSelection);
    add(b.createPanel(), BorderLayout.CENTER);
    setInitialFocus(minField);
  }

  /**
   * A blank field gives null, which means an open bound; text such as "12a" or "1.5" throws
   * instead.
   */
  private static @Nullable Long parse(@NotNull JTextField field) {
    String text = field.getText().trim();
    if (text.isEmpty()) return null;
    try {
      return Long.valueOf(text);
    } catch (NumberFormatException e) {
      throw new ProfilerException("Enter a whole number or nothing", null, () -> field.requestFocusInWindow());
    }
  }

  @Override
  public void onOk() {
    // Min is parsed before max, so when both fields are bad, the error for min is the one shown.
    Long min = parse(minField);
    Long max = parse(maxField);
    // One bound is enough: a min of 100 with an empty max leaves the upper side open.
    if (min == null && max == null) throw new ProfilerException("Enter at least one bound", null, () -> minField.requestFocusInWindow());
    // Equal bounds such as 5 and 5 pass; unboxing is reached only when both values are present.
    if (min != null && max != null && min > max) throw new ProfilerException("The lower bound is above the upper bound", null, () -> maxField.requestFocusInWindow());
    minId = min;
    maxId = max;
    // The settings keep the trimmed text, so an empty field is remembered as empty.
    lastMin.setValue(minField.getText().trim());
    lastMax.setValue(maxField.getText().trim());
    super.onOk();
  }
}
