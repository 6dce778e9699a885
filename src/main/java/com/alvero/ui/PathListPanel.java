/*
 * A page dialog that shows a path-like string in a read-only, wrapped text area. In PATH mode a
 * checkbox, selected at first, splits the string one element per line. Each toggle of the checkbox
 * rebuilds the text from the stored original through updateText. A Copy toolbar action copies
 * whatever the area shows at that moment.
 */
package com.alvero.ui;

import com.alvero.ak.actions.ToolbarAction;
import com.alvero.ak.context.DataContext;
import com.alvero.ui.scroll.LabeledScrollPane;

import java.awt.BorderLayout;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextArea;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PathListPanel extends PageDialog {

  private final JTextArea textArea;
  private final JCheckBox splitCheckBox;
  private final String pathText;

  public PathListPanel(@NotNull String text, @NotNull SplitMode mode) {
    this(null, text, mode);
  }

  public PathListPanel(@Nullable JComponent headerComponent, @NotNull String text, @NotNull SplitMode mode) {
    pathText = text;
    // mode must be assigned before the checkbox test and the first updateText call below, since
    // both read it.
    this.mode = mode;

    textArea = SwingUtils.createTextArea(10, 60);
    textArea.setLineWrap(true);
    textArea.setEditable(false);

    final JPanel panel = new JPanel(new GridBagLayout());
    if (headerComponent != null) {
      panel.add(headerComponent, new GridConstraints(0, 0, 1, 1, 1, 1, Anchor.WEST, Fill.HORIZONTAL,
                                                     new Insets(0, 0, 10, 0)));
    }
    panel.add(new LabeledScrollPane(textArea), new GridConstraints(0, 1, 1, 1, 1, 1, Anchor.CENTER, Fill.BOTH));

    splitCheckBox = SwingUtils.createCheckBox("Split into lines by elements{S}");
    // In NONE mode the checkbox is never added and stays unselected, so updateText shows the raw
    // text and never reaches its default branch.
    if (this.mode != SplitMode.NONE) {
      panel.add(splitCheckBox, new GridConstraints(0, 2, 1, 1, 0, 0, Anchor.WEST, Fill.BOTH, new Insets(5, 0, 0, 0)));
      splitCheckBox.setSelected(true);
      splitCheckBox.addActionListener(e -> updateText());
    }

    updateText();

    add(panel, BorderLayout.CENTER);

    // Copies the displayed text, so the copy has line breaks only while splitting is on.
    setExtraActions(new ToolbarAction() {
      {
        setText2("Copy");
        setOwnSized(true);
      }

      @Override public void perform(@NotNull DataContext context) {
        SwingUtils.copyToClipboard(textArea.getText());
      }
    });

    setButtonPanel(createButtonPanel());
  }

  public enum SplitMode {
    NONE, PATH
  }

  public void setWrapped(boolean wrapped) {
    textArea.setLineWrap(wrapped);
  }

  private void updateText() {
    String newText;

    // A string with ';' or a backslash is split on ';', which keeps drive colons: "C:\a;D:\b"
    // becomes two lines. Any other string is split on ':', so "/usr/bin:/bin" becomes "/usr/bin"
    // and "/bin".
    if (splitCheckBox.isSelected()) {
      switch (mode) {
        case PATH: {
          if (pathText.contains(";") || pathText.contains("\\")) {
            newText = pathText.replace(';', '\n');
          } else {
            newText = pathText.replace(':', '\n');
          }
          break;
        }
        default:
          throw new IllegalStateException("bad splitter: " + mode);
      }
    } else {
      newText = pathText;
    }
    SwingUtils.setText(textArea, newText);
  }

  private final SplitMode mode;
}
