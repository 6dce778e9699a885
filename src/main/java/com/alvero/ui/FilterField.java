package com.alvero.ui;

import com.alvero.settings.StringArraySetting;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A field that filters a view as the user types. The text is a name pattern where '*' stands for
 * any characters; an empty text filters nothing. With a history setting the last text is kept.
 */
public class FilterField extends JPanel {
  private final @NotNull JTextField editor = SwingUtils.createTextField(20);
  private final @Nullable StringArraySetting history;
  private final boolean substring;
  private final boolean caseSensitive;
  private final @NotNull ArrayList<ActionListener> listeners = new ArrayList<>();
  private @Nullable Matcher matcher;

  /**
   * A field that matches anywhere in the text, ignoring case, and keeps no history.
   */
  public FilterField() {
    this(null, null, true, false);
  }

  /**
   * @param label shown before the field, or null for none
   * @param substring whether the pattern may match anywhere in a value rather than the whole value
   * @param caseSensitive whether letters match only in the same case
   */
  public FilterField(@Nullable String label, @Nullable StringArraySetting history, boolean substring, boolean caseSensitive) {
    super(new BorderLayout(5, 0));
    this.history = history;
    this.substring = substring;
    this.caseSensitive = caseSensitive;
    setOpaque(false);
    if (label != null) add(SwingUtils.createLabel(label, editor), BorderLayout.WEST);
    add(editor, BorderLayout.CENTER);
    if (history != null && history.getValues().length > 0) {
      editor.setText(history.getValues()[0]);
      matcher = createMatcher(editor.getText());
    }
    editor.getDocument().addDocumentListener(new DocumentListener() {
      @Override
      public void insertUpdate(DocumentEvent e) {
        update();
      }

      @Override
      public void removeUpdate(DocumentEvent e) {
        update();
      }

      @Override
      public void changedUpdate(DocumentEvent e) {
        update();
      }
    });
  }

  public final @NotNull JTextField getEditor() {
    return editor;
  }

  /**
   * The matcher of the current text, null when it filters nothing.
   */
  public final @Nullable Matcher getMatcher() {
    return matcher;
  }

  public final void addActionListener(@NotNull ActionListener listener) {
    listeners.add(listener);
  }

  /**
   * Whether the value's text passes the filter.
   */
  public final boolean matches(@Nullable Object value) {
    Matcher m = matcher;
    if (m == null) return true;
    m.reset(String.valueOf(value));
    return substring ? m.find() : m.matches();
  }

  /**
   * Called when the filter changes, with null when it filters nothing. By default tells the
   * action listeners.
   */
  protected void onMatcherChanged(@Nullable Matcher matcher) {
    ActionEvent event = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, editor.getText());
    for (ActionListener listener : new ArrayList<>(listeners)) listener.actionPerformed(event);
  }

  private @Nullable Matcher createMatcher(@NotNull String text) {
    if (text.trim().isEmpty()) return null;
    StringBuilder regex = new StringBuilder();
    for (String part : text.trim().split("\\*", -1)) {
      if (regex.length() > 0) regex.append(".*");
      regex.append(Pattern.quote(part));
    }
    return Pattern.compile(regex.toString(), caseSensitive ? 0 : Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE).matcher("");
  }

  private void update() {
    String text = editor.getText();
    matcher = createMatcher(text);
    if (history != null) history.setValues(new String[]{text});
    onMatcherChanged(matcher);
  }
}
