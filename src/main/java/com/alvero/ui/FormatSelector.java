package com.alvero.ui;

import com.alvero.settings.StringArraySetting;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An editable text field with a drop-down of the recently entered texts, kept in the setting.
 */
public final class FormatSelector extends HistoryComboBox<String> {
  public FormatSelector(@NotNull StringArraySetting history, @Nullable String defaultText) {
    super(history, defaultText);
  }

  @Override
  protected @NotNull String parseValue(@NotNull String text) {
    return text;
  }
}
