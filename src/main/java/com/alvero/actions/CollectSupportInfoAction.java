/*
 * Writes system information about the profiling environment to a text file the user picks. perform
 * gets a target from chooseReportFile, then runs the session's CLR monitor saveSystemInfo inside a
 * ProgressTask with indeterminate progress. If the task's exit code is 0, it offers to open the
 * saved file. chooseReportFile shows an export-directory chooser filtered to .txt, adds .txt to
 * names without a dot, and asks before replacing an existing file.
 */
package com.alvero.actions;

import com.alvero.AppConfig;
import com.alvero.component.SessionComponent;
import com.alvero.ui.DirectoryChooser;
import com.alvero.ui.FileOpener;
import com.alvero.ui.ProgressTask;
import com.alvero.ak.actions.ToolbarAction;
import com.alvero.ak.context.DataContext;
import com.alvero.util.Checks;
import com.alvero.util.FileUtils;
import com.alvero.util.MessageDialogs;
import com.alvero.util.ProfilerException;

import java.io.File;

import javax.swing.filechooser.FileFilter;

import org.jetbrains.annotations.NotNull;

public final class CollectSupportInfoAction extends ToolbarAction {
    @NotNull
    private final SessionComponent session;

    public CollectSupportInfoAction(@NotNull SessionComponent session) {
        Checks.verify();
        this.session = session;
        setText2("Collect Information for Support...");
        setDescription("Save system information such as .NET framework version, profiler log files, profiling-related registry entries etc. to a file");
    }

    @Override
    public void perform(@NotNull DataContext dataContext) {
        if (!AppConfig.IS_WINDOWS) {
            Checks.verify();
        }
        Checks.verify();
        // Null means the user cancelled the chooser or declined to replace an existing file, and
        // nothing is collected.
        File file = chooseReportFile();
        if (file == null) {
            return;
        }
        ProgressTask task = new ProgressTask("Collecting System Information...", 1, progressMonitor -> {
            progressMonitor.setIndeterminate(true);
            this.session.getClrMonitor().saveSystemInfo(file);
        });
        // A nonzero exit code ends the action without the confirmation dialog.
        if (task.getExitCode() != 0) {
            return;
        }
        // Option 0 is the open label, so only that choice opens the file; any other result leaves
        // it unopened.
        if (MessageDialogs.showOption("System information has been saved to " + FileUtils.getPath(file), "Example Monitor 2021.6-b257", new String[]{FileOpener.OPEN_LABEL, "Close"}, 0) == 0) {
            FileOpener.open(file);
        }
    }

    private File chooseReportFile() {
        DirectoryChooser chooser = new DirectoryChooser(DirectoryChooser.InstallDirKind.EXPORT_DIR, this.session.getIcons(), this.session.getSettingsRegistry(), this.session.getSettingsController());
        chooser.setTitle("Save Report to");
        chooser.setFileFilters(new FileFilter[]{new TextFileFilter()});
        if (!chooser.showDialog("Save")) {
            return null;
        }
        File file = chooser.getSelectedFile();
        // Any dot in the name counts as an extension, so "report" becomes "report.txt" but
        // "report.log" or "v1.2" is kept as given.
        if (!file.getName().contains(".")) {
            file = new File(FileUtils.getPath(file) + ".txt");
        }
        if (file.exists()) {
            if (MessageDialogs.showOption("The file " + FileUtils.getPath(file) + " already exists.\nDo you want to replace existing file?", "Example Monitor 2021.6-b257", new String[]{"Replace", "Cancel"}, 0) != 0) {
                return null;
            }
            // Write permission is checked only for an existing file the user agreed to replace,
            // not for a new one.
            if (!file.canWrite()) {
                throw new ProfilerException("You do not have permissions to write in file \"" + file.getName() + "\"");
            }
        }
        return file;
    }

    private static final class TextFileFilter extends FileFilter {
        @Override
        public boolean accept(File file) {
            // Directories are accepted along with .txt files so the chooser can still browse
            // folders.
            return file.isDirectory() || FileUtils.hasExtension(file, ".txt");
        }

        @Override
        public String getDescription() {
            return "Text files (*.txt)";
        }
    }
}
