/*
 * Lets the user edit a snapshot file name that is prefilled from the session's name template. A
 * macro menu, a revert button and a snapshot-directory action sit beside the field. Callers read
 * the result through getFileName.
 */
package com.alvero.ak.actions2;

import com.alvero.actions.SnapshotDirAction;
import com.alvero.ui.ActionButton;
import com.alvero.ui.GridBagPanelBuilder;
import com.alvero.ui.SwingUtils;
import com.alvero.ui.MacroInsertAction;
import com.alvero.ui.PopupMenus;
import com.alvero.ak.actions.ActionGroup;
import com.alvero.controller.ProfilerController;
import com.alvero.component.SessionComponent;
import com.alvero.util.FileUtils;
import com.alvero.util.StringUtils;

import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;

import javax.swing.JPanel;
import javax.swing.JTextField;

import org.jetbrains.annotations.NotNull;

final class SnapshotNamePanel extends JPanel {
  @NotNull private final JTextField fileNameField;
  @NotNull private final ProfilerController session;

  public SnapshotNamePanel(@NotNull SessionComponent application, @NotNull ProfilerController session) {
    super(new GridBagLayout());

    this.session = session;

    final GridBagPanelBuilder gridPanel = new GridBagPanelBuilder(5);
    this.fileNameField = SwingUtils.createTextField();
    fileNameField.setText(getDefaultFileName());

    // The same macro group backs both the field's popup menu and the Insert macro button.
    ActionGroup macros = MacroInsertAction.createMacroActions(this.fileNameField, false);
    PopupMenus.setActionGroup(fileNameField, macros);

    gridPanel.addSpanning(SwingUtils.createLabel("Snapshot file name:", this.fileNameField));
    gridPanel.addHorizontalSpanning(this.fileNameField).setInsetLeft(5).setInsetRight(5);
    gridPanel.add(PopupMenus.createMenuButton("Insert macro...", macros)).setInsetLeft(10);
    // Reverting recomputes the default from the session, so it follows the current session name.
    gridPanel.add(new ActionButton("Revert to default", "Fill the field with the default name",
        (ActionEvent e) -> SnapshotNamePanel.this.fileNameField.setText(getDefaultFileName()))).setInsetLeft(10);
    gridPanel.addLabel();
    gridPanel.addText("See also: ");
    gridPanel.add(ActionButton.create("Snapshot directory", new SnapshotDirAction(application)));

    gridPanel.addTo(this);
  }

  /**
   * Substitutes {sessionname} in the session's template with the session name passed through
   * FileUtils.toFileName. Example: the template "{sessionname}-cpu" with the name "App" gives
   * "App-cpu" when toFileName leaves "App" unchanged.
   */
  String getDefaultFileName() {
    final String sessionName = session.getSessionName();
    final String template = session.getSessionNameTemplate();
    return StringUtils.replace(template, "{sessionname}", FileUtils.toFileName(sessionName));
  }

  /**
   * Only surrounding whitespace is removed, so a blank field yields an empty string.
   */
  String getFileName() {
    return fileNameField.getText().trim();
  }
}
