/*
 * Builds a Swing panel for editing the profiler's startup options, keeping checkboxes for
 * well-known options, a free-text comma-separated field and an AgentOptions model in step.
 * Checkbox actions edit optionsBuilder and then write its joined text back into the field through
 * resetOptions. Text changes in the field run refreshState, which reparses the text into
 * optionsBuilder, validates it through Natives, shows or clears the warning and sets every
 * checkbox from the parsed options. A JVM bitness chooser is added only when SetupSupport reports
 * support, and its title follows the server type given to setServerType.
 */
package com.alvero.ak.connectivity;

import com.alvero.Natives;
import com.alvero.actions.HelpAction;
import com.alvero.serverconfig.AgentOptions;
import com.alvero.serverconfig.SetupSupport;
import com.alvero.serverconfig.ServerType;
import com.alvero.ui.Anchor;
import com.alvero.ui.SwingUtils;
import com.alvero.ui.FallbackIcon;
import com.alvero.ui.Fill;
import com.alvero.ui.GridConstraints;
import com.alvero.ui.HelpTopics;
import com.alvero.ui.Icons;
import com.alvero.ui.PanelBuilder;
import com.alvero.ui.Spacing;

import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Shows various agent options with individual option checkboxes on top of
 * the textfield appearing always.
 */
class ProfilerOptionsPanel extends JPanel {
  /**
   * String representing default startup agent options.
   */
  @NotNull
  static final String DEFAULT_OPTIONS;
  static {
    // Once refreshState parses these defaults, Delay and High level profiling start checked, while
    // stack trace telemetry and exception profiling start unchecked.
    AgentOptions def = new AgentOptions();
    def.addOption("disablestacktelemetry");

    def.addOption("exceptions=disable");

    def.addOption("delay=10000");

    DEFAULT_OPTIONS = def.joinOptions();
  }

  /** Icons; the error icon marks an invalid option. */
  @NotNull
  private final Icons icons;
  /** Text field for user options.  */
  @NotNull
  private final JTextField optionsField;
  /** Label displaying warnings.  */
  @NotNull
  private final PanelBuilder warningLabel;
  /** Holder of individual option checkboxes.  */
  @NotNull
  private final OptionGroup<ProfilingOption> optionsGroup;
  /**  32/64-Bit chooser.  */
  @Nullable
  final RadioGroupPanel<Boolean>
      bitnessChooser;
  /**
   * Agent options kept in sync with the text field and the checkboxes.
   */
  @NotNull AgentOptions optionsBuilder;

  /**
   * Until setServerType is called and refreshState runs again, the bitness title reads
   * "Application's JVM bitness".
   */
  @NotNull
  private ServerType serverType = ServerType.GENERIC;

  /**
   * Keys that identify each checkbox in optionsGroup; the action listener and refreshState map
   * each one to its agent option text.
   */
  private enum ProfilingOption {
    DELAY,
    STACK_TRACE_TELEMETRY,
    EXCEPTIONS_PROFILING,
    PROBES,
  }

