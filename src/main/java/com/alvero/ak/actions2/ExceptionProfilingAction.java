/*
 * Toolbar popup item that toggles exception profiling. perform first asks ExceptionsPanel whether
 * exception profiling is available in the session. A non-null answer is shown as an info message,
 * and nothing is started or stopped. Otherwise the tracking state reported by the toolbar chooses
 * stop or start, and prepare uses the same test for the icon.
 */
package com.alvero.ak.actions2;

import com.alvero.ak.context.DataContext;
import com.alvero.ak.telemetry.ExceptionsPanel;
import com.alvero.ui.HelpTopics;
import com.alvero.ui.Icons;
import com.alvero.ui.PanelBuilder;
import com.alvero.util.MessageDialogs;

import org.jetbrains.annotations.NotNull;

final class ExceptionProfilingAction extends PopupToolItem {
  
  public ExceptionProfilingAction(@NotNull ToolbarPanel toolbar) {
    super(toolbar);
  }

  @Override
  public void perform(@NotNull DataContext context) {
    String unavailable = ExceptionsPanel.describeAvailability(session);
    // A null result means exception profiling is available.
    if (unavailable != null) {
      MessageDialogs.showInfo(unavailable);
      return;
    }
    if (toolbar.isTrackingActive()) {
      runInSession(session::stopExceptionProfiling);
    } else {
      runInSession(session::startExceptionProfiling);
    }
  }

  @Override
  public void prepare(@NotNull DataContext context) {
    setEnabled(session.isConnected());
    final Icons icons = getIcons();
    if (toolbar.isTrackingActive()) {
      setIcon(icons.exceptionProfilingActiveIcon);
    } else {
      setIcon(icons.exceptionProfilingIcon);
    }
  }

  @NotNull
  @Override
  public ExceptionProfilingPanel createPopup() {
    return new ExceptionProfilingPanel(toolbar);
  }

  static final class ExceptionProfilingPanel extends CapturePanel {
    @NotNull
    private final LabeledField titledPanel;

    public ExceptionProfilingPanel(@NotNull ToolbarPanel toolbar) {
      super(toolbar);

      PanelBuilder builder = new PanelBuilder();

      titledPanel = new LabeledField(toolbar.application.getIcons(), "", builder, HelpTopics.EXCEPTION_PROFILING);
      builder.addLine("Control exception profiling.");
      add(titledPanel);
    }

    @Override
    protected void refreshContents() {
      // The title reads the tracking state from the panel's context and names the action a click
      // would take.
      if (context.isTrackingActive()) {
        titledPanel.setTitle("Stop Exception Profiling");
      } else {
        titledPanel.setTitle("Start Exception Profiling");
      }
    }
  }
}
