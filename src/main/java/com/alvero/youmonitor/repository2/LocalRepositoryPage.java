/*
 * Lets the user type or browse to a directory, reads the repository info stored there, and on
 * success adds a file source to the context's repositories and publishes it through the connector.
 * isNextStep answers false for every step, so no page follows this one. describe does the work: it
 * returns a message for bad input and null once the source is added.
 */
package com.alvero.youmonitor.repository2;

import com.alvero.ui.AbstractLabelFilter;
import com.alvero.ui.DirectoryChooser;
import com.alvero.ui.GridBagPanelBuilder;
import com.alvero.ui.PathField;
import com.alvero.ui.Spacing;
import com.alvero.ui.SwingUtils;
import com.alvero.ui.WizardStep;
import com.alvero.youmonitor.core.RepositoryContext;
import com.alvero.youmonitor.repository.source.FileSource;
import com.alvero.youmonitor.server.RepositoryMetaStore;
import com.alvero.youmonitor.server.protocol.RepositoryInfo;

import java.io.File;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Wizard step for a repository directory on this machine.
 */
final class LocalRepositoryPage extends AbstractLabelFilter<RepositoryConnector> {
  @NotNull
  private final RepositoryContext context;
  @NotNull
  private final PathField locationField = new PathField();
  @NotNull
  private final JComponent panel;

  LocalRepositoryPage(@NotNull RepositoryContext context) {
    this.context = context;
    GridBagPanelBuilder b = new GridBagPanelBuilder(1);
    b.add(SwingUtils.createTitle("Repository directory"));
    // The field gets a top inset of one scaled spacing unit so it sits below the title.
    b.addHorizontal(locationField).insets.top = Spacing.scale(1.0);
    // The chooser is built from the context's icons, settings and owner window. Only a confirmed
    // choice overwrites the field with the absolute path, so cancelling keeps whatever was typed.
    locationField.browseButton.addActionListener(event -> {
      DirectoryChooser chooser = new DirectoryChooser(DirectoryChooser.InstallDirKind.YM_REPOSITORY_DIR, context.getIcons(), context.getSettings(), context.getOwnerWindow());
      chooser.setTitle("Choose Repository Directory");
      if (chooser.showDialog("Choose")) {
        locationField.setText(chooser.getSelectedFile().getAbsolutePath());
      }
    });
    b.addVerticalSpacer();
    panel = b.createPanel();
  }

  @NotNull
  @Override
  public JComponent getComponent() {
    return panel;
  }

  @Override
  public boolean isNextStep(@NotNull RepositoryConnector settings, @NotNull WizardStep<RepositoryConnector> step) {
    return false;
  }

  /**
   * Adds the repository in the chosen directory; a message when there is none.
   */
  @Nullable
  @Override
  public String describe(@NotNull RepositoryConnector settings) {
    // Trimming makes a field of only spaces count as empty.
    String path = locationField.getText().trim();
    if (path.isEmpty()) {
      return "Please specify repository location";
    }
    // A relative path resolves against the working directory, so the message and the source both
    // carry the absolute path.
    File dir = new File(path).getAbsoluteFile();
    // Null means no repository info could be read from the directory; nothing is added or
    // published then.
    RepositoryInfo info = RepositoryMetaStore.readRepositoryInfo(dir);
    if (info == null) {
      return "There is no repository in " + dir;
    }
    FileSource source = new FileSource(dir, info);
    context.getRepositories().add(source);
    settings.publish(source);
    return null;
  }
}
