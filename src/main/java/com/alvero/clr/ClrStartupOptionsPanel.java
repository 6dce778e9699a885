/*
 * A Swing panel that edits a shared AgentOptions object for .NET startup. loadOptions copies the
 * options into the check boxes, combo, spinner and text field; saveOptions writes them back by
 * removing each option it owns and adding it again from the controls. The high-level check box
 * differs: it edits the options at once on each click. Listeners keep the controls consistent, so
 * CPU tracing mode cannot stay selected while tracing is disabled, and the allocation detail
 * controls are enabled only when both allocation boxes are checked. The advanced dialog and the
 * revert action both change the options and then reload the panel from them.
 */
package com.alvero.clr;

import com.alvero.serverconfig.AgentOptions;
import com.alvero.ui.Anchor;
import com.alvero.ui.SwingUtils;
import com.alvero.ui.ComboBox;
import com.alvero.ui.Fill;
import com.alvero.ui.GridBagPanelBuilder;
import com.alvero.ui.GridConstraints;
import com.alvero.ui.Icons;
import com.alvero.ui.PanelBuilder;
import com.alvero.ui.Spacing;
import com.alvero.ui.ActionButton;
import com.alvero.ak.actions.ToolbarAction;
import com.alvero.ak.context.DataContext;
import com.alvero.util.StringUtils;
import com.alvero.util.MessageDialogs;

