/*
 * Toolbar popup item that toggles thread state and stack trace telemetry. perform stops or starts
 * telemetry through the session. prepare enables the button only while a session is connected and
 * picks the active or idle icon. The popup panel holds a one-line description under a title naming
 * the action a click would take.
 */
package com.alvero.ak.actions2;

import com.alvero.ak.context.DataContext;
import com.alvero.ui.HelpTopics;
import com.alvero.ui.Icons;
import com.alvero.ui.PanelBuilder;

import org.jetbrains.annotations.NotNull;

final class StackTelemetryAction extends PopupToolItem {
  public StackTelemetryAction(@NotNull ToolbarPanel toolbar) {
    super(toolbar);
  }

  @Override
  public void perform(@NotNull DataContext context) {
    // isStackTelemetryEnabled decides the direction here, and the same test drives the icon and the panel
    // title.
    if (toolbar.isStackTelemetryEnabled()) {
      runInSession(session::stopStackTelemetry);
    } else {
      runInSession(session::startStackTelemetry);
    }
  }

  @Override
  public void prepare(@NotNull DataContext context) {
    setEnabled(session.isConnected());
    final Icons icons = getIcons();
    if (toolbar.isStackTelemetryEnabled()) {
      setIcon(icons.stackTelemetryActiveIcon);
    } else {
      setIcon(icons.stackTelemetryIcon);
    }
  }

  @NotNull
  @Override
  public StackTelemetryPanel createPopup() {
    return new StackTelemetryPanel(toolbar);
  }

  static final class StackTelemetryPanel extends CapturePanel {
    @NotNull
    private final LabeledField titledPanel;

    public StackTelemetryPanel(@NotNull ToolbarPanel toolbar) {
      super(toolbar);

      PanelBuilder builder = new PanelBuilder();

      titledPanel = new LabeledField(toolbar.application.getIcons(), "", builder, HelpTopics.THREADS);
      builder.addLine("Control thread state and stack trace telemetry activity.");
      add(titledPanel);

    }

    @Override
    protected void refreshContents() {
      // The panel reads the telemetry state from its own context rather than from the toolbar.
      if (context.isStackTelemetryEnabled()) {
        titledPanel.setTitle("Stop Stack Telemetry");
      } else {
        titledPanel.setTitle("Start Stack Telemetry");
      }
    }
  }
}
