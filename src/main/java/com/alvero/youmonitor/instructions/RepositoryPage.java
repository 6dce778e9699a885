/*
 * Wizard step that follows the integration chooser: it collects a repository name and directory,
 * then creates and registers the repository and emits setup instructions for the integration
 * chosen earlier. handleRequest proposes a fresh uid-based location and stores that uid; describe
 * later needs it, along with the chosen option from the shared IndexedItem. describe checks the
 * inputs in order, may ask before reusing an existing repository, creates the directory, writes
 * the repository info, adds a FileSource to the context and calls the chosen option's writer with
 * the absolute path.
 */
package com.alvero.youmonitor.instructions;

import com.alvero.AppConfig;
import com.alvero.ui.AbstractLabelFilter;
import com.alvero.ui.SwingUtils;
import com.alvero.ui.DirectoryChooser;
import com.alvero.ui.GridBagPanelBuilder;
import com.alvero.ui.PathField;
import com.alvero.ui.Spacing;
import com.alvero.ui.WizardPage;
import com.alvero.util.Checks;
import com.alvero.util.FileUtils;
import com.alvero.util.MessageDialogs;
import com.alvero.youmonitor.core.RepositoryContext;
import com.alvero.youmonitor.server.RepositoryMetaStore;
import com.alvero.youmonitor.server.protocol.RepositoryInfo;
import com.alvero.youmonitor.repository.source.FileSource;

import java.io.File;

import javax.swing.JComponent;
import javax.swing.JTextField;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Wizard page that asks for a repository name and location. All checks run in describe, so
 * validateStep always accepts.
 */
final class RepositoryPage extends AbstractLabelFilter<IndexedItem> {
    @NotNull
    private final RepositoryContext context;
    @NotNull
    private final JTextField nameField;
    @NotNull
    private final PathField locationField;
    @NotNull
    private final JComponent panel;
    /**
     * Set by handleRequest; describe fails through Checks.fail if it is still null.
     */
    @Nullable
    private String suggestedName;

    protected RepositoryPage(@NotNull RepositoryContext context) {
        this.context = context;
        GridBagPanelBuilder result = new GridBagPanelBuilder(1);
        result.add(SwingUtils.createTitle("Repository setup")).setGridWidth(1);
        SwingUtils.addLabelsForToggle(result, null, new String[]{"Repository designates the directory that will contain build monitoring results."});
        result.addText("Name:").insets.top = Spacing.scale(1.0D);
        this.nameField = new JTextField();
        result.addHorizontal(this.nameField).insets.top = Spacing.scale(0.2D);
        result.addText("Location:").insets.top = Spacing.scale(1.0D);
        this.locationField = new PathField();
        // The initial location is the repositories root; handleRequest replaces it with a
        // subdirectory.
        this.locationField.setText(AppConfig.REPOSITORIES_DIR.getAbsolutePath());
        // The text is replaced only when the chooser dialog is confirmed; otherwise the field
        // keeps its value.
        this.locationField.browseButton.addActionListener(event -> {
            DirectoryChooser chooser = new DirectoryChooser(DirectoryChooser.InstallDirKind.YM_REPOSITORY_DIR, RepositoryPage.this.context.getIcons(), RepositoryPage.this.context.getSettings(), RepositoryPage.this.context.getOwnerWindow());
            chooser.setTitle("Choose Location of Repository Directory");
            if(chooser.showDialog("Choose")) {
                File file = chooser.getSelectedFile();
                RepositoryPage.this.locationField.setText(file.getAbsolutePath());
            }

        });
        result.addHorizontal(this.locationField).insets.top = Spacing.scale(0.2D);
        result.addVerticalSpacer().insets.top = Spacing.scale(1.0D);
        this.panel = result.createPanel();
    }

    @Override
    @NotNull
    public JComponent getComponent() {
        return this.panel;
    }

    @Override
    public boolean handleRequest(@NotNull IndexedItem info) {
        // Each call draws a new uid and overwrites whatever location was typed, giving
        // REPOSITORIES_DIR/<uid>, so by default the directory name matches the uid stored in a new
        // repository.
        this.suggestedName = RepositoryMetaStore.generateUid();
        this.locationField.setText((new File(AppConfig.REPOSITORIES_DIR, this.suggestedName)).getAbsolutePath());
        return false;
    }

    @Override
    @Nullable
    public String validate(@NotNull IndexedItem info, @NotNull WizardPage.Direction mode) {
        return null;
    }

    @Override
    @Nullable
    public String describe(@NotNull IndexedItem info) {
        // Precondition: handleRequest has already run.
        if(this.suggestedName == null) {
            Checks.fail();
        }

        String name = this.nameField.getText().trim();
        String path = this.locationField.getText().trim();
        File result = new File(path);
        // Each check returns its message before anything is written to disk.
        if(name.isEmpty()) {
            return "Please specify repository name";
        } else if(path.isEmpty()) {
            return "Please specify repository location";
        } else if(!FileUtils.isValidPath(result)) {
            return "Path to repository contains illegal symbols";
        } else {
            String absolutePath = result.getAbsolutePath();
            // 32 is the space character, so a location such as a folder whose name contains a
            // space is rejected here.
            if(absolutePath.indexOf(32) != -1) {
                return "Space characters are not allowed in the repository path";
            } else {
                RepositoryInfo repositoryInfo = RepositoryMetaStore.readRepositoryInfo(result);
                // A non-null result means the directory already holds a repository.
                if(repositoryInfo != null) {
                    String question = "<html>The repository <code>" + FileUtils.getPath(result) + "</code> already exists.<br><br>" + "It's not recommended to mix monitoring results of different projects in one repository.<br>" + "Please consider having one project per repository.</html>";
                    int chosenButtonIndex = MessageDialogs.showOption(question, "Acme BuildWatch 2021.6-b257", new String[]{"Use Anyway", "Cancel"}, 1);
                    // Button index 1, Cancel, is the default; only index 0, Use Anyway, carries
                    // on, and any other result returns the CANCELED_BY_USER marker.
                    if(chosenButtonIndex != 0) {
                        return "CANCELED_BY_USER";
                    }
                }

                FileUtils.createDirectories(result);
                // This check is what catches a failed creation, including a path that names an
                // existing file.
                if(result.isDirectory()) {
                    IntegrationOption option = info.choice;
                    // Set by the integration chooser's validate; if it is missing, that counts as
                    // an invariant failure.
                    if(option == null) {
                        Checks.fail();
                    }

                    // an existing repository keeps its own info
                    RepositoryInfo storedInfo = repositoryInfo != null ? repositoryInfo : new RepositoryInfo(this.suggestedName, name);
                    // A new repository stores the uid from handleRequest with the typed name; for
                    // an existing one the typed name is not written.
                    RepositoryMetaStore.writeRepositoryInfo(result, storedInfo);
                    FileSource source = new FileSource(result, storedInfo);
                    this.context.getRepositories().add(source);
                    // The writer gets the absolute path, so a relative entry has already been
                    // resolved against the working directory.
                    option.instructions.writeInstructions(absolutePath);
                    return null;
                } else {
                    return "Cannot create directory " + absolutePath;
                }
            }
        }
    }
}