import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ClrStartupOptionsPanel extends JPanel {
  /**
   * Vertical gap between sections, scaled by Spacing.
   */
  private static final int gapSize = Spacing.scale(1.0d);

  /**
   * Combo items, compared with == throughout; this relies on the combo handing back these same
   * String instances.
   */
  private static final String NONE_MODE_LABEL = "None (can be started later)";
  private static final String SAMPLING_MODE_LABEL = "CPU sampling";
  private static final String TRACING_MODE_LABEL = "CPU tracing";

  /**
   * Shared options object, edited in place; the caller reads it after saveOptions.
   */
  private final @NotNull AgentOptions options;

  private final @NotNull JCheckBox cpuTracingBox;
  private final @NotNull ComboBox<String> cpuModeCombo;

  private final @NotNull JCheckBox allocationBox;
  private final @NotNull JCheckBox allocationLimitBox;
  private final @NotNull JLabel recordEachLabel;
  private final @NotNull JSpinner recordEachSpinner;
  private final @NotNull JLabel minSizeLabel;
  private final @NotNull JTextField minSizeField;
  private final @NotNull JLabel objectSuffixLabel;
  private final @NotNull JLabel bytesLabel;

  /**
   * Null when the constructor is told not to show child processes; every use checks for null.
   */
  private final @Nullable JCheckBox childProcessBox;
  private final @NotNull JCheckBox highLevelBox;

  public ClrStartupOptionsPanel(@NotNull AgentOptions options, boolean showChildProcesses, @NotNull Icons icons) {
    super(new GridBagLayout());

    this.options = options;

    GridBagPanelBuilder builder = new GridBagPanelBuilder(1);
    builder.add(SwingUtils.createTitle("Profiler startup options"));

    this.cpuTracingBox = SwingUtils.createCheckBox("Enable CPU tracing{C}");
    // Unchecking tracing while the combo shows tracing resets the mode to None quietly, so the
    // combo never keeps a choice that is no longer allowed.
    this.cpuTracingBox.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        if (!ClrStartupOptionsPanel.this.cpuTracingBox.isSelected() &&
            ClrStartupOptionsPanel.this.cpuModeCombo.getSelectedItem() == TRACING_MODE_LABEL) {
          ClrStartupOptionsPanel.this.cpuModeCombo.setSelectedItem(NONE_MODE_LABEL);
        }
      }
    });
    builder.add(this.cpuTracingBox).setInsetBottom(gapSize);
    SwingUtils.addLabelsForToggle(
      builder,
      this.cpuTracingBox,
      new String[]{"Adds overhead. If disabled, only CPU sampling will be available."}
    );

    this.cpuModeCombo = SwingUtils.createComboBox(new String[]{
      NONE_MODE_LABEL,
      SAMPLING_MODE_LABEL,
      TRACING_MODE_LABEL
    });
    // Selecting tracing while tracing is disabled is undone to None; the warning appears only
    // while the panel is showing, so changes made before display stay silent.
    SwingUtils.onSelectionChange(this.cpuModeCombo, () -> {
      if (!this.cpuTracingBox.isSelected() && this.cpuModeCombo.getSelectedItem() == TRACING_MODE_LABEL) {
        this.cpuModeCombo.setSelectedItem(NONE_MODE_LABEL);
        if (ClrStartupOptionsPanel.this.isShowing()) {
          MessageDialogs.showWarning(
            "You cannot choose CPU tracing because it is disabled.\nEither enable CPU tracing or choose CPU sampling.");
        }
      }
    });
    GridBagPanelBuilder cpuModeBuilder = new GridBagPanelBuilder(2);
    cpuModeBuilder.add(SwingUtils.createLabel("CPU profiling on startup: {n}", this.cpuModeCombo));
    cpuModeBuilder.add(this.cpuModeCombo);
    builder.add(cpuModeBuilder.createPanel()).setInsetBottom(gapSize);

    this.allocationBox = SwingUtils.createCheckBox("Enable allocation recording{a}");
    this.allocationBox.addActionListener(e -> ClrStartupOptionsPanel.this.updateAllocationControls());
    builder.add(this.allocationBox).setInsetBottom(gapSize);
    SwingUtils.addLabelsForToggle(builder, this.allocationBox, new String[]{"Adds overhead."});

    this.allocationLimitBox = SwingUtils.createCheckBox("Start with allocation recording{S}");
    this.allocationLimitBox.addActionListener(e -> ClrStartupOptionsPanel.this.updateAllocationControls());
    // Indented by one check box width so it reads as a child of the allocation box.
    builder.add(this.allocationLimitBox)
      .setInsetBottom(Spacing.scale(1.0d))
      .setInsetLeft(SwingUtils.getCheckBoxWidth(this.allocationBox));

    GridBagPanelBuilder allocBuilder = new GridBagPanelBuilder(1);
    this.recordEachLabel = SwingUtils.createPlainLabel("Record each ");
    // Default 10, range 0 to 1,000,000 in steps of 10; the width is fixed at 100 and the natural
    // height is kept.
    this.recordEachSpinner = new JSpinner(new SpinnerNumberModel(10, 0, 1000000, 10));
    this.recordEachSpinner.setPreferredSize(new Dimension(100, this.recordEachSpinner.getPreferredSize().height));
    this.objectSuffixLabel = SwingUtils.createPlainLabel(" -th object");
    GridBagPanelBuilder recordBuilder = new GridBagPanelBuilder(3);
    recordBuilder.add(this.recordEachLabel);
    recordBuilder.add(this.recordEachSpinner);
    recordBuilder.add(this.objectSuffixLabel);
    allocBuilder.add(recordBuilder.createPanel());

    this.minSizeLabel = SwingUtils.createPlainLabel("Record each object of size not less than ");
    this.minSizeField = SwingUtils.createTextField(7);
    this.minSizeField.setHorizontalAlignment(SwingUtilities.RIGHT);
    this.bytesLabel = SwingUtils.createPlainLabel(" bytes");
    GridBagPanelBuilder sizeBuilder = new GridBagPanelBuilder(3);
    sizeBuilder.add(this.minSizeLabel);
    sizeBuilder.add(this.minSizeField);
    sizeBuilder.add(this.bytesLabel);
    allocBuilder.add(sizeBuilder.createPanel()).setInsetBottom(gapSize);

    // Indented by two check box widths, one level deeper than the limit box.
    builder
      .add(allocBuilder.createPanel())
      .setInsetBottom(Spacing.scale(1.0d))
      .setInsetLeft(SwingUtils.getCheckBoxWidth(this.allocationLimitBox) +
                  SwingUtils.getCheckBoxWidth(this.allocationBox));

    GridBagPanelBuilder highLevelBuilder = new GridBagPanelBuilder(1);
    this.highLevelBox = SwingUtils.createCheckBox("High level profiling {H}");
    // Unlike the other controls, this writes to the options at once: unchecking adds
    // probe_disable=* and checking removes it, and saveOptions never touches that option.
    this.highLevelBox.addActionListener(e -> {
      if (ClrStartupOptionsPanel.this.highLevelBox.isSelected()) {
        ClrStartupOptionsPanel.this.options.removeOption("probe_disable=*");
      } else {
        ClrStartupOptionsPanel.this.options.addOption("probe_disable=*");
      }
    });
    highLevelBuilder.add(this.highLevelBox);
    SwingUtils.addLabelsForToggle(highLevelBuilder, this.highLevelBox,
                                  new String[]{"Profile Web and SQL requests, I/O operations. Un-select to minimize profiling overhead."});
    builder.add(highLevelBuilder.createPanel()).setInsetBottom(gapSize);

    if (showChildProcesses) {
      this.childProcessBox = SwingUtils.createCheckBox("Profile child .NET processes{d}");
      builder.add(this.childProcessBox).setInsetBottom(gapSize);
    } else {
      this.childProcessBox = null;
    }

    // Saves first so the dialog starts from what is on screen. On confirm, the options are
    // replaced by the dialog's joined string and the panel is reloaded; on cancel the just-saved
    // state stays.
    ActionButton advancedButton = new ActionButton("Advanced startup options...", null, "Specify advanced startup options", e -> {
      saveOptions();
      StartupOptionsPanel panel = new StartupOptionsPanel(options, icons);

      if (!panel.showDialog("Startup Options").isConfirmed()) return;

      options.resetOptions(panel.getOptions().joinOptions());
      loadOptions();
    });

    builder.add(new PanelBuilder().addComponent(advancedButton)).setInsetBottom(gapSize);
    builder.addSmallGap();
    add(builder.createPanel(), new GridConstraints(0, 0, 1, 1, 1.0d, 1.0d, Anchor.NORTHWEST, Fill.NONE));
    // Fills the controls only once every control and listener exists, since loadOptions touches
    // all of them.
    loadOptions();
  }

  private void loadOptions() {
    this.cpuTracingBox.setSelected(this.options.isTracingEnabled());

    // Sampling wins when both mode options are present, and tracing is shown only when tracing is
    // also enabled; otherwise None is shown, so a loaded state never trips the combo listener's
    // revert.
    if (this.options.hasOption("sampling")) {
      this.cpuModeCombo.setSelectedItem(SAMPLING_MODE_LABEL);
    } else if (this.options.hasOption("tracing") && this.options.isTracingEnabled()) {
      this.cpuModeCombo.setSelectedItem(TRACING_MODE_LABEL);
    } else {
      this.cpuModeCombo.setSelectedItem(NONE_MODE_LABEL);
    }

    this.allocationBox.setSelected(this.options.isAllocEnabled());

    boolean alloc = false;

    // A negative alloceach means unset and shows the default 10; a zero size limit means unset and
    // shows 4096. The limit box is checked when either value was set; e.g. alloceach=5 with no
    // size limit checks it and shows 5 and 4096.
    int alloceach = this.options.getAllocEach();
    if (alloceach >= 0) {
      alloc = true;
      this.recordEachSpinner.setValue(alloceach);
    } else {
      this.recordEachSpinner.setValue(10);
    }

    if (this.options.getAllocSizeLimit() != 0) {
      alloc = true;
      this.minSizeField.setText(Integer.toString(this.options.getAllocSizeLimit()));
    } else {
      this.minSizeField.setText(Integer.toString(4096));
    }

    this.allocationLimitBox.setSelected(alloc);
    updateAllocationControls();

    // When other probe options exist, the high-level box is disabled and its checked state left as
    // it was; otherwise it is checked unless probe_disable=* is present.
    if (this.options.hasProbeOption()) {
      this.highLevelBox.setEnabled(false);
    } else {
      this.highLevelBox.setEnabled(true);
      if (this.options.hasOption("probe_disable=*")) {
        this.highLevelBox.setSelected(false);
      } else {
        this.highLevelBox.setSelected(true);
      }
    }

    if (this.childProcessBox != null) {
      this.childProcessBox.setSelected(this.options.isRecursive());
    }
  }

  public final void saveOptions() {
    // Each owned option is removed before being re-added from the controls, so repeated saves do
    // not stack copies.
    this.options.removeOption("disabletracing");
    if (!this.cpuTracingBox.isSelected()) {
      this.options.addOption("disabletracing");
    }

    this.options.removeOption("tracing");
    this.options.removeOption("sampling");
    if (this.cpuModeCombo.getSelectedItem() == SAMPLING_MODE_LABEL) {
      this.options.addOption("sampling");
    } else if (this.cpuModeCombo.getSelectedItem() == TRACING_MODE_LABEL) {
      this.options.addOption("tracing");
    }

    this.options.removeOptionsWithPrefix("alloceach=");
    this.options.removeOptionsWithPrefix("allocsizelimit=");
    this.options.removeOption("disablealloc");

    // With allocation on and the limit box checked, alloceach comes from the spinner, and
    // allocsizelimit is written only when the field parses to a positive number; e.g. "abc" or
    // "-5" write no size limit. With allocation on and the limit box clear, neither is written;
    // with allocation off, disablealloc is written.
    if (this.allocationBox.isSelected()) {
      if (this.allocationLimitBox.isSelected()) {
        this.options.addOption("alloceach=" + SwingUtils.commitAndGetValue(this.recordEachSpinner));

        int limit = StringUtils.parseIntOrDefault(this.minSizeField.getText(), 0);

        if (limit > 0) {
          this.options.addOption("allocsizelimit=" + limit);
        }
      }
    } else {
      this.options.addOption("disablealloc");
    }

    this.options.removeOption("recursive");
    if (this.childProcessBox != null && this.childProcessBox.isSelected()) {
      this.options.addOption("recursive");
    }
  }

  /**
   * The same rule the combo listener enforces; returns null when the panel is valid.
   */
  public final String getValidationError() {
    if (!this.cpuTracingBox.isSelected() && this.cpuModeCombo.getSelectedItem() == TRACING_MODE_LABEL) {
      return "You cannot choose CPU tracing because it is disabled.\nEither enable CPU tracing or choose CPU sampling.";
    }

    return null;
  }

  /**
   * The limit box follows the allocation box, while the six detail controls need both boxes
   * checked.
   */
  private void updateAllocationControls() {
    boolean enabled = this.allocationBox.isSelected();
    this.allocationLimitBox.setEnabled(enabled);

    enabled = enabled && this.allocationLimitBox.isSelected();
    this.recordEachLabel.setEnabled(enabled);
    this.recordEachSpinner.setEnabled(enabled);
    this.objectSuffixLabel.setEnabled(enabled);

    this.minSizeLabel.setEnabled(enabled);
    this.minSizeField.setEnabled(enabled);
    this.bytesLabel.setEnabled(enabled);
  }

  public ToolbarAction createRevertAction() {
    return new ToolbarAction() {
      {
        setText2("Revert to Default Startup Options");
        setOwnSized(true);
      }

      @Override
      public void perform(@NotNull DataContext dataContext) {
        // Resets the options to an empty string and reloads, so every control shows what
        // loadOptions derives from empty options.
        ClrStartupOptionsPanel.this.options.resetOptions("");
        ClrStartupOptionsPanel.this.loadOptions();
      }
    };
  }
}
