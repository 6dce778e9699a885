/*
 * Asks for and checks an IDE installation directory for installers that work on directories. The
 * constructor builds a path field with a browse dialog, a label, a hint and a filler, and
 * pre-fills the field with the directory this installer last used. When the wizard asks for a
 * value, chooseValue calls getIdeDirectory. That method rejects an empty path, a path that is not
 * a directory, and a directory holding none of the installer's executables, each with a
 * user-facing ProfilerException. Only a directory that passes all three checks is saved as the new
 * recent value.
 */
package com.alvero.ide;

import com.alvero.AppConfig;
import com.alvero.component.SessionComponent;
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
import com.alvero.ui.Spacing;
import com.alvero.ak.macos.MacFileChoosers;
import com.alvero.util.Checks;
import com.alvero.util.ProfilerException;

import java.awt.Dimension;
import java.awt.Insets;
import java.io.File;
import java.util.ArrayList;

import javax.swing.JLabel;

import org.jetbrains.annotations.NotNull;

class IdeDirectoryPanel extends IdeChoicePanel {
    @NotNull final PathField pathField;
    @NotNull final StringSetting recentDirSetting;
    @NotNull private final String[] executableNames;

    public IdeDirectoryPanel(@NotNull IdeInstaller model) {
        super(model);

        executableNames = model.getExecutableNames();
        // The executable check in getIdeDirectory needs at least one name. Without one, the
        // missing-executable message would have no file to report.
        if (executableNames.length < 1) {
            Checks.fail();
        }

        pathField = new PathField();
        // Fixes the preferred width at 350 and keeps whatever height the field already reports.
        pathField.setPreferredSize(new Dimension(350, pathField.getPreferredSize().height));

        final SessionComponent session = model.context;
        final SettingsRegistry settingsManager = session.getSettingsRegistry();

        pathField.browseButton.addActionListener(e -> {
            DirectoryChooser chooser = new DirectoryChooser(model.getPluginDirType(), session.getIcons(), settingsManager, session.getSettingsController());
            chooser.setTitle("Choose " + model.getName() + " Installation Directory");
            if (AppConfig.IS_MAC) {
                MacFileChoosers.configureChooser(chooser);
            }
            // The chosen path goes into the text field only. It is not validated or remembered
            // until getIdeDirectory runs.
            if (chooser.showDialog("Choose")) {
                pathField.setText(chooser.getSelectedFile().getAbsolutePath());
            }
        });
        add(pathField, new GridConstraints(0, 1, 1, 1,
                1.0, 0.0, Anchor.WEST, Fill.HORIZONTAL
        ));

        // The key includes the installer id, so each IDE remembers its own last directory
        // separately.
        recentDirSetting = new StringSetting(settingsManager, "ide-integration.recent-dir." + model.getId());
        pathField.setText(recentDirSetting.getValue());

        add(SwingUtils.createLabel(model.getName() + " installation directory:{d}", pathField.textField),
                new GridConstraints(0, 0, 1, 1, 0.0, 0.0, Anchor.WEST,
                        Fill.NONE, new Insets(0, 0, 3, 0)
                )
        );

        TextBuilder text = new TextBuilder(TextBuilder.LabelKind.COMPONENT);
        text.setFont(Fonts.getDefaultMonoFont());
        text.append("For example: " + model.getExamplePath(), TextStyles.HINT);
        add(text, new GridConstraints(
                0, 2, 1, 1, 0.0, 0.0, Anchor.WEST, Fill.NONE,
                new Insets(Spacing.scale(0.5), 0, 0, 0)
        ));

        // This empty label has weights of 1.0 and Fill.BOTH, so it takes the leftover space. The
        // label, field and hint placed before it stay at their preferred sizes.
        add(new JLabel(""), new GridConstraints(0, 3, 1, 1, 1.0, 1.0,
                Anchor.NORTHWEST, Fill.BOTH, new Insets(0, 0, 3, 0)
        ));
    }

    @NotNull protected File getIdeDirectory() {
        String dir = pathField.getText();
        if (dir.isEmpty()) {
            throw new ProfilerException("Please specify IDE installation directory");
        }

        File ideDir = new File(dir);

        if (!ideDir.isDirectory()) {
            throw new ProfilerException("The specified directory does not exist");
        }

        // Collects every candidate checked before a match. When nothing matches, it therefore
        // holds every executable path, in the order of executableNames.
        java.util.ArrayList<File> files = new ArrayList<>();
        boolean ok = false;
        for (String executableName : executableNames) {
            File file = new File(dir, executableName).getAbsoluteFile();
            // Stops at the first executable that exists. Later names are never checked.
            if ((ok = file.exists()) == true) {
                break;
            } else {
                files.add(file);
            }
        }
        if (!ok) {
            StringBuilder builder = new StringBuilder();
            builder.append(model.getName()).append(" installation directory is invalid:").append('\n');
            // With one candidate name the message is a single line. With two missing candidates,
            // it lists both paths, each on its own indented line.
            if (files.size() == 1) {
                builder.append("IDE executable does not exist: ").append(files.get(0).getAbsoluteFile());
            } else {
                builder.append("None of possible IDE executables exists:");
                for (File file : files) {
                    builder.append("\n  ").append(file.getPath());
                }
            }
            throw new ProfilerException(builder.toString());
        }
        // Saved only after every check has passed, so an invalid entry never replaces the stored
        // directory.
        recentDirSetting.setValue(dir);
        return ideDir;
    }

    @NotNull
    @Override protected Object chooseValue() {
        return getIdeDirectory();
    }
}
