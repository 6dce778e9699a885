/*
 * A Swing panel in which the user chooses where the plugin goes: the IDE's default plugin
 * directories, or one custom directory. Two grouped radio buttons switch between these, and
 * updateFieldsEnabled enables the path field and its browse button only for the custom choice.
 * Both choices are kept in settings whose keys end in the installer id. They are read when the
 * panel is built and written only when getSelectedDirectory succeeds. chooseValue gives null for
 * the default choice, which matches the null case of PluginDirectoryInstaller.createInstallTask.
 */
package com.alvero.ide;

import com.alvero.AppConfig;
import com.alvero.component.SessionComponent;
import com.alvero.ak.macos.MacFileChoosers;
import com.alvero.settings.BooleanSetting;
import com.alvero.settings.SettingsRegistry;
import com.alvero.settings.StringSetting;
import com.alvero.ui.Anchor;
import com.alvero.ui.DirectoryChooser;
import com.alvero.ui.Fill;
import com.alvero.ui.Fonts;
import com.alvero.ui.GridConstraints;
import com.alvero.ui.PathField;
import com.alvero.ui.SwingUtils;
import com.alvero.ui.TextBuilder;
import com.alvero.ui.TextStyles;
import com.alvero.util.ProfilerException;

import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class PluginDirectoryPanel extends IdeChoicePanel {

  @NotNull private final JRadioButton useDefaultDirButton;
  @NotNull private final JRadioButton customDirButton;
  @NotNull private final BooleanSetting useDefaultDirSetting;

  @NotNull final PathField dirField;

  @NotNull final StringSetting recentDirSetting;

  public PluginDirectoryPanel(@NotNull final PluginDirectoryInstaller installer) {
    super(installer);
    String name = installer.getName();

    dirField = new PathField();

    // The width is fixed at 350 pixels, and the field's own preferred height is kept.
    dirField.setPreferredSize(new Dimension(350, dirField.getPreferredSize().height));

    final SessionComponent context = installer.context;
    final SettingsRegistry settings = context.getSettingsRegistry();
    // The dialog uses the installer's directory kind, gets extra setup on macOS, and fills the
    // field only if the user confirms, so cancelling keeps the current text.
    dirField.browseButton.addActionListener(e -> {
      DirectoryChooser dirChooser = new DirectoryChooser(installer.getInstallDirKind(), context.getIcons(), settings, context.getSettingsController());
      dirChooser.setTitle("Choose " + name + " Plugin Directory");
      dirChooser.configure();
      if (AppConfig.IS_MAC) MacFileChoosers.configureChooser(dirChooser);

      if (dirChooser.showDialog("Choose")) {
        dirField.setText(dirChooser.getSelectedFile().getAbsolutePath());
      }
    });

    add(dirField, new GridConstraints(0, 1, 1, 1, 1d, 0d, Anchor.WEST, Fill.HORIZONTAL));

    // The key is per installer, e.g. "ide-integration.recent-dir." followed by the id, so each IDE
    // remembers its own last directory.
    recentDirSetting = new StringSetting(settings, "ide-integration.recent-dir." + installer.getId());
    dirField.setText(recentDirSetting.getValue());

    JPanel customDirPanel = new JPanel(new GridBagLayout());

    // A Swing component has only one parent, so this add moves the field out of the outer panel
    // and into customDirPanel.
    customDirPanel.add(dirField, new GridConstraints(0, 1, 1, 1, 1d, 0d, Anchor.WEST, Fill.HORIZONTAL));

    useDefaultDirButton = SwingUtils.createRadioButton(name + " uses default plugins directory");
    customDirButton = SwingUtils.createRadioButton(name + " is configured to use the non-standard plugins directory:");

    ButtonGroup buttonGroup = new ButtonGroup();
    buttonGroup.add(useDefaultDirButton);
    buttonGroup.add(customDirButton);

    // Defaults to true, so on first use the default-directory button is selected.
    useDefaultDirSetting = new BooleanSetting(settings, "ide-integration.use-default-dir." + installer.getId(), true);
    if (useDefaultDirSetting.getValue()) {
      useDefaultDirButton.setSelected(true);
    } else {
      customDirButton.setSelected(true);
    }

    ActionListener l = e -> updateFieldsEnabled();
    useDefaultDirButton.addActionListener(l);
    customDirButton.addActionListener(l);
    // Called once here so the field's enabled state matches the saved selection before any button
    // is clicked.
    updateFieldsEnabled();

    add(useDefaultDirButton, new GridConstraints(0, 0, 2, 1, 1d, 0d, Anchor.CENTER, Fill.BOTH, new Insets(0, 0, 5, 0)));
    String comment = "Plugin will be installed for all installed and supported " + name + " versions.";
    TextBuilder commentLabel = new TextBuilder(TextBuilder.LabelKind.COMPONENT);
    commentLabel.setFont(Fonts.getDefaultMonoFont());
    commentLabel.append(comment, TextStyles.SECONDARY);
    add(commentLabel, new GridConstraints(0, 1, 2, 1, 1d, 0d, Anchor.WEST, Fill.BOTH, new Insets(0, 20, 10, 0)));
    add(new JLabel(""), new GridConstraints(0, 1, 2, 1, 1d, 0d, Anchor.WEST, Fill.BOTH, new Insets(0, 20, 10, 0)));
    add(customDirButton, new GridConstraints(0, 2, 2, 1, 1d, 0d, Anchor.CENTER, Fill.BOTH, new Insets(0, 0, 5, 0)));
    add(customDirPanel, new GridConstraints(0, 3, 2, 1, 1d, 0d, Anchor.CENTER, Fill.BOTH, new Insets(0, 20, 5, 0)));
    add(new JLabel(""), new GridConstraints(0, 4, 1, 1, 1d, 1d, Anchor.NORTHWEST, Fill.BOTH, new Insets(0, 0, 3, 0)));

    dirField.setText(recentDirSetting.getValue());
  }

  @Nullable
  protected File getSelectedDirectory() {
    // Settings are written only on success. If the text is empty or isn't a directory, a
    // ProfilerException carries the message to the user and both settings keep their old values.
    // For example, a path that doesn't exist fails with "does not exist" and leaves the saved
    // choice unchanged.
    if (useDefaultDirButton.isSelected()) {
      useDefaultDirSetting.setValue(true);
      return null;
    } else {
      String dirName = dirField.getText();
      if (dirName.isEmpty()) throw new ProfilerException("Please specify directory");
      File dir = new File(dirName);
      if (!dir.isDirectory()) {
        throw new ProfilerException("The specified directory does not exist");
      }
      useDefaultDirSetting.setValue(false);
      recentDirSetting.setValue(dirName);
      return dir;
    }
  }

  private void updateFieldsEnabled() {
    boolean customDir = customDirButton.isSelected();
    dirField.browseButton.setEnabled(customDir);
    // With the default choice, the field and browse button are disabled, but the text stays, so
    // switching back shows the previous path.
    dirField.textField.setEnabled(customDir);
  }

  @Override
  @Nullable
  protected Object chooseValue() {
    // Returns null for the default choice and the checked directory otherwise, and can throw
    // ProfilerException through getSelectedDirectory.
    return getSelectedDirectory();
  }

}
