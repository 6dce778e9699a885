/*
 * Toolbar item that edits the session's trigger actions. perform turns the integer from
 * session.getSampleCount into a status text, opens a TriggerPanel seeded with the cached trigger
 * configuration and the session name template, and, only if the dialog is confirmed, serializes
 * its listeners and sends them to the session in the session context. The popup panel only
 * describes the feature and has nothing to refresh.
 */
package com.alvero.ak.actions2;

import com.alvero.ak.context.DataContext;
import com.alvero.ui.HelpTopics;
import com.alvero.ui.PanelBuilder;
import com.alvero.util.Settings;
import com.alvero.util.StringUtils;
import com.alvero.probes.triggers.Serialization;

import org.jetbrains.annotations.NotNull;

final class TriggerActionsAction extends PopupToolItem {
  public TriggerActionsAction(final @NotNull ToolbarPanel toolbar) {
    super(toolbar);
    setIcon(getIcons().triggerIcon);
  }

  @Override
  public void perform(final @NotNull DataContext context) {
    String status;
    int statusCode = session.getSampleCount();

    // Codes 1, 0, -1 and -2 have fixed texts; any other value is shown as is, so 5 gives
    // "unexpected status code 5".
    if (statusCode == 1) {
      status = "On (absolutely no overhead)";
    }
    else if (statusCode == 0) {
      status = "Off";
    }
    else if (statusCode == -1) {
      // nullToEmpty lets the contains checks run when the VM name property is absent; a name
      // containing IBM or OpenJ9 gets the JVM-specific message.
      String vmName = StringUtils.nullToEmpty(toolbar.getDatabase().getProperty(Settings.VM_NAME));
      if (vmName.contains("IBM") || vmName.contains("OpenJ9")) {
        status = "This feature is not available in IBM JVM; it requires Oracle JDK or OpenJDK HotSpot";
      }
      else {
        status = "Not available in this JVM";
      }
    }
    else if (statusCode == -2) {
      status = "Status yet unknown (initialization delayed)";
    }
    else {
      status = "unexpected status code " + statusCode;
    }
    final TriggerPanel dialog = new TriggerPanel(
      status,
      session.getCachedTriggers(),
      session.getSessionNameTemplate(),
      toolbar.application.getSettingsRegistry()
    );
    // Cancelling leaves the session's triggers untouched.
    if (!dialog.showDialog("Trigger Actions on Event").isConfirmed()) {
      return;
    }
    // The listeners are serialized on the calling thread and only the resulting configuration is
    // sent in the session context.
    runInSession(() -> session.setTriggers(Serialization.serializeListeners(dialog.getTriggerListeners()), false));
  }

  @Override
  public void prepare(final @NotNull DataContext context) {
    setEnabled(session.isConnected());
  }

  @NotNull
  public TriggerActionsPanel newPanel() {
    return new TriggerActionsPanel(toolbar);
  }

  @Override
  public @NotNull CapturePanel createPopup() {
    return newPanel();
  }

  static final class TriggerActionsPanel extends CapturePanel {
    public TriggerActionsPanel(final @NotNull ToolbarPanel toolbar) {
      super(toolbar);
      PanelBuilder capturePanel = new PanelBuilder();
      var savePanel = new LabeledField(
        toolbar.application.getIcons(),
        "Trigger Actions on Event",
        capturePanel,
        HelpTopics.TRIGGERS
      );
      capturePanel.addText("Configure actions to be automatically performed on:");
      capturePanel.addGap(0.2);
      // Bullet prefix of two spaces, a bullet character and two spaces, placed before each listed
      // event.
      var s = "  " + '\u2022' + "  ";
      capturePanel.addText(
        s
          + "Execution of particular method\n"
          + s
          + "Timer\n"
          + s
          + "High CPU usage\n"
          + s
          + "High memory usage\n"
          + s
          + "Out of memory exception\n"
          + s
          + "JVM start\n"
          + s
          + "JVM exit"
      );
      add(savePanel);
    }

    @Override
    protected void refreshContents() {
    }
  }
}
