/*
 * Toolbar popup item that starts or stops CPU profiling. When the toolbar reports the 4108L flag,
 * perform stops profiling. Otherwise it maps the radio button chosen in the popup to a flag value
 * and an options string and passes both to session.startProfiling, showing the instrumenting
 * dialog first for tracing and call counting. Each radio button is bound to a
 * SamplingSettingsPanel setting name as it is created. refreshContents locks every choice and
 * setting while profiling runs and selects the mode found in the session flags.
 */
package com.alvero.ak.actions2;

import com.alvero.api.Controller;
import com.alvero.controller.FlagNames;
import com.alvero.ak.context.DataContext;
import com.alvero.ui.AgentSettings;
import com.alvero.ui.Anchor;
import com.alvero.ui.Fill;
import com.alvero.ui.GridBagPanelBuilder;
import com.alvero.ui.GridConstraints;
import com.alvero.ui.HelpTopics;
import com.alvero.ui.Icons;
import com.alvero.ui.PanelBuilder;
import com.alvero.ui.SeparatorLine;
import com.alvero.ui.Spacing;
import com.alvero.ui.SwingUtils;

import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import org.jetbrains.annotations.NotNull;

final class CpuProfilingAction extends PopupToolItem {
  public CpuProfilingAction(@NotNull ToolbarPanel toolbar) {
    super(toolbar);
  }

  @Override
  public void perform(@NotNull DataContext context) {
    if (toolbar.hasFlag(4108L)) {
      runInSession(session::stopCpuProfiling);
    } else {
      CpuProfilingPanel panel = (CpuProfilingPanel) getPopup();
      boolean tracing = panel.tracingButton.isSelected();
      boolean callCounting = panel.callCountingButton.isSelected();

      final long flags;
      final String options;
      // The branches are tested in order, and plain sampling with flags 4L is the fallback when
      // none of the first four buttons is selected.
      if (tracing) {
        flags = 12L;
        options = AgentSettings.loadSettingsWithoutFilters();
      } else if (callCounting) {
        flags = 4100L;
        options = null;
      } else if (panel.asyncSamplingButton.isSelected()) {
        flags = 131076L;
        options = AgentSettings.loadSamplingSettings();
      } else if (panel.asyncPeriodicButton.isSelected()) {
        flags = 262148L;
        options = AgentSettings.loadSamplingSettings();
      } else {
        flags = 4L;
        options = AgentSettings.loadSamplingSettings();
      }

      // Only the two instrumenting modes show the dialog, labelled by mode. The sampling variants
      // go straight to the session.
      if (tracing || callCounting) {
        String label = tracing ? "CPU tracing" : "call counting";
        toolbar.showInstrumentingDialog(label);
      }

      // flags and options are final and assigned on every branch, so the lambda can capture them.
      runInSession(() -> session.startProfiling(flags, options));
    }
  }

  @NotNull
  @Override
  public CpuProfilingPanel createPopup() {
    return new CpuProfilingPanel(toolbar);
  }

  @Override
  public void prepare(@NotNull DataContext context) {
    // The button is enabled only while connected, and the icon follows the same 4108L test that
    // perform uses.
    setEnabled(session.isConnected());
    Icons icons = getIcons();
    if (toolbar.hasFlag(4108L)) {
      setIcon(icons.cpuProfilingActiveIcon);
    } else {
      setIcon(icons.cpuProfilingIcon);
    }
  }

  /**
   * Popup contents: a column of five exclusive mode buttons, a separator and the sampling settings
   * panel, wrapped in a titled LabeledField.
   */
  static final class CpuProfilingPanel extends CapturePanel {
    private final JRadioButton samplingButton;
    private final JRadioButton asyncSamplingButton;
    private final JRadioButton asyncPeriodicButton;
    private final JRadioButton tracingButton;
    private final JRadioButton callCountingButton;
    private final LabeledField titledPanel;
    private final SamplingSettingsPanel configBinder;

