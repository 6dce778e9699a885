/*
 * Lets the user choose a .NET executable, its arguments, a working directory and extra agent
 * startup options in a dialog, then launches the executable with profiling and opens a profiler
 * view once it connects. perform() checks agent registration and shows ExecutableDialog, which
 * persists its combo-box entries and options in settings under keys built from a prefix. The
 * dialog's onOk() validates the input, stores the options and queues launchApplication(). That
 * method starts the process in a cancelable progress task and polls the attach markers once a
 * second until a controller reports a session timestamp equal to the new pid.
 */
package com.alvero.actions;

import com.alvero.ak.actions.ToolbarAction;
import com.alvero.ak.actions2.CaptureLauncher;
import com.alvero.ak.context.DataContext;
import com.alvero.clr.ClrAgent;
import com.alvero.clr.ClrStartupOptionsPanel;
import com.alvero.component.SessionComponent;
import com.alvero.controller.ProfilerController;
import com.alvero.serverconfig.AgentOptions;
import com.alvero.settings.SettingsRegistry;
import com.alvero.settings.StringArraySetting;
import com.alvero.settings.StringSetting;
import com.alvero.ui.Anchor;
import com.alvero.ui.PageDialog;
import com.alvero.ui.DirectoryChooser;
import com.alvero.ui.Fill;
import com.alvero.ui.FormatSelector;
import com.alvero.ui.GridConstraints;
import com.alvero.ui.HelpTopics;
import com.alvero.ui.Icons;
import com.alvero.ui.ProgressTask;
import com.alvero.ui.SearchBarPanel;
import com.alvero.ui.SettingsController;
import com.alvero.ui.SwingUtils;
import com.alvero.util.AttachMarker;
import com.alvero.util.CommandLine;
import com.alvero.util.Environment;
import com.alvero.util.FileUtils;
import com.alvero.util.MathUtil;
import com.alvero.util.NetUtils;
import com.alvero.util.ProfilerException;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.filechooser.FileFilter;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ExecutableAction extends ToolbarAction {
  @NotNull
  private final SessionComponent context;
  /**
   * The session's CLR monitor. It checks agent registration and starts the profiled process.
   */
  @NotNull
  private final ClrAgent profiler;

  public ExecutableAction(@NotNull SessionComponent context) {
    this.context = context;
    this.profiler = context.getClrMonitor();

    setText2(".NET executable...");
    setDescription("Start .NET executable with profiling");
  }

  @Override
  public void perform(@NotNull DataContext dataContext) {
    // Registration is checked before the dialog is shown, so a failure here means the dialog never
    // appears.
    this.profiler.checkAgentRegistration();

    // The prefix "profile-clr-standalone" selects the settings keys, for example
    // "profile-clr-standalone.executables". null leaves the executable field without a preset
    // path, and true is passed on as enablePresets to the startup options panel.
    new ExecutableDialog("profile-clr-standalone", null, true).showDialog("Profile .NET Executable");
  }

  /**
   * Launch the specified application in a profiled state.
   * Show the profiler window after connecting to the application.
   */
  private void launchApplication(
      @NotNull String executable,
      @NotNull String args,
      @NotNull String workDir,
      @NotNull AgentOptions options
  ) {
    new ProgressTask("Starting Application...", 1, progress -> {
      progress.setCancelable(true);

      progress.setText("Launching " + executable);

      // The executable is inserted at index 0, so the command line is the executable followed by
      // the split argument list.
      final List<String> commandLine = CommandLine.splitArguments(args);
      commandLine.add(0, executable);
      // workDir may be empty here, since onOk() checks it only when it is non-empty.
      final long pid = profiler.startProfiledProcess(
          commandLine,
          workDir,
          options.joinOptionsOrPlaceholder()
      );
      // A pid of 0 is treated as a failed start, and the task ends with an error that names the
      // executable.
      if (pid == 0) {
        throw new ProfilerException("Cannot run " + executable);
      }

      progress.setText("Connecting to the profiled application");
      do {
        progress.checkCanceled();

        // A null result means the shared memory holding the markers could not be read. Failing
        // here keeps the loop from waiting forever.
        final AttachMarker markers[] = AttachMarker.readMarkers(1);
        if (markers == null) {
          throw new ProfilerException(
              "Cannot access shared memory to enumerate profiled processes");
        }

        for (final AttachMarker marker : markers) {
          final ProfilerController controller;
          try {
            controller = NetUtils.connectWithRetries(marker.port);
          }
          catch (Exception e) {
            // A connection failure on one marker only skips that marker. It is tried again on the
            // next pass.
            continue;
          }

          // The controller's session timestamp is compared with the pid returned above, which
          // picks the launched process out of all profiled processes.
          if (controller.getSessionTimestamp() == pid) {
            // The view is opened on the event dispatch thread, and return ends the progress task.
            EventQueue.invokeLater(() -> CaptureLauncher.openProfilerView(context, controller));
            return;
          }
        }

        // One-second pause between scans. checkCanceled() at the top of the loop is the user's way
        // out if the process never connects.
        MathUtil.sleep(1000);
      } while (true);
    });
  }

  /**
   * The main dialog fields can be prefilled with given data.
   */
  private final class ExecutableDialog extends PageDialog {
    /**
     * Persistent storage for extra startup options.
     */
    @NotNull
    private final StringSetting startupOptionsStore;
    /**
     * Stored combo-box entries.
     */
    @NotNull
    private final StringArraySetting executables;
    /**
     * Stored entries for the arguments combo box, under the key prefix + ".args".
     */
    @NotNull
    private final StringArraySetting arguments;
    /**
     * Stored entries for the working-directory combo box, under the key prefix + ".working-dirs".
     */
    @NotNull
    private final StringArraySetting workingDirectories;
    /**
     * Executable path to be initially displayed in the dialog.
     * May be {@code null}.
     */
    @Nullable
    private final String initialExecutable;
    /**
     * Panel where program arguments are to be edited.
     */
    @NotNull
    private final ExecutableFieldsPanel inputPanel;
    /**
     * Extra startup options to be prefilled in the dialog.
     */
    @NotNull
    private final AgentOptions startupOptions;
    /**
     * Panel where extra startup options are managed.
     */
    @NotNull
    private final ClrStartupOptionsPanel runtimeOptionsPanel;

    /**
     * Dialog panel displaying fields for specifying program arguments.
     */
    private final class ExecutableFieldsPanel extends JPanel {
      /**
       * A combo-box to select program executable.
       */
      @NotNull
      private final SearchBarPanel executableField;
      /**
       * A combo-box to select program arguments.
       */
      @NotNull
      private final FormatSelector argumentsField;
      /**
       * A combo-box to select working directory for the executable to be run.
       */
      @NotNull
      private final SearchBarPanel workingDirectoryField;

      /**
       * Class constructor.
       */
      public ExecutableFieldsPanel() {
        // Labels and fields are added in turn, each with its own GridConstraints. Only the fields
        // use Fill.HORIZONTAL.
        super(new GridBagLayout());

        // These three values are captured by both browse-button listeners below to build their
        // DirectoryChooser instances.
        final Icons icons = context.getIcons();
        final SettingsRegistry settings = context.getSettingsRegistry();
        final SettingsController settingsController = context.getSettingsController();

        // Program executable
        this.executableField =
            new SearchBarPanel(executables, initialExecutable);
        // The label is tied to the field's formatSelector, the same editor that onOk() reads the
        // executable path from.
        add(
            SwingUtils.createLabel("Path to program executable:{e}", this.executableField.formatSelector),
            new GridConstraints(
                0,
                0,
                2,
                1,
                0,
                0,
                Anchor.WEST,
                Fill.NONE,
                new Insets(0, 0, 3, 0)
            )
        );
        // Keeps the field's own preferred height but fixes its preferred width at 550. The other
        // two fields use the same width.
        this.executableField.setPreferredSize(
            new Dimension(
                550,
                this.executableField.getPreferredSize().height
            )
        );
        // The browse button opens a chooser. A selected file's path replaces the editor text,
        // which is what onOk() later validates.
        this.executableField.searchButton.addActionListener(event -> {
          final DirectoryChooser chooser =
              new DirectoryChooser(
                  DirectoryChooser.InstallDirKind.OTHER_DIR,
                  icons,
                  settings,
                  settingsController
              );
          chooser.setTitle("Choose Executable to Profile");
          final List<FileFilter> filters = new ArrayList<>(2);
          // The .exe filter is offered only on Windows. On other systems the accept-all filter is
          // the only choice.
          if (Environment.getInstance().isWindows()) {
            filters.add(
                new FileFilter() {
                  @Override
                  public boolean accept(File f) {
                    // Nonexistent entries are rejected and directories are accepted so the user
                    // can navigate. Other files pass only if their name ends in ".exe"; endsWith
                    // is case-sensitive, so "APP.EXE" does not match.
                    if (!f.exists()) {
                      return false;
                    }
                    if (f.isDirectory()) {
                      return true;
                    }
                    return f.getName().endsWith(".exe");
                  }

                  @Override
                  public String getDescription() {
                    return "Executable files (*.exe)";
                  }
                }
            );
          }
          // The accept-all filter is always added last, so on Windows the .exe filter is first in
          // the array.
          filters.add(
              chooser.getFileChooser().getAcceptAllFileFilter()
          );
          chooser.setFileFilters(filters.toArray(new FileFilter[0]));
          // The editor text changes only when showDialog returns true. Otherwise the field keeps
          // its previous value.
          if (chooser.showDialog("Choose")) {
            final String path = FileUtils.getPath(chooser.getSelectedFile());
            this.executableField.formatSelector.setEditorText(path);
          }
        });
        add(
            this.executableField,
            new GridConstraints(
                0,
                1,
                2,
                1,
                1,
                0,
                Anchor.WEST,
                Fill.HORIZONTAL,
                new Insets(0, 0, 10, 0)
            )
        );

        // Program arguments
        this.argumentsField = new FormatSelector(arguments, null);
        // The arguments field has no initial value (null) and no browse button. onOk() passes its
        // text on unchanged, as the args string.
        add(
            SwingUtils.createLabel("Program arguments:{m}", this.argumentsField),
            new GridConstraints(
                0,
                2,
                2,
                1,
                0,
                0,
                Anchor.WEST,
                Fill.NONE,
                new Insets(0, 0, 3, 0)
            )
        );
        this.argumentsField.setPreferredSize(
            new Dimension(
                550,
                this.argumentsField.getPreferredSize().height
            )
        );
        add(
            this.argumentsField,
            new GridConstraints(
                0,
                3,
                2,
                1,
                1,
                0,
                Anchor.WEST,
                Fill.HORIZONTAL,
                new Insets(0, 0, 10, 0)
            )
        );

        // Working directory
        this.workingDirectoryField =
            new SearchBarPanel(workingDirectories, null);
        add(
            SwingUtils.createLabel("Working directory:{W}", this.workingDirectoryField.formatSelector),
            new GridConstraints(
                0,
                4,
                2,
                1,
                0,
                0,
                Anchor.WEST,
                Fill.NONE,
                new Insets(0, 0, 3, 0)
            )
        );
        this.workingDirectoryField.setPreferredSize(
            new Dimension(
                550,
                this.workingDirectoryField.getPreferredSize().height
            )
        );
        this.workingDirectoryField.searchButton.addActionListener(event -> {
          final DirectoryChooser chooser =
              new DirectoryChooser(
                  DirectoryChooser.InstallDirKind.OTHER_DIR,
                  icons,
                  settings,
                  settingsController
              );
          chooser.setTitle("Choose Application Working Directory");
          chooser.setSelectionMode(JFileChooser.DIRECTORIES_ONLY);
          if (chooser.showDialog("Choose")) {
            final String path = FileUtils.getPath(chooser.getSelectedFile());
            this.workingDirectoryField.formatSelector.setEditorText(path);
          }
        });
        add(
            this.workingDirectoryField,
            new GridConstraints(
                0,
                5,
                2,
                1,
                1,
                0,
                Anchor.WEST,
                Fill.HORIZONTAL,
                new Insets(0, 0, 10, 0)
            )
        );
      }
    }

    /**
     * Create the dialog.
     */
    public ExecutableDialog(
        @NotNull String prefix,
        @Nullable String initialExecutable,
        boolean enablePresets
    ) {
      // All four keys derive from the prefix. For example, "profile-clr-standalone" yields
      // "profile-clr-standalone.startup-options", ".executables", ".args" and ".working-dirs".
      final SettingsRegistry settings = context.getSettingsRegistry();
      this.startupOptionsStore =
          new StringSetting(settings, prefix + ".startup-options");
      this.executables = new StringArraySetting(settings, prefix + ".executables");
      this.arguments = new StringArraySetting(settings, prefix + ".args");
      this.workingDirectories = new StringArraySetting(settings, prefix + ".working-dirs");
      // The OK action is relabelled and given the profile icon. onOk() below is what it runs.
      final ToolbarAction action = getOkAction();
      action.setText2("Profile{P}");
      action.setIcon(context.getIcons().profileIcon);

      // This must be assigned before ExecutableFieldsPanel is created, because that panel's
      // constructor reads initialExecutable and the three StringArraySetting fields.
      this.initialExecutable = initialExecutable;

      final JPanel panel = new JPanel(new GridBagLayout());

      // Program arguments
      this.inputPanel = new ExecutableFieldsPanel();
      // Focus starts in the executable editor, the one field onOk() requires to be non-empty.
      setInitialFocus(this.inputPanel.executableField.formatSelector);
      panel.add(
          this.inputPanel,
          new GridConstraints(
              0,
              1,
              1,
              1,
              1,
              0,
              Anchor.CENTER,
              Fill.HORIZONTAL
          )
      );

      // Extra startup options
      this.startupOptions = new AgentOptions(this.startupOptionsStore.getValue());
      // The panel receives the same startupOptions object that onOk() joins and stores after
      // saveOptions().
      this.runtimeOptionsPanel =
          new ClrStartupOptionsPanel(this.startupOptions, enablePresets, context.getIcons());

      // The options panel uses Fill.BOTH, while the input panel above uses Fill.HORIZONTAL.
      panel.add(
          this.runtimeOptionsPanel,
          new GridConstraints(
              0,
              2,
              1,
              1,
              1,
              1,
              Anchor.CENTER,
              Fill.BOTH
          )
      );

      add(panel, BorderLayout.CENTER);
      // The revert action comes from the options panel and is shown as an extra dialog button.
      setExtraActions(new ToolbarAction[]{this.runtimeOptionsPanel.createRevertAction()});
      setDefaultButtons();
      setHelpTopic(HelpTopics.SetupTopics.PROFILE_LOCAL_STANDALONE);
    }

    @Override
    public void onOk() {
      final String executable = this.inputPanel.executableField.formatSelector.getValue();
      // Checks run in order: non-empty executable, existing file, then option validation. Each
      // throw stops onOk() before super.onOk().
      if (executable.isEmpty()) {
        throw new ProfilerException("Please specify the executable");
      }

      // isFile() rejects directories as well as missing paths, so choosing a folder here fails.
      if (!new File(executable).isFile()) {
        throw new ProfilerException("The specified executable does not exist");
      }

      final String errorMsg = this.runtimeOptionsPanel.getValidationError();
      if (errorMsg != null) {
        throw new ProfilerException(errorMsg);
      }

      // Options are stored before the working directory is checked. A rejected working directory
      // therefore still leaves the new options saved.
      this.runtimeOptionsPanel.saveOptions();
      this.startupOptionsStore.setValue(this.startupOptions.joinOptions());

      final String args = this.inputPanel.argumentsField.getValue();
      final String workDir = this.inputPanel.workingDirectoryField.formatSelector.getValue();
      // Only a non-empty working directory is checked, and the test is exists(). An empty value is
      // passed on to launchApplication().
      if (!workDir.isEmpty() && !new File(workDir).exists()) {
        throw new ProfilerException("The specified working directory does not exist");
      }

      // The launch is queued to the event dispatch thread rather than run inside onOk().
      EventQueue.invokeLater(
          () -> launchApplication(executable, args, workDir, this.startupOptions)
      );

      super.onOk();
    }
  }
}
