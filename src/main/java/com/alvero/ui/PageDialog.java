package com.alvero.ui;

import com.alvero.ak.actions.ToolbarAction;
import com.alvero.ak.context.DataContext;
import com.alvero.util.MessageDialogs;
import com.alvero.util.MnemonicKey;
import com.alvero.util.MnemonicText;
import com.alvero.util.ProfilerException;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The content of a modal dialog: the page itself (a BorderLayout panel) plus a row of buttons made
 * from actions. showDialog blocks until the page is closed; the exit code tells how.
 */
public class PageDialog extends JPanel {
  public static final int OK = 0;
  public static final int CANCEL = 1;

  private final @NotNull ArrayList<ToolbarAction> actions = new ArrayList<>();
  private final @NotNull java.util.HashMap<ToolbarAction, JButton> buttons = new java.util.HashMap<>();
  private @NotNull ToolbarAction[] extraActions = new ToolbarAction[0];
  private @Nullable ToolbarAction defaultAction;
  private @Nullable ToolbarAction closeAction;
  private @Nullable ToolbarAction okAction;
  private @Nullable ToolbarAction cancelAction;
  private @Nullable HelpTopic helpTopic;
  private boolean centerButtons;
  private @Nullable JComponent initialFocus;
  private @Nullable Component parentComponent;
  private @Nullable JComponent buttonPanel;
  private @Nullable String dialogTitle;
  private @Nullable JDialog dialog;
  private @Nullable JComponent buttonRow;
  private int exitCode = CANCEL;

  public PageDialog() {
    super(new BorderLayout());
    setBorder(BorderFactory.createEmptyBorder(Spacing.scale(1.5), Spacing.scale(1.5), Spacing.scale(1.0), Spacing.scale(1.5)));
  }

  public final @NotNull ToolbarAction getOkAction() {
    if (okAction == null) okAction = new PageAction("OK") {
      @Override
      public void perform(@NotNull DataContext context) {
        runOk();
      }
    };
    return okAction;
  }

  public final @NotNull ToolbarAction getCancelAction() {
    if (cancelAction == null) cancelAction = new PageAction("Cancel") {
      @Override
      public void perform(@NotNull DataContext context) {
        onCancel();
      }
    };
    return cancelAction;
  }

  /**
   * Adds OK and Cancel after the actions already set; OK is the default button.
   */
  public final void setDefaultButtons() {
    actions.add(getOkAction());
    actions.add(getCancelAction());
    setDefaultAction(getOkAction());
  }

  /**
   * The buttons on the right side of the button row.
   */
  public final void setActions(@NotNull ToolbarAction... actions) {
    this.actions.clear();
    this.actions.addAll(Arrays.asList(actions));
    // while the dialog shows, its button row follows
    if (dialog != null && buttonPanel == null) showButtonRow((JPanel)dialog.getContentPane());
  }

  /**
   * Inserts the action before another action of the right side (at the end when it is not there).
   */
  public final void addActionBefore(@NotNull ToolbarAction action, @NotNull ToolbarAction before) {
    if (actions.isEmpty()) setDefaultButtons();
    int index = actions.indexOf(before);
    actions.add(index == -1 ? actions.size() : index, action);
  }

  /**
   * The buttons on the left side of the button row.
   */
  public final void setExtraActions(@NotNull ToolbarAction... actions) {
    extraActions = actions;
  }

  public final void setDefaultAction(@Nullable ToolbarAction action) {
    defaultAction = action;
  }

  /**
   * Run by the window's close box and Escape; also the only button when no actions are set.
   */
  public final void setCloseAction(@Nullable ToolbarAction action) {
    closeAction = action;
  }

  public final void setHelpTopic(@Nullable HelpTopic topic) {
    helpTopic = topic;
  }

  public final void setCenterButtons(boolean center) {
    centerButtons = center;
  }

  public final void setInitialFocus(@Nullable JComponent component) {
    initialFocus = component;
  }

  public final void setParentComponent(@Nullable Component parent) {
    parentComponent = parent;
  }

  public final void setDialogTitle(@Nullable String title) {
    dialogTitle = title;
    if (dialog != null && title != null) dialog.setTitle(title);
  }

  public final void setContent(@NotNull JComponent content) {
    add(content, BorderLayout.CENTER);
  }

  /**
   * Replaces the button row made from the actions.
   */
  public final void setButtonPanel(@Nullable JComponent panel) {
    buttonPanel = panel;
  }