    public CpuProfilingPanel(@NotNull ToolbarPanel toolbar) {
      super(toolbar);

      // The settings panel must exist before any createRadioButton call below, because each button
      // is bound through it.
      configBinder = new SamplingSettingsPanel(toolbar.application.getIcons());

      ButtonGroup buttonGroup = new ButtonGroup();

      samplingButton = createRadioButton("Sampling", "sampling", buttonGroup);
      tracingButton = createRadioButton("Tracing", "tracing", buttonGroup);

      GridConstraints gbc;

      asyncSamplingButton = createRadioButton("Async. sampling", "asyncSamplingCpu", buttonGroup);
      asyncPeriodicButton = createRadioButton("Async. periodic", "asyncSamplingPeriodic", buttonGroup);

      callCountingButton = createRadioButton("Call counting", "callCounting", buttonGroup);

      // Sampling is the default choice.
      samplingButton.setSelected(true);

      GridBagPanelBuilder cpuProfilingButtonsBuilder = new GridBagPanelBuilder();

      {
        // The buttons are stacked with a scaled bottom gap and followed by a vertical spacer.
        final int gap = Spacing.scale(1.0);

        cpuProfilingButtonsBuilder.addHorizontal(samplingButton).setInsetBottom(gap);
        cpuProfilingButtonsBuilder.addHorizontal(asyncSamplingButton).setInsetBottom(gap);
        cpuProfilingButtonsBuilder.addHorizontal(asyncPeriodicButton).setInsetBottom(gap);
        cpuProfilingButtonsBuilder.addHorizontal(tracingButton).setInsetBottom(gap);
        cpuProfilingButtonsBuilder.addHorizontal(callCountingButton).setInsetBottom(gap);

        cpuProfilingButtonsBuilder.addVerticalSpacer();
      }

      JPanel contents = new JPanel(new GridBagLayout());

      // The buttons, the separator and the settings take columns 0 to 2. Scaled insets put equal
      // space on each side of the separator.
      gbc = new GridConstraints(0, 0, 1, 1, 0, 0, Anchor.CENTER, Fill.VERTICAL, new Insets(0, 0, 0, Spacing.scale(1.0)));
      contents.add(cpuProfilingButtonsBuilder.createPanel(), gbc);

      gbc = new GridConstraints(1, 0, 1, 1, 0, 0, Anchor.CENTER, Fill.VERTICAL);
      contents.add(new SeparatorLine(), gbc);

      gbc = new GridConstraints(2, 0, 1, 1, 0, 0, Anchor.CENTER, Fill.VERTICAL, new Insets(0, Spacing.scale(1.0), 0, 0));
      contents.add(configBinder, gbc);

      PanelBuilder builder = new PanelBuilder();

      titledPanel = new LabeledField(toolbar.application.getIcons(), "", builder, HelpTopics.CPU_PROFILING);
      builder.addComponent(contents, true);

      add(titledPanel);
    }

    @NotNull
    JRadioButton createRadioButton(@NotNull String label, @NotNull String settingName, @NotNull ButtonGroup group) {
      JRadioButton button = SwingUtils.createRadioButton(label);

      configBinder.bindRadioButton(button, settingName);
      group.add(button);

      return button;
    }

    @Override
    protected void refreshContents() {
      final long flags = context.getFlags();
      if (Controller.isCpuProfiling(flags)) {
        titledPanel.setTitle("Stop CPU Profiling");
        samplingButton.setEnabled(false);
        asyncSamplingButton.setEnabled(false);
        asyncPeriodicButton.setEnabled(false);
        tracingButton.setEnabled(false);
        callCountingButton.setEnabled(false);

        // Tracing is checked first, then the sampling variants, each button set from its own flag
        // test, and anything else is shown as call counting.
        if (Controller.isTracing(flags)) {
          tracingButton.setSelected(true);
        } else if (FlagNames.isSampling(flags)) {
          samplingButton.setSelected(FlagNames.isRegularSampling(flags));
          asyncSamplingButton.setSelected(FlagNames.isAsyncSampling(flags));
          asyncPeriodicButton.setSelected(FlagNames.isAsyncPeriodicSampling(flags));
        } else {
          callCountingButton.setSelected(true);
        }

        // The sampling settings are locked along with the buttons so they can't be changed
        // mid-run.
        configBinder.setControlsEnabled(false);
      } else {
        titledPanel.setTitle("Start CPU Profiling");
        samplingButton.setEnabled(true);
        asyncSamplingButton.setEnabled(true);
        asyncPeriodicButton.setEnabled(true);
        tracingButton.setEnabled(true);
        callCountingButton.setEnabled(true);

        configBinder.setControlsEnabled(true);
      }
    }
  }
}
