/*
 * Builds and checks the last wizard step for the integration held in SettingsContext.
 * handleRequest rebuilds the panel each time the step is shown and stores the integration in a
 * field, which the browse button's chooseFile reads later; validate reads the integration from the
 * context instead. A non-null title gives a path field and, on Finish, calls IntegrationWizard to
 * patch the chosen file; a null title gives a read-only JVM option field and nothing to check. The
 * one fileField is reused across rebuilds, so a path typed earlier is still there when the step is
 * shown again.
 */
package com.alvero.ak.connectivity;

import com.alvero.component.SessionComponent;
import com.alvero.serverconfig.IntegrationWizard;
import com.alvero.serverconfig.ServerIntegration;
import com.alvero.serverconfig.StandaloneSetup;
import com.alvero.ui.DirectoryChooser;
import com.alvero.ui.GridBagPanelBuilder;
import com.alvero.ui.PathField;
import com.alvero.ui.Spacing;
import com.alvero.ui.SwingUtils;
import com.alvero.ui.TextBuilder;
import com.alvero.ui.TextStyles;
import com.alvero.ui.WizardPage;
import com.alvero.ui.WizardStep;
import com.alvero.util.Assertions;
import com.alvero.util.MessageDialogs;
import com.alvero.util.ProfilerException;

import java.awt.BorderLayout;
import java.io.File;

import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Last step of ConnectivityPage. For a server it asks for the file to patch and, on Finish, writes
 * the startup script or configuration with the chosen options; for an integration without a file
 * it shows the JVM option to add by hand.
 */
class ProfilerSettingsPanel implements WizardStep<SettingsContext> {
  @NotNull
  private final SessionComponent session;
  @NotNull
  private final JPanel panel = new JPanel(new BorderLayout());
  @NotNull
  private final PathField fileField = new PathField();
  /**
   * Null until handleRequest runs; chooseFile does nothing while it is null.
   */
  @Nullable
  private ServerIntegration integration;

  ProfilerSettingsPanel(@NotNull SessionComponent session) {
    this.session = session;
    fileField.setColumns(40);
    // The browse button fills the same field that validate reads on Finish.
    fileField.browseButton.addActionListener(e -> chooseFile());
  }

  @Override
  @NotNull
  public JComponent getComponent() {
    return panel;
  }

  /**
   * The page is rebuilt for the integration chosen on the earlier steps. Always returns false.
   */
  @Override
  public boolean handleRequest(@NotNull SettingsContext context) {
    ServerIntegration integration = context.integration;
    if (integration == null) {
      Assertions.fail();
    }
    this.integration = integration;
    GridBagPanelBuilder builder = new GridBagPanelBuilder(1);
    // The title decides the layout: null gives the option field and instructions, and any other
    // value labels the file field with it.
    if (integration.title == null) {
      builder.addHorizontal(SwingUtils.createPlainLabel(StandaloneSetup.JVM_OPTION_MESSAGE));
      JTextField optionField = SwingUtils.createTextField(40);
      optionField.setEditable(false);
      // Not editable, so the user can only copy the argument, not change it.
      optionField.setText(integration.getAgentOptionsArgument());
      builder.addHorizontal(optionField).setInsetTop(Spacing.scale(0.5));
      builder.addHorizontal(SwingUtils.createPlainLabel(StandaloneSetup.ADD_OPTION_INSTRUCTIONS)).setInsetTop(Spacing.scale(1.5));
    }
    else {
      builder.addHorizontal(SwingUtils.createLabel(integration.title, fileField.textField));
      builder.addHorizontal(fileField).setInsetTop(Spacing.scale(0.5));
      // The location hint is added only when the integration has one.
      if (integration.location != null) {
        TextBuilder hint = new TextBuilder(TextBuilder.LabelKind.COMPONENT);
        hint.append(integration.location, TextStyles.SECONDARY);
        builder.addHorizontal(hint).setInsetTop(Spacing.scale(0.5));
      }
    }
    builder.addVerticalSpacer();
    // Old children are removed first, so showing the step again replaces the previous layout
    // instead of stacking a second one under it.
    panel.removeAll();
    panel.add(builder.createPanel(), BorderLayout.CENTER);
    // Swing must lay out and repaint again after children change, or the old content stays on
    // screen.
    panel.revalidate();
    panel.repaint();
    return false;
  }

  private void chooseFile() {
    ServerIntegration integration = this.integration;
    if (integration == null) return;
    DirectoryChooser chooser = new DirectoryChooser(DirectoryChooser.InstallDirKind.OTHER_DIR, session.getIcons(), session.getSettingsRegistry(), session.getSettingsController());
    // Directories are not offered, matching the isFile check in validate.
    chooser.setSelectionMode(JFileChooser.FILES_ONLY);
    chooser.setFileFilters(integration.getFileFilter());
    if (chooser.showDialog()) {
      fileField.setText(chooser.getSelectedFile().getAbsolutePath());
    }
  }

  /**
   * Going forward (Finish) patches the chosen file; an error keeps the wizard on this step.
   */
  @Override
  @Nullable
  public String validate(@NotNull SettingsContext context, @NotNull WizardPage.Direction direction) {
    ServerIntegration integration = context.integration;
    if (integration == null) {
      Assertions.fail();
    }
    // Going back skips every check, so an empty or wrong path never blocks Back; an integration
    // without a title has no file to check.
    if (direction == WizardPage.Direction.BACKWARD || integration.title == null) {
      return null;
    }
    String path = fileField.getText();
    if (path.isEmpty()) {
      return "Specify " + integration.getInfoText();
    }
    File file = new File(path);
    // isFile is false both for a missing path and for a directory, and both get the same "does not
    // exist" message.
    if (!file.isFile()) {
      return "File \"" + path + "\" does not exist";
    }
    String message;
    try {
      // The returned text is the success message shown below; on failure the exception's message
      // becomes the error that holds the wizard here.
      message = IntegrationWizard.generateStartupScript(integration, file);
    }
    catch (ProfilerException e) {
      return e.getMessage();
    }
    MessageDialogs.showInformation(message, "Profile Local Application");
    return null;
  }
}
