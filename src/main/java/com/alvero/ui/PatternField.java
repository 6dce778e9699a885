package com.alvero.ui;

import com.alvero.settings.StringArraySetting;

import java.awt.BorderLayout;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A labelled field with a history of patterns. Enter applies the typed regular expression, or no
 * pattern when the field is empty.
 */
public abstract class PatternField extends JPanel {
  @NotNull private final HistoryComboBox<Pattern> combo;

  /**
   * @param caseSensitive whether letters match only in the same case
   */
  protected PatternField(@NotNull String label, @NotNull StringArraySetting history, final boolean caseSensitive) {
    super(new BorderLayout(5, 0));
    setOpaque(false);
    combo = new HistoryComboBox<Pattern>(history, null) {
      @Nullable
      @Override
      protected Pattern parseValue(@NotNull String text) {
        if (text.isEmpty()) return null;
        try {
          return Pattern.compile(text, caseSensitive ? 0 : Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
        } catch (PatternSyntaxException e) {
          throw new ValueException("Invalid pattern: " + e.getDescription());
        }
      }

      @Override
      protected void acceptEntry(@Nullable Pattern value) {
        applyPattern(value == null ? null : value.matcher(""));
      }
    };
    combo.setColumns(30);
    add(SwingUtils.createLabel(label, combo.getEditorField()), BorderLayout.WEST);
    add(combo, BorderLayout.CENTER);
  }

  /**
   * Called on the event thread with the pattern's matcher, or null for no pattern.
   */
  protected abstract void applyPattern(@Nullable Matcher pattern);
}
