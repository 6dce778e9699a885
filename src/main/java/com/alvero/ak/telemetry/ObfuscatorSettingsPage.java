package com.alvero.ak.telemetry;

import com.alvero.actions.CloseSnapshotAction;
import com.alvero.actions.OpenSnapshotAction;
import com.alvero.ui.Anchor;
import com.alvero.ui.Fill;
import com.alvero.ui.GridConstraints;
import com.alvero.ui.PageDialog;
import com.alvero.ui.DirectoryChooser;
import com.alvero.ui.EmptyLabel;
import com.alvero.ui.PathField;
import com.alvero.ui.SwingUtils;
import com.alvero.ui.ValueRenderer;
import com.alvero.ui.ComboBox;
import com.alvero.util.Assertions;
import com.alvero.util.FileUtils;
import com.alvero.util.MessageDialogs;
import com.alvero.util.ProfilerException;
import com.alvero.controller.ProfilerController;
import com.alvero.snapshot2.SnapshotDatabase;
import com.alvero.snapshot2.SnapshotManager;
import com.alvero.obfuscator.ObfuscationMapping;
import com.alvero.obfuscator.ObfuscatorType;
import com.alvero.component.SessionComponent;

import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;
import java.util.Objects;

import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class ObfuscatorSettingsPage extends PageDialog {
  @NotNull
  private final SessionComponent session;

  @NotNull
  private final SnapshotDatabase myDb;

  @NotNull
  private final ObfuscatorFormPanel obfuscatorForm;

  public ObfuscatorSettingsPage(@NotNull SessionComponent session,
                                @NotNull SnapshotDatabase myDb)
  {
    this.session = session;
    this.myDb = myDb;

    // The form is seeded from the database's current mapping, so the dialog opens with the type
    // and file already in use.
    obfuscatorForm = new ObfuscatorFormPanel(session, myDb.getNameResolver());
    setInitialFocus(obfuscatorForm.obfuscatorChooser);

    add(obfuscatorForm, BorderLayout.CENTER);
  }

  /**
   * Validation runs before super.onOk, so an invalid path raises a ProfilerException whose
   * callback focuses the log file field, and the rest of onOk is skipped.
   */
  @Override
  public void onOk() {
    String logFileError = obfuscatorForm.validateLogFile();
    if (logFileError != null) {
      throw new ProfilerException(logFileError, null, () -> SwingUtils.requestFocus(obfuscatorForm.logFileField));
    }

    ObfuscatorType obfuscatorType = (ObfuscatorType) obfuscatorForm.obfuscatorChooser.getSelectedItem();
    if (obfuscatorType == null) Assertions.fail();

    // The NONE type carries no file. Objects.equals below therefore compares null safely against
    // the current file.
    File logFile = obfuscatorType != ObfuscatorType.NONE ? new File(obfuscatorForm.logFileField.getText()) : null;

    ObfuscationMapping deobfuscator = myDb.getNameResolver();

    super.onOk();

    // If both type and file are unchanged (for example, the same type with the same path), nothing
    // is reset and no reopen prompt appears.
    if (deobfuscator.getType().equals(obfuscatorType) && Objects.equals(deobfuscator.getFile(), logFile)) {
      return;
    }

    deobfuscator.setSource(obfuscatorType, logFile);

    ProfilerController controller = myDb.getController();
    // With a live controller, resetting the method cache applies the new mapping. Without one, the
    // user is offered a reopen, and index 0 of the options is "Reopen Now".
    if (controller != null) {
      myDb.resetMethodCache();
    } else {
      String message = "Deobfuscator settings have been changed.";
      message += "\n\nTo apply the change the snapshot must be reopened." +
                 "\nPlease note that reopening will reset opened tabs.";
      int result = MessageDialogs.showOption(message, "Example Profiler 2021.6-b257", new String[]{"Reopen Now", "Don't Reopen"}, 0);
      if (result == 0) {
        SnapshotManager disp = session.getSnapshotManager();
        CloseSnapshotAction.closeSnapshot(disp, myDb);
        //noinspection SSBasedInspection
        EventQueue.invokeLater(new LogFileOpener(session, myDb.getSnapshotFileOrFail()));
      }
    }
  }

  /**
   * Despite its name, the file it holds is whatever onOk passes, which is the snapshot file; run
   * opens it as a snapshot.
   */
  private static final class LogFileOpener implements Runnable {
    @NotNull
    private final SessionComponent session;
    @NotNull
    private final File logFile;

    public LogFileOpener(@NotNull SessionComponent session,
                         @NotNull File logFile)
    {
      this.session = session;
      this.logFile = logFile;
    }

    @Override
    public void run() {
      OpenSnapshotAction.openSnapshot(session, logFile);
    }
  }

  static final class ObfuscatorFormPanel extends JPanel {
    @NotNull
    final ComboBox<ObfuscatorType> obfuscatorChooser;

    @NotNull
    final PathField logFileField;

    public ObfuscatorFormPanel(@NotNull SessionComponent session, @NotNull ObfuscationMapping deobfuscator) {
      super(new GridBagLayout());

      String text = "If the profiled application was obfuscated, the profiler can automatically restore";
      text += "\nits original class, method and field names.\n";
      add(new EmptyLabel(text), new GridConstraints(0, 0, 2, 1, 0.0, 0.0, Anchor.WEST, Fill.NONE, new Insets(0, 0, 10, 0)));

      obfuscatorChooser = SwingUtils.createComboBox(new ObfuscatorType[]{
          ObfuscatorType.NONE,
          ObfuscatorType.ALLATORI,
          ObfuscatorType.MCP,
          ObfuscatorType.PROGUARD,
          ObfuscatorType.RETRO_GUARD,
          ObfuscatorType.YGUARD,
          ObfuscatorType.ZKM
      });

      // The starting selection comes from the mapping passed in, and each later selection change
      // re-runs updateLogFileState.
      obfuscatorChooser.setSelectedItem(deobfuscator.getType());
      SwingUtils.onSelectionChange(obfuscatorChooser, this::updateLogFileState);
      // Items are rendered by their getName value.
      obfuscatorChooser.setRenderer(new ValueRenderer() {
        protected void renderType(@NotNull ObfuscatorType ot) {
          appendText(ot.getName());
        }

        @Override
        protected void renderValue(@NotNull Object value) {
          renderType((ObfuscatorType) value);
        }
      });

      add(SwingUtils.createLabel("Obfuscator:{O}", obfuscatorChooser), new GridConstraints(0, 1, 1, 1, 0.0, 0.0, Anchor.WEST, Fill.NONE, new Insets(0, 0, 3, 10)));
      add(obfuscatorChooser, new GridConstraints(1, 1, 1, 1, 1.0, 0.0, Anchor.WEST, Fill.NONE, new Insets(0, 0, 3, 0)));

      logFileField = new PathField();

      File logFile = deobfuscator.getFile();
      // A mapping without a file leaves the path field empty.
      logFileField.setText(logFile != null ? FileUtils.getPath(logFile) : null);

      add(SwingUtils.createLabel("Obfuscator log file:{f}", logFileField.textField), new GridConstraints(0, 2, 1, 1, 0.0, 1.0, Anchor.WEST, Fill.NONE, new Insets(0, 0, 3, 10)));
      add(logFileField, new GridConstraints(1, 2, 1, 1, 1.0, 0.0, Anchor.WEST, Fill.HORIZONTAL, new Insets(0, 0, 3, 0)));

      // Browsing fills the field with the chosen path; cancelling the chooser leaves the field
      // unchanged.
      logFileField.browseButton.addActionListener(e -> {
        DirectoryChooser fc = new DirectoryChooser(DirectoryChooser.InstallDirKind.OBFUSCATOR_LOG_DIR,
                                                   session.getIcons(),
                                                   session.getSettingsRegistry(),
                                                   session.getSettingsController());
        fc.setTitle("Choose Log File Location");
        if (!fc.showDialog()) return;
        File selected = fc.getSelectedFile();
        logFileField.setText(FileUtils.getPath(selected));
      });

      // Called once here so the initial enablement matches the initial selection, because the
      // selection listener only reacts to later changes.
      updateLogFileState();
    }

    private void updateLogFileState() {
      ObfuscatorType selected = (ObfuscatorType) obfuscatorChooser.getSelectedItem();
      boolean enabled = ObfuscatorType.NONE != selected;
      logFileField.textField.setEnabled(enabled);
      logFileField.browseButton.setEnabled(enabled);
    }

    @Nullable
    public String validateLogFile() {
      ObfuscatorType selected = (ObfuscatorType) obfuscatorChooser.getSelectedItem();
      if (ObfuscatorType.NONE == selected) return null;
      String path = logFileField.getText();
      if (path.isEmpty()) return "Please specify path to the obfuscator log file";
      File file = new File(path);
      return !file.isFile() ? "File \"" + path + "\" does not exist" : null;
    }
  }
}
