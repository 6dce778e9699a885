package com.alvero.actions;

import com.alvero.component.SessionComponent;
import com.alvero.obfuscator.ObfuscationMapping;
import com.alvero.snapshot2.ReadOptions;
import com.alvero.snapshot2.SnapshotDatabase;
import com.alvero.snapshot2.SnapshotHeader;
import com.alvero.snapshot2.SnapshotManager;
import com.alvero.heap.stats.DumpFormat;
import com.alvero.heap.stats.PerformanceSnapshotExtractor;
import com.alvero.ui.AppDirs;
import com.alvero.ui.PageDialog;
import com.alvero.ui.DirectoryChooser;
import com.alvero.ui.ProgressTask;
import com.alvero.ui.SettingsModel;
import com.alvero.ak.actions.ToolbarAction;
import com.alvero.ak.context.DataContext;
import com.alvero.ak.telemetry.SnapshotObfuscatorPage;
import com.alvero.snapshot.SnapshotFile;
import com.alvero.snapshot.SnapshotsPanel;
import com.alvero.util.FileUtils;
import com.alvero.util.MathUtil;
import com.alvero.util.MessageDialogs;
import com.alvero.util.ProfilerException;
import com.alvero.util.SnapshotFiles;

import java.awt.EventQueue;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.swing.filechooser.FileFilter;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class OpenSnapshotAction extends ToolbarAction {

    @NotNull
    private final SessionComponent context;

    /**
     * Modal list of known snapshots. Closing after a successful open happens in the callback, so
     * the dialog stays up until that callback runs.
     */
    private final class OpenSnapshotDialog extends PageDialog {

        @NotNull
        private final SnapshotsPanel snapshotList;

        /**
         * Lets the user pick a snapshot file outside the listed directories. The dialog closes
         * only through the open callback.
         */
        private final class OpenOtherSnapshotAction extends ToolbarAction {
            public OpenOtherSnapshotAction() {
                setText2("Open Snapshot Not Listed Here...{L}");
                setDescription("Open snapshot from another snapshot directory");
            }

            @Override
            public void perform(@NotNull DataContext dataContext) {
                DirectoryChooser directoryChooser = new DirectoryChooser(DirectoryChooser.InstallDirKind.SNAPSHOT_DIR, OpenSnapshotAction.this.context.getIcons(), OpenSnapshotAction.this.context.getSettingsRegistry(), OpenSnapshotAction.this.context.getSettingsController());
                directoryChooser.setTitle("Open Another Snapshot");
                // The snapshot filter comes first and the accept-all filter second, so any file
                // can still be chosen.
                directoryChooser.setFileFilters(new SnapshotFileFilter(), directoryChooser.getFileChooser().getAcceptAllFileFilter());
                if (directoryChooser.showDialog()) {
                    OpenSnapshotAction.openSnapshotWithCallback(OpenSnapshotAction.this.context, directoryChooser.getSelectedFile(), () -> {
                        OpenSnapshotDialog.this.close(0);
                    });
                }
            }
        }

        public OpenSnapshotDialog() {
            this.snapshotList = new SnapshotsPanel(OpenSnapshotAction.this.context);
            add(this.snapshotList, "Center");
            setInitialFocus(this.snapshotList.getTreeView());
            ToolbarAction okAction = getOkAction();
            okAction.setText2("Open Snapshot");
            okAction.setOwnSized(true);
            OpenOtherSnapshotAction openOtherSnapshotAction = new OpenOtherSnapshotAction();
            openOtherSnapshotAction.setOwnSized(true);
            setActions(okAction, openOtherSnapshotAction, getCancelAction());
        }

        /**
         * Fails with a message when nothing is selected. Otherwise it opens the selected file and
         * leaves closing to the callback.
         */
        @Override
        public void onOk() {
            SnapshotFile selectedSnapshot = this.snapshotList.getSelectedSnapshot();
            if (selectedSnapshot == null) {
                throw new ProfilerException("Please select snapshot to open");
            }
            OpenSnapshotAction.openSnapshotWithCallback(OpenSnapshotAction.this.context, selectedSnapshot.file, () -> {
                // The callback tells the snapshot manager that something changed before closing
                // the dialog.
                OpenSnapshotAction.this.context.getSnapshotManager().notifyChanged();
                close(0);
            });
        }

        @Override
        public void onCancel() {
            // The manager is also notified on cancel.
            OpenSnapshotAction.this.context.getSnapshotManager().notifyChanged();
            super.onCancel();
        }
    }

    /**
     * Chooser filter that accepts directories, so the user can browse, plus ZIP, GZIP and snapshot
     * files as judged by FileUtils.
     */
    private static final class SnapshotFileFilter extends FileFilter {

        @Override
        public boolean accept(File file) {
            return file.isDirectory() || FileUtils.isZip(file) || FileUtils.isGzip(file) || FileUtils.isSnapshot(file);
        }

        @Override
        public String getDescription() {
            return "Snapshots (*.snapshot, *.hprof, *.phd, *.bin, *.gz, *.zip)";
        }
    }

    public OpenSnapshotAction(@NotNull SessionComponent sessionComponent) {
        this.context = sessionComponent;
        setText2("Open Snapshot...{O}");
        setDescription("Open or manage existing snapshots");
        setAcceleratorText("control O");
    }

    @Override
    public void perform(@NotNull DataContext dataContext) {
        // The catalog is refreshed before the dialog builds its list, so the list matches the
        // disk.
        this.context.getSnapshotCatalog().refresh();
        new OpenSnapshotDialog().showDialog("Open Snapshot");
    }

    /**
     * Opens a file with no completion callback.
     */
    public static void openSnapshot(@NotNull SessionComponent sessionComponent, @NotNull File file) {
        openSnapshotWithCallback(sessionComponent, file, null);
    }

    /**
     * The callback, when given, is passed along every path, including the extract-then-reopen
     * paths. Missing or unreadable files fail at once with a ProfilerException.
     */
    public static void openSnapshotWithCallback(@NotNull SessionComponent sessionComponent, @NotNull File file, @Nullable Runnable runnable) {
        if (!file.isFile()) {
            throw new ProfilerException("File does not exist: " + file);
        }
        if (!file.canRead()) {
            throw new ProfilerException("Cannot read the file " + file);
        }
        MathUtil.forceGc();
        if (sessionComponent.getUiState().isDeobfuscatorEnabled() && !new SnapshotObfuscatorPage(sessionComponent, file).showDialog("Deobfuscator").isConfirmed()) {
            return;
        }
        if (FileUtils.isZip(file)) {
            try (ZipFile zipFile = new ZipFile(file)) {
                Enumeration<? extends ZipEntry> entries = zipFile.entries();
                if (entries.hasMoreElements()) {
                    // only the first entry of the archive is extracted
                    new ProgressTask("Extracting Snapshot from ZIP...", 1, progressMonitor -> {
                        File extractedFile;
                        try {
                            // Only the first entry is read. If its name is not a snapshot name the
                            // task fails, and extraction is not attempted on later entries.
                            ZipEntry entry = entries.nextElement();
                            String name = entry.getName();
                            if (!FileUtils.isSnapshotName(name)) {
                                throw new ProfilerException("The first ZIP entry is not a snapshot");
                            }
                            try (InputStream inputStream = zipFile.getInputStream(entry)) {
                                // The output is named after the archive with "_unpacked" added,
                                // and takes its extension from the entry name, so the loader sees
                                // the inner format.
                                extractedFile = SnapshotFiles.createSnapshotFile(file.getName() + "_unpacked", AppDirs.getSnapshotDir(), "", 0, FileUtils.getExtension(name));
                                try (FileOutputStream fileOutputStream = new FileOutputStream(extractedFile)) {
                                    byte[] buffer = new byte[4096];
                                    long copied = 0;
                                    // ZipEntry.getSize returns -1 when the size is unknown, so
                                    // progress is reported against that value in that case.
                                    long size = entry.getSize();
                                    while (true) {
                                        int read = inputStream.read(buffer);
                                        if (read == -1) {
                                            break;
                                        }
                                        fileOutputStream.write(buffer, 0, read);
                                        copied += read;
                                        progressMonitor.setProgress(copied, size);
                                    }
                                }
                            }
                        } catch (IOException e) {
                            throw new ProfilerException("Cannot extract snapshot from ZIP", e);
                        }
                        // Loading goes back to the AWT event thread after extraction, because
                        // loadSnapshot may show dialogs and update the frame.
                        EventQueue.invokeLater(() -> {
                            loadSnapshot(sessionComponent, extractedFile, runnable);
                        });
                    });
                    // Returning here keeps the unextracted archive from also reaching loadSnapshot
                    // below.
                    return;
                }
            } catch (Throwable e) {
                // fall back to opening the file as is
            }
        }
        if (FileUtils.isGzip(file)) {
            try (FileInputStream fileInputStream = new FileInputStream(file);
                 GZIPInputStream gzipInputStream = new GZIPInputStream(new BufferedInputStream(fileInputStream))) {
                new ProgressTask("Extracting Snapshot from GZIP...", 1, progressMonitor -> {
                    progressMonitor.setIndeterminate(true);
                    File extractedFile;
                    try {
                        // The name is stripped twice. For example, if removeExtension drops the
                        // last dot suffix, "app.hprof.gz" gives unpackedName "app.hprof", base
                        // name "app" and extension "hprof".
                        String unpackedName = FileUtils.removeExtension(file.getName());
                        extractedFile = SnapshotFiles.createSnapshotFile(FileUtils.removeExtension(unpackedName), AppDirs.getSnapshotDir(), "", 0, FileUtils.getExtension(unpackedName));
                        try (FileOutputStream fileOutputStream = new FileOutputStream(extractedFile)) {
                            // The total size is not known ahead, so the monitor was set to
                            // indeterminate rather than fed byte counts.
                            FileUtils.copy(gzipInputStream, fileOutputStream);
                        }
                    } catch (IOException e) {
                        throw new ProfilerException("Cannot extract snapshot from GZIP", e);
                    }
                    EventQueue.invokeLater(() -> {
                        loadSnapshot(sessionComponent, extractedFile, runnable);
                    });
                });
                return;
            } catch (Throwable e) {
                // fall back to opening the file as is
            }
        }
        // Reached for plain files, and also when the ZIP or GZIP handling above throws.
        loadSnapshot(sessionComponent, file, runnable);
    }

    /**
     * Works with a file that is already unpacked. The callback either runs at once, for an already
     * open snapshot, or is passed to the SnapshotManager.
     */
    private static void loadSnapshot(@NotNull SessionComponent sessionComponent, @NotNull File file, @Nullable Runnable runnable) {
        // The file is recorded as opened before any of the early returns below.
        sessionComponent.getSnapshotCatalog().recordOpened(file);
        SnapshotManager snapshotManager = sessionComponent.getSnapshotManager();
        SnapshotDatabase openSnapshot = snapshotManager.findOpenSnapshot(file);
        // An open snapshot is not read again: the callback runs and then the frame switches to the
        // existing database.
        if (openSnapshot != null) {
            if (runnable != null) {
                runnable.run();
            }
            ((SettingsModel) sessionComponent.getSettingsController().getFrame()).showSnapshot(openSnapshot);
            return;
        }
        SnapshotHeader header = SnapshotHeader.open(file);
        boolean memorySnapshot = header.isMemorySnapshot();
        boolean vanillaHprof = header.format == DumpFormat.HPROF_VANILLA;
        // Only non-vanilla memory snapshots larger than 4294967296 bytes (4 GiB) get the choice.
        // Smaller files and vanilla HPROF dumps load directly.
        if (memorySnapshot && !vanillaHprof && file.length() > 4294967296L) {
            int showOption = MessageDialogs.showOption("Opening big snapshots may be slow.\n\nChoose 'Open as Memory Snapshot' to load all heap data.\nChoose 'Open as Performance Snapshot' to load memory usage statistics only.", "Warning - Acme Profiler 2021.6-b257", new String[]{"Open as Memory Snapshot (May Work Slow!)", "Open as Performance Snapshot", "Cancel"}, 0, MessageDialogs.getWarningIcon());
            // Option 1 extracts a performance snapshot. Option 0 falls through to a full memory
            // load. Cancel or any other return value stops here.
            if (showOption == 1) {
                boolean captureEnabled = sessionComponent.getCaptureFactory().isLicensed();
                // The extractor instance is not kept. Its openSnapshot override sends the
                // extracted file through openSnapshotWithCallback, so it gets the same checks and
                // the same callback.
                new PerformanceSnapshotExtractor(sessionComponent.getFilterManager(), file, header, captureEnabled) {
                    @Override
                    protected void openSnapshot(@NotNull File extractedFile) {
                        OpenSnapshotAction.openSnapshotWithCallback(sessionComponent, extractedFile, runnable);
                    }
                };
                return;
            } else if (showOption != 0) {
                return;
            }
        }
        ObfuscationMapping deobfuscator = snapshotManager.getDeobfuscator(file);
        ReadOptions readOptions = new ReadOptions(deobfuscator != null ? deobfuscator : ObfuscationMapping.createEmpty());
        // The callback is passed to the snapshotManager rather than run here.
        new ProgressTask("Loading Snapshot...", 1, progressMonitor -> {
            snapshotManager.openSnapshot(file, readOptions, runnable);
        });
    }
}