  public ProfilerOptionsPanel(@NotNull Icons icons) {
    super(new GridBagLayout());

    this.icons = icons;
    // The model holds the defaults from here on, but the text field stays empty until resetOptions
    // runs at the end of the constructor.
    this.optionsBuilder = new AgentOptions(DEFAULT_OPTIONS);

    GridConstraints cs;

    // Each add takes the current row and then increments it, so components stack downward; without
    // the bitness chooser, the section label lands on row 0.
    int row = 0;

    if (SetupSupport.isSupported()) {
      bitnessChooser = new RadioGroupPanel<Boolean>("JVM bitness");
      bitnessChooser.addOption("64-Bit{6}", true);
      bitnessChooser.addOption("32-Bit{3}", false);
      cs = new GridConstraints(
          0,
          row++,
          1,
          1,
          1,
          0,
          Anchor.WEST,
          Fill.HORIZONTAL,
          new Insets(0, 0, Spacing.scale(1.5), 0));
      add(bitnessChooser, cs);
    }
    else
      bitnessChooser = null;

    cs = new GridConstraints(
        0,
        row++,
        2,
        1,
        1,
        0,
        Anchor.WEST,
        Fill.NONE,
        new Insets(0, 0, 10, 0)
    );
    add(SwingUtils.createSectionLabel(
        "Profiler startup options"), cs);

    // checkboxes for well-known options
    optionsGroup = new OptionGroup<ProfilingOption>();
    String unselectHint = "Un-select this option to minimize profiling overhead.";
    optionsGroup.addOption(
        "High level profiling{H}",
        ProfilingOption.PROBES,
        "Profile JSP/Servlet, SQL and non-SQL database requests, JPA calls, I/O operations and more.",
        "Un-select this option for production Java EE servers to minimize profiling overhead."
    );
    optionsGroup.addOption(
        "Stack trace telemetry{S}",
        ProfilingOption.STACK_TRACE_TELEMETRY,
        "Collect thread stack and status information.",
        "Un-select this option to minimize profiling overhead."
    );
    optionsGroup.addOption(
        "Exception profiling{E}",
        ProfilingOption.EXCEPTIONS_PROFILING,
        "Enable exception events in the JVM and immediately start exception profiling.",
        "Un-select this option to minimize profiling overhead."
    );
    optionsGroup.addOption(
        "Delay{D}",
        ProfilingOption.DELAY,
        "Postpone start of telemetry collection to ensure the server successfully starts" +
        " with the profiler."
    );
    // The listener rebuilds every mapped option from the state of all four checkboxes, not only
    // the one that changed. Unchecking Delay removes any delay= option, whatever its value.
    optionsGroup.addActionListener(e -> {
      if (optionsGroup.isSelected(ProfilingOption.DELAY)) {
        optionsBuilder.setOption("delay=10000");
      } else {
        optionsBuilder.removeOptionsWithPrefix("delay=");
      }
      // Both branches drop disableexceptiontelemetry, so after any checkbox action the disabled
      // state is written only as exceptions=disable. refreshState treats either form as disabled.
      if (optionsGroup.isSelected(ProfilingOption.EXCEPTIONS_PROFILING)) {
        optionsBuilder.removeOption("disableexceptiontelemetry");
        optionsBuilder.removeOption("exceptions=disable");
      } else {
        optionsBuilder.removeOption("disableexceptiontelemetry");
        optionsBuilder.addOption("exceptions=disable");
      }
      if (optionsGroup.isSelected(ProfilingOption.STACK_TRACE_TELEMETRY))
        optionsBuilder.removeOption("disablestacktelemetry");
      else
        optionsBuilder.addOption("disablestacktelemetry");

      if (optionsGroup.isSelected(ProfilingOption.PROBES))
        optionsBuilder.removeOption("probe_disable=*");
      else
        optionsBuilder.addOption("probe_disable=*");

      // Writes the updated model back into the field, which is what the user sees and what
      // refreshState later reparses.
      resetOptions();
    });
    cs = new GridConstraints(
        0,
        row++,
        2, // spans
        1,
        0, // no extra horizontal space
        0,
        Anchor.WEST,
        Fill.NONE,
        new Insets(0, 0, 0, 0)
    );
    add(optionsGroup, cs);

    // help
    {
      PanelBuilder help = new PanelBuilder();
      help.addText("Comma-separated list of startup options. Add any additional ");
      help.addComponent(HelpAction.createHelpAction(
          HelpTopics.STARTUP_OPTIONS,
          null,
          "startup options"));
      help.addText(" here:");

      cs = new GridConstraints(
          0,
          row++,
          1,
          1,
          0, // no horizontal space needed
          0,
          Anchor.WEST,
          Fill.NONE,
          new Insets(Spacing.scale(1.5), 0, 0, 0)
      );
      add(help, cs);
    }

    // text field
    {
      optionsField = SwingUtils.createTextField(5);
      cs = new GridConstraints(
          0,
          row++,
          2, // spans
          1,
          1,
          0,
          Anchor.WEST,
          Fill.HORIZONTAL,
          new Insets(Spacing.scale(0.5), 0, 0, 0)
      );
      add(optionsField, cs);

      SwingUtils.onTextChange(
          optionsField,
          this::refreshState);
    }

    // warning label
    {
      warningLabel = new PanelBuilder();

      // Row is not incremented because the warning label is the last component.
      cs = new GridConstraints(
          0,
          row,
          2, // spans
          1,
          0, // no extra horizontal space
          0,
          Anchor.WEST,
          Fill.NONE,
          new Insets(Spacing.scale(0.5), 0, 0, 0)
      );
      add(warningLabel, cs);
    }

    // refreshState reads the model from the field, so the field must already hold the default text
    // when it runs.
    resetOptions();
    refreshState();
  }

  /**
   * Treats the trimmed field text as the source of truth. It reparses that text into
   * optionsBuilder, then updates the bitness title, the warning line and the checkboxes from it.
   */
  void refreshState() {
    String options = getOptionsText();
    optionsBuilder.resetOptions(options);

    // title
    if (bitnessChooser != null) {
      String title;
      if (serverType == ServerType.GENERIC) {
        title = "Application's JVM bitness";
      } else {
        title = serverType.myName + " JVM bitness";
      }
      bitnessChooser.titleLabel.setText(title);
    }

    // validation warning label
    warningLabel.reset();

    // An empty result means the options are valid; any other text is shown after the error icon.
    String error = Natives.validateStartupOptions(options);
    if (!error.isEmpty()) {
      warningLabel.addIcon(icons.errorIcon);
      warningLabel.appendGap(5);
      warningLabel.addText("Invalid option: " + error);
    } else {
      warningLabel.addIcon(FallbackIcon.EMPTY);
    }

    // checkboxes
    optionsGroup.setSelected(ProfilingOption.DELAY, optionsBuilder.hasOption("delay="));
    // Checked only when neither disabling form is present: either "exceptions=disable" alone or
    // "disableexceptiontelemetry" alone unchecks it.
    optionsGroup.setSelected(ProfilingOption.EXCEPTIONS_PROFILING, !optionsBuilder.hasOption("exceptions=disable") && !optionsBuilder.hasOption("disableexceptiontelemetry"));
    optionsGroup.setSelected(ProfilingOption.STACK_TRACE_TELEMETRY, ! optionsBuilder.hasOption("disablestacktelemetry"));

    // probe setting
    optionsGroup.setOptionEnabled(ProfilingOption.PROBES, ! optionsBuilder.hasProbeOption());
    optionsGroup.setSelected(ProfilingOption.PROBES, ! optionsBuilder.hasOption("probe_disable=*"));

    // layout
    JComponent parent = (JComponent) warningLabel.getParent();
    warningLabel.revalidate();
    parent.validate();
    parent.repaint();
  }

  final String getOptionsText() {
    return optionsField.getText().trim();
  }

  void resetOptions() {
    optionsField.setText(optionsBuilder.joinOptions());
  }

  /**
   * Does not refresh on its own; the bitness title changes on the next refreshState call.
   */
  void setServerType(@NotNull ServerType value) {
    serverType = value;
  }
}
