/*
 * Toolbar action that shows a Quick Info dialog for the current selection. prepare enables it
 * whenever the context has data. perform builds the dialog, whose panel comes from
 * QuickInfo.createPanel using the session and context, reports a ProfilerException as an info
 * message instead, caps the dialog size, and then shows it.
 */
package com.alvero.actions;

import com.alvero.component.SessionComponent;
import com.alvero.ui.PageDialog;
import com.alvero.ui.HelpTopics;
import com.alvero.ak.actions.ToolbarAction;
import com.alvero.ak.context.DataAccessors;
import com.alvero.ak.context.DataContext;
import com.alvero.ak.objects.QuickInfo;
import com.alvero.util.Environment;
import com.alvero.util.MessageDialogs;
import com.alvero.util.ProfilerException;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;

public final class QuickInfoAction extends ToolbarAction {
  @NotNull private final SessionComponent session;

  public QuickInfoAction(@NotNull SessionComponent session) {
    this.session = session;
    setText2("Quick Info{Q}");
    setDescription("View size and allocation trace of currently selected object(s)");
    setAcceleratorText(Environment.getInstance().isMac() ? "meta I" : "control Q");
  }

  @Override
  public void perform(@NotNull DataContext dataContext) {
    QuickInfoDialog dialog;
    try {
      dialog = new QuickInfoDialog(dataContext);
    } catch (ProfilerException e) {
      // A failure while building the dialog ends the action with only the exception message; no
      // dialog appears.
      MessageDialogs.showInfo(e.getMessage());
      return;
    }
    Dimension d = dialog.getPreferredSize();
    // Caps the preferred size at 900x800 but keeps smaller dimensions; for example 1200x500
    // becomes 900x500.
    dialog.setPreferredSize(new Dimension(Math.min(900, d.width), Math.min(800, d.height)));
    dialog.showDialog("Quick Info");
  }

  @Override
  public void prepare(@NotNull DataContext dataContext) {
    setEnabled(DataAccessors.hasData(dataContext));
  }

  /**
   * Inner class so it can pass the outer session to createPanel; the help topic ties the dialog to
   * Quick Info help.
   */
  private final class QuickInfoDialog extends PageDialog {
    public QuickInfoDialog(DataContext dataContext) {
      JComponent panel = QuickInfo.createPanel(session, dataContext);
      add(panel, BorderLayout.CENTER);
      setHelpTopic(HelpTopics.QUICK_INFO);
    }
  }
}
