/*
 * Swing panel that finds Visual Studio 15.x and 16.x installations with vswhere and installs the
 * plugin VSIX into them. The installation list is built once per panel, during field
 * initialization, before the constructor lays out two radio choices: all versions, or one instance
 * picked in a combo box whose install path appears in a disabled text field. createInstallTask
 * returns installExtension, which reads the radio state when it runs. It then uninstalls any
 * existing copy of the plugin by name, installs the VSIX through VSIXInstaller.exe, and turns a
 * nonzero exit code into a ProfilerException.
 */
package com.alvero.clr.vsinstall;

import com.alvero.agent.AgentPaths;
import com.alvero.dialog.json.GsonHolder;
import com.alvero.ui.Spacing;
import com.alvero.ui.SwingUtils;
import com.alvero.ui.ComboBox;
import com.alvero.ui.GridBagPanelBuilder;
import com.alvero.ui.ProgressTask;
import com.alvero.util.Assertions;
import com.alvero.util.ChunkStats;
import com.alvero.util.HostProcess;
import com.alvero.util.ProfilerException;
import com.alvero.util.StringUtils;
import com.alvero.util.VersionNumber;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class VsPluginPanel extends JPanel {
  /**
   * Sorted newest first by findInstallations. Index 0 supplies the installer when all versions are
   * chosen, and an empty array disables the panel's choices.
   */
  @NotNull
  private final VsInstallation[] installations = findInstallations();

  @NotNull
  private final JRadioButton allVersionsButton;
  @NotNull
  private final JRadioButton specificVersionButton;
  @NotNull
  private final ComboBox<VsInstallation> installationBox;
  @NotNull
  private final JTextField pathField;

  /**
   * Shown in red at the top of the panel, and also used as the exception message when
   * createInstallTask finds nothing to install into.
   */
  private static final String noInstallationsMessage = "No Visual Studio 2017-2019 installations found";

  /**
   * Extension identifier given to VSIXInstaller's /uninstall switch before each install.
   */
  public static final String pluginName = "AlveRo.VSPlugin";

  public VsPluginPanel() {
    super(new BorderLayout());
    GridBagPanelBuilder main = new GridBagPanelBuilder(1);
    if (installations.length == 0) {
      JLabel noInstallationsLabel = new JLabel(noInstallationsMessage);
      noInstallationsLabel.setForeground(Color.RED);
      main.addSpanning(noInstallationsLabel);
      main.addBlankRow();
    }
    {
      GridBagPanelBuilder all = new GridBagPanelBuilder(1);
      allVersionsButton = SwingUtils.createRadioButton("Install on all Visual Studio versions");
      all.addHorizontal(allVersionsButton);
      SwingUtils.addLabelsForToggle(
          all,
          allVersionsButton,
          "Extension will be installed on all supported and installed Visual Studio versions."
      );
      main.addHorizontalSpanning(all.createPanel());
    }
    {
      GridBagPanelBuilder specific = new GridBagPanelBuilder(2);
      specificVersionButton = SwingUtils.createRadioButton("Choose Visual Studio version:");
      specific.add(specificVersionButton).setInsetBottom(Spacing.GAP_BASE.size);
      installationBox = SwingUtils.createComboBox(new VsInstallation[0]);
      specific.addHorizontal(installationBox)
          .setInsetBottom(Spacing.GAP_BASE.size)
          .setInsetLeft(SwingUtils.getRadioButtonWidth(specificVersionButton));
      pathField = SwingUtils.createTextField(30);
      specific.addHorizontalSpanning(pathField)
          .setInsetBottom(Spacing.GAP_SMALL.size)
          .setInsetLeft(SwingUtils.getRadioButtonWidth(specificVersionButton));
      main.addHorizontalSpanning(specific.createPanel());
    }
    main.addVerticalSpacer();
    add(main.createPanel(), BorderLayout.CENTER);

    for (VsInstallation vsInstallation : installations) {
      installationBox.addItem(vsInstallation);
    }

    // The path field only displays the selected instance's path and stays disabled in every case.
    pathField.setEnabled(false);
    // With nothing found, the radio buttons are neither grouped nor selected, so no choice can be
    // made; createInstallTask refuses in this case anyway.
    if (installations.length == 0) {
      allVersionsButton.setEnabled(false);
      specificVersionButton.setEnabled(false);
      installationBox.setEnabled(false);
    } else {
      ButtonGroup buttonGroup = new ButtonGroup();
      buttonGroup.add(allVersionsButton);
      buttonGroup.add(specificVersionButton);
      allVersionsButton.setSelected(true);
    }
    Runnable onInstallationSelected = () -> {
      VsInstallation installation = installationBox.getSelectedValue();
      if (installation != null) {
        pathField.setText(installation.getInstallationPath());
      }
    };
    installationBox.addActionListener(e -> onInstallationSelected.run());
    allVersionsButton.setFocusable(true);
    // Focusing the combo box switches the radio choice to the specific version, so picking an
    // instance there also selects that option.
    installationBox.addFocusListener(new FocusAdapter() {
      @Override
      public void focusGained(FocusEvent event) {
        specificVersionButton.setSelected(true);
      }
    });
    // The action listener was registered after the items were added, so it has not yet seen the
    // initial selection; this call fills the path field for it.
    onInstallationSelected.run();
  }

  @NotNull
  public Runnable createInstallTask() {
    if (installations.length == 0) {
      throw new ProfilerException(noInstallationsMessage);
    }
    // The returned task reads the radio buttons and combo box when it runs, not when it is
    // created.
    return this::installExtension;
  }

  private void installExtension() {
    VsInstallation installation;
    @Nullable
    String instanceId;
    // For all versions, the newest installation's VSIXInstaller is used and instanceId stays null,
    // so no /instanceIds switch is passed. Otherwise the chosen instance supplies both the
    // installer path and its id.
    if (allVersionsButton.isSelected()) {
      installation = installations[0];
      instanceId = null;
    } else {
      installation = installationBox.getSelectedValue();
      if (installation == null) Assertions.failNull();
      instanceId = installation.getInstanceId();
    }
    // Carries the install step's exit code out of the progress lambda to the check below.
    ChunkStats chunkStats = new ChunkStats();
    new ProgressTask("Installing Extension for Visual Studio...", 0, progressMonitor -> {
      progressMonitor.setIndeterminate(true);
      progressMonitor.setText("Please wait, the installation may take up to a minute to complete...");
      // Removes any installed copy first. The exit code of this call is ignored, so only the
      // install step's result decides success.
      runVsixInstaller(
          installation,
          instanceId,
          "/uninstall:" + pluginName
      );
      chunkStats.setExitCode(
          runVsixInstaller(
              installation,
              instanceId,
              getVsixPath()
          )
      );
    });
    if (chunkStats.getExitCode() != 0) {
      throw new ProfilerException("Installing extension for Visual Studio failed with exit code " + chunkStats.getExitCode());
    }
  }

  /**
   * Builds and runs VSIXInstaller.exe from the instance's Common7\IDE folder in quiet mode and
   * returns its exit code; the last argument is either a VSIX path or an /uninstall switch.
   * Example: instance id "abc" and path P give P\Common7\IDE\VSIXInstaller.exe /quiet
   * /instanceIds:abc followed by that argument.
   */
  private static int runVsixInstaller(@NotNull VsInstallation installation, @Nullable String instanceId,
                                      @NotNull String vsixPath) {
    List<String> commandLine = new ArrayList<>();
    commandLine.add(installation.getInstallationPath() + "\\Common7\\IDE\\VSIXInstaller.exe");
    commandLine.add("/quiet");
    if (instanceId != null) {
      commandLine.add("/instanceIds:" + instanceId);
    }
    commandLine.add(vsixPath);
    return new HostProcess(commandLine.toArray(new String[0]))
        .run()
        .exitCode;
  }

  @NotNull
  private static VsInstallation[] findInstallations() {
    String vswhere = AgentPaths.getLibFilePath("vswhere.exe");
    // The range [15.0,17.0) admits 15.x and 16.x and excludes 17.0 and later, matching the
    // 2017-2019 wording of noInstallationsMessage.
    String json = StringUtils.toText(
        new HostProcess(
            vswhere,
            "-format", "json",
            "-utf8",
            // find preview versions, too
            "-prerelease",
            "-version", "[15.0,17.0)"
        ).capture().run().output
    );
    VsInstallation[] installations = GsonHolder.compactGson.fromJson(
        json, VsInstallation[].class
    );
    if (installations == null) Assertions.failNull();
    // sort higher versions first
    Arrays.sort(installations, (a, b) -> {
      String aVersion = a.getInstallationVersion();
      String bVersion = b.getInstallationVersion();
      return new VersionNumber(bVersion).compareTo(new VersionNumber(aVersion));
    });
    return installations;
  }

  private static @NotNull String getVsixPath() {
    return AgentPaths.getLibFilePath("AlveRo.VSPlugin.vsix");
  }


}
