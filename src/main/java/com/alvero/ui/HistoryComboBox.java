/*
 * Editable combo box whose drop-down holds recently entered strings, read from and written back to
 * a StringArraySetting. Subclasses supply parseValue, and entries that throw ValueException from
 * it are dropped both when the history is loaded and when it is saved. The history is loaded in
 * addNotify and saved in removeNotify. Pressing Enter moves the current text to the top of the
 * list and calls acceptEntry, which by default clicks the root pane's default button.
 */
package com.alvero.ui;

import com.alvero.settings.StringArraySetting;
import com.alvero.util.Checks;
import com.alvero.util.EventThreadGuard;
import com.alvero.util.ProfilerException;

import java.awt.Dimension;
import java.awt.event.KeyEvent;
import java.util.ArrayList;

import javax.swing.ComboBoxEditor;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JRootPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.text.JTextComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class HistoryComboBox<T> extends JComboBox<String> {
    @NotNull
    private final StringArraySetting history;
    @Nullable
    private String defaultText;

    protected HistoryComboBox(@NotNull StringArraySetting history, @Nullable String defaultText) {
        EventThreadGuard.checkOffEventThread();
        this.history = history;
        this.defaultText = defaultText;
        // Making the box editable gives it a text editor, which getEditorField casts to
        // JTextField.
        this.setEditable(true);
    }

    public final void setDefaultText(@Nullable String text) {
        this.defaultText = text;
    }

    @Nullable
    protected abstract T parseValue(@NotNull String text);

    @Override
    public final void updateUI() {
        // super.updateUI may replace the editor, so the text is read before it and written back
        // after, and the Enter action is registered again on the current editor field. When there
        // is no editor or no editor component yet, nothing is restored.
        ComboBoxEditor editor = this.getEditor();
        JTextComponent editorComponent = editor != null ? (JTextComponent)editor.getEditorComponent() : null;
        String s = editorComponent != null ? editorComponent.getText() : null;
        super.updateUI();
        if (s != null) {
            this.setEditorText(s);
        }

        this.getEditorField().registerKeyboardAction((e) -> {
            if (this.isPopupVisible()) {
                this.setPopupVisible(false);
            }

            // A ValueException from parseValue is not caught here, so the list is reordered and
            // acceptEntry called only for text that parses. A null result is passed on to
            // acceptEntry.
            T result = this.parseValue(this.getValue());
            this.refreshItems();
            this.acceptEntry(result);
        }, KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), WHEN_FOCUSED);
    }

    @Override
    public final void addNotify() {
        super.addNotify();
        // The history is reloaded, replacing the model's items, each time the box becomes
        // displayable; the default text, if any, is then written into the editor.
        this.loadHistory();
        if (this.defaultText != null) {
            this.setEditorText(this.defaultText);
        }

    }

    @Override
    public final void removeNotify() {
        // Saves the history before super.removeNotify runs.
        this.saveHistory();
        super.removeNotify();
    }

    public final void setColumns(int cols) {
        // Sizes the box to the width of cols capital W characters in the editor font and keeps the
        // current preferred height; for example, 10 columns measure "WWWWWWWWWW". A count of zero
        // or less goes to Checks.fail.
        if (cols <= 0) {
            Checks.fail();
        }

        char[] chars = new char[cols];

        for(int i = 0; i < chars.length; ++i) {
            chars[i] = 'W';
        }

        Dimension size = this.getPreferredSize();
        Dimension newSize = new Dimension(this.getFontMetrics(this.getEditorField().getFont()).charsWidth(chars, 0, chars.length), size.height);
        this.setMinimumSize(newSize);
        this.setPreferredSize(newSize);
    }

    // puts the current value first and keeps at most 7 distinct entries
    private void refreshItems() {
        DefaultComboBoxModel<String> model = (DefaultComboBoxModel<String>)this.getModel();
        ArrayList<String> list = new ArrayList<>(model.getSize() + 1);
        list.add(this.getValue());

        // Example: items b, a, c with the editor holding a give a, b, c. A string already in the
        // list is skipped, and copying stops once seven entries are collected.
        for(int i = 0; i < model.getSize() && list.size() < 7; ++i) {
            String s = model.getElementAt(i);
            if (!list.contains(s)) {
                list.add(s);
            }
        }

        model.removeAllElements();
        list.forEach(model::addElement);
        // Selecting index 0 puts the current value back as the selected item.
        this.setSelectedIndex(0);
    }

    @NotNull
    public final JTextField getEditorField() {
        return (JTextField)this.getEditor().getEditorComponent();
    }

    @NotNull
    public final String getValue() {
        // Trimmed, so leading and trailing spaces never reach the history or parseValue.
        return this.getEditorField().getText().trim();
    }

    public final void setEditorText(@Nullable String text) {
        this.getEditorField().setText(text);
    }

    /**
     * Runs after Enter. It clicks the root pane's default button when there is one and does
     * nothing outside a root pane or when no default button is set. Subclasses may override it.
     */
    protected void acceptEntry(@Nullable T value) {
        JRootPane root = this.getRootPane();
        if (root != null) {
            JButton button = root.getDefaultButton();
            if (button != null) {
                button.doClick();
            }

        }
    }

    private void loadHistory() {
        DefaultComboBoxModel<String> model = (DefaultComboBoxModel<String>)this.getModel();
        model.removeAllElements();

        // Keeps only stored strings that parseValue accepts; a string that throws ValueException
        // is skipped without notice.
        for (String s : this.history.getValues()) {
            try {
                this.parseValue(s);
                model.addElement(s);
            } catch (HistoryComboBox.ValueException ignored) {
            }
        }

    }

    protected void saveHistory() {
        // refreshItems runs first so the editor's text becomes the first entry. Entries that fail
        // to parse are then left out of the stored list.
        this.refreshItems();
        DefaultComboBoxModel<String> model = (DefaultComboBoxModel<String>)this.getModel();
        ArrayList<String> list = new ArrayList<>(model.getSize());

        for(int i = 0; i < model.getSize(); ++i) {
            String el = model.getElementAt(i);

            try {
                this.parseValue(el);
                list.add(el);
            } catch (HistoryComboBox.ValueException ignored) {
            }
        }

        this.history.setValueList(list);
    }

    @SuppressWarnings("serial")
	public static class ValueException extends ProfilerException {
        public ValueException(@NotNull String s) {
            super(s);
        }
    }
}