  /**
   * The button row: help and extra actions on the left, the actions (or OK and Cancel, or the
   * close action) on the right.
   */
  public final @NotNull JPanel createButtonPanel() {
    JPanel left = new JPanel(new FlowLayout(FlowLayout.LEFT, Spacing.scale(0.5), 0));
    if (helpTopic != null) {
      final HelpTopic topic = helpTopic;
      left.add(createButton(new PageAction("Help") {
        @Override
        public void perform(@NotNull DataContext context) {
          FileOpener.open(topic.getHelpUrl());
        }
      }));
    }
    for (ToolbarAction action : extraActions) left.add(createButton(action));

    JPanel right = new JPanel(new FlowLayout(centerButtons ? FlowLayout.CENTER : FlowLayout.RIGHT, Spacing.scale(0.5), 0));
    ArrayList<ToolbarAction> shown = new ArrayList<>(actions);
    if (shown.isEmpty()) {
      if (closeAction != null) shown.add(closeAction);
      else {
        shown.add(getOkAction());
        shown.add(getCancelAction());
        if (defaultAction == null) defaultAction = getOkAction();
      }
    }
    for (ToolbarAction action : shown) {
      JButton button = createButton(action);
      right.add(button);
      if (action == defaultAction) {
        final JButton b = button;
        SwingUtilities.invokeLater(() -> {
          if (b.getRootPane() != null) b.getRootPane().setDefaultButton(b);
        });
      }
    }
    JPanel row = new JPanel(new BorderLayout());
    row.setBorder(BorderFactory.createEmptyBorder(Spacing.scale(1.0), 0, 0, 0));
    row.add(left, BorderLayout.WEST);
    row.add(right, centerButtons ? BorderLayout.CENTER : BorderLayout.EAST);
    return row;
  }

  /**
   * The button showing the action in the button row.
   */
  protected final @NotNull JButton getButton(@NotNull ToolbarAction action) {
    return createButton(action);
  }

  private @NotNull JButton createButton(@NotNull ToolbarAction action) {
    JButton button = buttons.get(action);
    if (button == null) {
      button = new JButton(action) {
        @Override
        public void setText(@Nullable String text) {
          // texts given as "Label{K}" name their mnemonic, as the actions' texts do
          MnemonicText parsed = text != null ? MnemonicText.parse(text) : null;
          super.setText(parsed != null ? parsed.getText() : null);
          MnemonicKey key = parsed != null ? parsed.getMnemonic() : null;
          if (key != null) {
            setMnemonic(key.getKeyCode());
            setDisplayedMnemonicIndex(key.getIndex());
          }
        }
      };
      button.setText(action.getName());
      buttons.put(action, button);
    }
    return button;
  }

  public final @NotNull JButton getOkButton() {
    return createButton(getOkAction());
  }

  public final @NotNull JButton getCancelButton() {
    return createButton(getCancelAction());
  }

  /**
   * Shows the page in a modal dialog and returns when it is closed.
   */
  public @NotNull PageDialog showDialog(@NotNull String title) {
    Window owner = parentComponent != null ? SwingUtilities.getWindowAncestor(parentComponent) : KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
    final JDialog d = new JDialog(owner, dialogTitle != null ? dialogTitle : title, JDialog.DEFAULT_MODALITY_TYPE);
    dialog = d;
    exitCode = CANCEL;
    JPanel root = new JPanel(new BorderLayout());
    root.add(this, BorderLayout.CENTER);
    buttonRow = null;
    showButtonRow(root);
    d.setContentPane(root);
    d.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
    d.addWindowListener(new WindowAdapter() {
      @Override
      public void windowClosing(WindowEvent e) {
        escape();
      }

      @Override
      public void windowOpened(WindowEvent e) {
        if (initialFocus != null) initialFocus.requestFocusInWindow();
      }
    });
    root.registerKeyboardAction(e -> escape(), KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
    d.pack();
    d.setLocationRelativeTo(owner);
    d.setVisible(true);
    dialog = null;
    return this;
  }

  private void showButtonRow(@NotNull JPanel root) {
    if (buttonRow != null) root.remove(buttonRow);
    JComponent row = buttonPanel != null ? buttonPanel : createButtonPanel();
    row.setBorder(BorderFactory.createEmptyBorder(0, Spacing.scale(1.5), Spacing.scale(1.0), Spacing.scale(1.5)));
    root.add(row, BorderLayout.SOUTH);
    buttonRow = row;
    root.revalidate();
    root.repaint();
  }

  private void escape() {
    if (closeAction != null) closeAction.actionPerformed(new java.awt.event.ActionEvent(this, 0, null));
    else onCancel();
  }

  private void runOk() {
    try {
      onOk();
    } catch (ProfilerException e) {
      MessageDialogs.showError(e.getMessage());
      Runnable focus = e.getFocusAction();
      if (focus != null) focus.run();
    }
  }

  /**
   * Checks and applies the page; throw ProfilerException to keep the dialog open with a message.
   */
  public void onOk() {
    close(OK);
  }

  public void onCancel() {
    close(CANCEL);
  }

  public final void close(int code) {
    exitCode = code;
    close();
  }

  /**
   * Closes the dialog showing the page; subclasses may do more before.
   */
  public void close() {
    JDialog d = dialog;
    if (d != null) d.dispose();
    else {
      Window w = SwingUtilities.getWindowAncestor(this);
      if (w instanceof JDialog) w.dispose();
    }
  }

  public final int getExitCode() {
    return exitCode;
  }

  public final boolean isConfirmed() {
    return exitCode == OK;
  }

  /**
   * Sets up a text area for code-like text: fixed-width font, tabs of 4.
   */
  public static void prepareTextArea(@NotNull JTextArea textArea) {
    textArea.setFont(new Font(Font.MONOSPACED, Font.PLAIN, Fonts.getDefaultFont().getSize()));
    textArea.setTabSize(4);
  }

  private abstract static class PageAction extends ToolbarAction {
    PageAction(@NotNull String text) {
      setText2(text);
    }
  }
}
