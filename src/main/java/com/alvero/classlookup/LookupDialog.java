/*
 * Builds a modal Swing dialog in which each edit to the text field refilters the list. The trimmed
 * text becomes a case-insensitive regex matcher, the installed EntryFilter returns the matching
 * entries, and the first entry it accepts is selected (else the first entry). Title, prompt, hint,
 * renderer and options panel are set first; setMatcher comes last because it blocks while the
 * dialog is open. OK, Enter or a double click closes the dialog and passes the selected entry and
 * the options panel to the EntrySource.
 */
package com.alvero.classlookup;

import com.alvero.ui.SettingsModel;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A modal dialog with a text field and the list of entries matching it. The text is the start of
 * a name pattern: '*' stands for any characters and '?' for one, case is ignored. Setting the matcher
 * shows the dialog; OK hands the selected entry to the entry source.
 */
public final class LookupDialog<T> {
  @NotNull
  private final EntrySource<T> entries;
  @NotNull
  private final JDialog dialog = new JDialog();
  @NotNull
  private final JLabel prompt = new JLabel();
  @NotNull
  private final JTextField field = new JTextField(40);
  @NotNull
  private final JList<Object> list = new JList<>();
  @NotNull
  private final JPanel optionsHolder = new JPanel(new BorderLayout());
  /**
   * Stays null unless setOptionsPanel is called, and is passed as is to the filter and to the
   * entry source.
   */
  @Nullable
  private JPanel options;
  /**
   * Null until setMatcher, so applyFilter does nothing before then, even when setHint fills the
   * field.
   */
  @Nullable
  private EntryFilter matcher;

  public LookupDialog(@NotNull SettingsModel settings, @NotNull EntrySource<T> entries) {
    this.entries = entries;
    dialog.setModal(true);
    list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    // All three kinds of document change refilter, so typing, deleting and setText each replace
    // the list contents.
    field.getDocument().addDocumentListener(new DocumentListener() {
      @Override
      public void insertUpdate(DocumentEvent e) {
        applyFilter();
      }

      @Override
      public void removeUpdate(DocumentEvent e) {
        applyFilter();
      }

      @Override
      public void changedUpdate(DocumentEvent e) {
        applyFilter();
      }
    });
    list.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent e) {
        if (e.getClickCount() == 2) {
          choose();
        }
      }
    });

    JPanel top = new JPanel();
    top.setLayout(new BoxLayout(top, BoxLayout.Y_AXIS));
    JPanel promptRow = new JPanel(new BorderLayout());
    promptRow.add(prompt, BorderLayout.NORTH);
    promptRow.add(field, BorderLayout.CENTER);
    top.add(promptRow);
    top.add(optionsHolder);

    JButton ok = new JButton("OK");
    ok.addActionListener(e -> choose());
    JButton cancel = new JButton("Cancel");
    cancel.addActionListener(e -> dialog.dispose());
    JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
    buttons.add(ok);
    buttons.add(cancel);

    JScrollPane scroll = new JScrollPane(list);
    scroll.setPreferredSize(new Dimension(600, 300));
    JPanel content = new JPanel(new BorderLayout(0, 5));
    content.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
    content.add(top, BorderLayout.NORTH);
    content.add(scroll, BorderLayout.CENTER);
    content.add(buttons, BorderLayout.SOUTH);
    dialog.setContentPane(content);
    // Enter fires OK as the default button, and Escape disposes the dialog just as Cancel does.
    dialog.getRootPane().setDefaultButton(ok);
    dialog.getRootPane().registerKeyboardAction(e -> dialog.dispose(), KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
        JComponent.WHEN_IN_FOCUSED_WINDOW);
  }

  public void setHint(@Nullable String text) {
    field.setText(text == null ? "" : text);
  }

  public void setTitle(String title) {
    dialog.setTitle(title);
  }

  public void setPrompt(String text) {
    prompt.setText(text);
  }

  @SuppressWarnings("unchecked")
  public void setRenderer(@NotNull ListCellRenderer<?> renderer) {
    // The list holds Object, so the renderer must cope with whatever objects the filter returns.
    list.setCellRenderer((ListCellRenderer<Object>) renderer);
  }

  public void setOptionsPanel(@NotNull JPanel options) {
    this.options = options;
    // Clearing first means a later call replaces the options panel instead of adding a second one.
    optionsHolder.removeAll();
    optionsHolder.add(options, BorderLayout.CENTER);
  }

  /**
   * Installs the matcher and shows the dialog until an entry is chosen or it is closed.
   */
  public void setMatcher(@NotNull EntryFilter matcher) {
    this.matcher = matcher;
    applyFilter();
    dialog.pack();
    dialog.setLocationRelativeTo(null);
    // The dialog is modal, so this call returns only after choose or a cancel disposes it.
    dialog.setVisible(true);
  }

  public void applyFilter() {
    EntryFilter matcher = this.matcher;
    if (matcher == null) {
      return;
    }
    String query = field.getText().trim();
    Object[] found = matcher.findMatchesAsObjects(toMatcher(query), query, options);
    list.setListData(found);
    // Example: with three entries where only the second is accepted, the index is 1. With none
    // accepted it is 0. An empty result gives -1, which clears the selection.
    int selected = found.length > 0 ? 0 : -1;
    for (int i = 0; i < found.length; i++) {
      if (matcher.accepts(found[i])) {
        selected = i;
        break;
      }
    }
    list.setSelectedIndex(selected);
  }

  @NotNull
  static Matcher toMatcher(@NotNull String query) {
    StringBuilder regex = new StringBuilder();
    for (char c : query.toCharArray()) {
      if (c == '*') {
        regex.append(".*");
      } else if (c == '?') {
        regex.append('.');
      } else {
        // Quoting each character keeps regex metacharacters such as '.' or '(' literal.
        regex.append(Pattern.quote(String.valueOf(c)));
      }
    }
    regex.append(".*");
    return Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE).matcher("");
  }

  @SuppressWarnings("unchecked")
  private void choose() {
    Object selected = list.getSelectedValue();
    // With an empty list or no selection, OK and double click do nothing and the dialog stays
    // open.
    if (selected == null) {
      return;
    }
    dialog.dispose();
    // The cast is unchecked, so the filter must return entries of type T. Otherwise the entry
    // source fails with a ClassCastException.
    entries.entrySelected(options, (T) selected);
  }
}
