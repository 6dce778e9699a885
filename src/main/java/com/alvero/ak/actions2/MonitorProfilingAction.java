/*
 * Toolbar popup item that toggles monitor profiling based on the FlagNames.MONITOR_PROFILING flag.
 * perform stops or starts it in the session, and prepare enables the button only while connected
 * and shows the active icon while the flag is set. The popup panel's title names the action a
 * click would take, and the panel reads the same flag from its context.
 */
package com.alvero.ak.actions2;

import com.alvero.ak.context.DataContext;
import com.alvero.controller.FlagNames;
import com.alvero.ui.HelpTopics;
import com.alvero.ui.Icons;
import com.alvero.ui.PanelBuilder;

import org.jetbrains.annotations.NotNull;

final class MonitorProfilingAction extends PopupToolItem {

  public MonitorProfilingAction(@NotNull ToolbarPanel toolbar) {
    super(toolbar);
  }

  @Override
  public void perform(@NotNull DataContext context) {
    // The toolbar flag decides the direction, so a click always reverses the state the icon shows.
    if (toolbar.hasFlag(FlagNames.MONITOR_PROFILING)) {
      runInSession(session::stopMonitorProfiling);
    } else {
      runInSession(session::startMonitorProfiling);
    }
  }

  @Override
  public void prepare(@NotNull DataContext context) {
    setEnabled(session.isConnected());
    final Icons icons = getIcons();
    if (toolbar.hasFlag(FlagNames.MONITOR_PROFILING)) {
      setIcon(icons.monitorProfilingActiveIcon);
    } else {
      setIcon(icons.monitorProfilingIcon);
    }
  }

  @NotNull
  @Override
  public MonitorProfilingPanel createPopup() {
    return new MonitorProfilingPanel(toolbar);
  }

  static final class MonitorProfilingPanel extends CapturePanel {
    @NotNull
    private final LabeledField titledPanel;

    public MonitorProfilingPanel(@NotNull ToolbarPanel toolbar) {
      super(toolbar);

      PanelBuilder builder = new PanelBuilder();

      titledPanel = new LabeledField(toolbar.application.getIcons(), "", builder, HelpTopics.AgentTopics.MONITOR_PROFILING);
      builder.addLine("Find thread synchronization issues (waiting, blocking).");
      add(titledPanel);
    }

    @Override
    protected void refreshContents() {
      if (context.hasFlag(FlagNames.MONITOR_PROFILING)) {
        titledPanel.setTitle("Stop Monitor Profiling");
      } else {
        titledPanel.setTitle("Start Monitor Profiling");
      }
    }
  }
}
