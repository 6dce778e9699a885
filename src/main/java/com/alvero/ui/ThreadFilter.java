package com.alvero.ui;

import com.alvero.ak.ad.cache.ThreadListFilter;
import com.alvero.settings.BooleanSetting;
import com.alvero.settings.SettingsRegistry;
import com.alvero.settings.StringSetting;
import com.alvero.snapshot2.SnapshotDatabase;
import com.alvero.util.PatternUtil;
import com.alvero.util.StringUtils;

import java.awt.FlowLayout;
import java.util.regex.Matcher;
import java.util.regex.PatternSyntaxException;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Chooses the threads of a stack trace view: a thread name pattern (a case-insensitive regular
 * expression, found anywhere in the name) and whether the agent's own threads are shown. Both
 * are kept in the settings; onChange runs after each change.
 */
public abstract class ThreadFilter extends JPanel {
  @NotNull
  private final SnapshotDatabase myDb;
  @NotNull
  private final JTextField nameField = SwingUtils.createTextField(15);
  @NotNull
  private final JCheckBox internalBox = SwingUtils.createCheckBox("Agent threads{g}");

  protected ThreadFilter(@NotNull SnapshotDatabase db, @NotNull SettingsRegistry settings) {
    super(new FlowLayout(FlowLayout.LEFT, Spacing.scale(0.5), 0));
    myDb = db;
    setOpaque(false);
    StringSetting pattern = new StringSetting(settings, "stack-traces.filter.thread");
    nameField.setText(StringUtils.nullToEmpty(pattern.getValue()));
    SwingUtils.bindCheckBox(internalBox, new BooleanSetting(settings, "stack-traces.filter.internal", false), b -> onChange());
    SwingUtils.onTextChange(nameField, () -> {
      pattern.setValue(nameField.getText());
      onChange();
    });
    add(SwingUtils.createLabel("Threads{h}", nameField));
    add(nameField);
    add(internalBox);
  }

  /**
   * Runs when the pattern or the check box changes.
   */
  public abstract void onChange();

  /**
   * The threads chosen now; an invalid pattern matches every name.
   */
  @NotNull
  public com.alvero.ak.ad.cache.ThreadFilter getState() {
    return new com.alvero.ak.ad.cache.ThreadFilter(myDb, getMatcher(), internalBox.isSelected(), ThreadListFilter.LIVE_AND_FINISHED);
  }

  @Nullable
  private Matcher getMatcher() {
    String text = nameField.getText().trim();
    if (text.isEmpty()) return null;
    try {
      return PatternUtil.compile(text, true, false);
    }
    catch (PatternSyntaxException e) {
      return null;
    }
  }
}
