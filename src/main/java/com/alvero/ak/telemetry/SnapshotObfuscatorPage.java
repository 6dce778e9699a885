package com.alvero.ak.telemetry;

import com.alvero.ui.PageDialog;
import com.alvero.ui.SwingUtils;
import com.alvero.util.Assertions;
import com.alvero.util.ProfilerException;
import com.alvero.obfuscator.ObfuscationMapping;
import com.alvero.obfuscator.ObfuscatorType;
import com.alvero.snapshot2.SnapshotManager;
import com.alvero.component.SessionComponent;

import java.awt.BorderLayout;
import java.io.File;

import org.jetbrains.annotations.NotNull;

public final class SnapshotObfuscatorPage extends PageDialog {
  @NotNull
  private final ObfuscatorSettingsPage.ObfuscatorFormPanel obfuscatorForm;

  @NotNull
  private final File snapshotFile;

  @NotNull
  public final SnapshotManager settingsStore;

  public SnapshotObfuscatorPage(@NotNull SessionComponent session, @NotNull File snapshotFile) {
    this.snapshotFile = snapshotFile;
    this.settingsStore = session.getSnapshotManager();

    ObfuscationMapping deobfuscator = settingsStore.getDeobfuscator(snapshotFile);

    // The form is given a new mapping built from the stored type and file, or NONE without a file
    // when the manager has nothing stored for this snapshot.
    obfuscatorForm = new ObfuscatorSettingsPage.ObfuscatorFormPanel(session, deobfuscator != null
                                                       ? new ObfuscationMapping(deobfuscator.getType(),
                                                                                deobfuscator.getFile())
                                                       : new ObfuscationMapping(ObfuscatorType.NONE, null));

    setInitialFocus(obfuscatorForm.obfuscatorChooser);

    add(obfuscatorForm, BorderLayout.CENTER);
  }

  @Override
  public void onOk() {
    String logFileError = obfuscatorForm.validateLogFile();
    if (logFileError != null) {
      throw new ProfilerException(logFileError, null, () -> SwingUtils.requestFocus(obfuscatorForm.logFileField));
    }

    ObfuscatorType obfuscatorType = (ObfuscatorType) obfuscatorForm.obfuscatorChooser.getSelectedItem();
    if (obfuscatorType == null) Assertions.fail();

    File logFile = obfuscatorType != ObfuscatorType.NONE ? new File(obfuscatorForm.logFileField.getText()) : null;
    // A new mapping object is stored on each OK, even when the values are unchanged, and this
    // happens before super.onOk runs.
    settingsStore.setDeobfuscator(snapshotFile, new ObfuscationMapping(obfuscatorType, logFile));

    super.onOk();
  }
}
