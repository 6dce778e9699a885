/*
 * Edits the optional paths to 32-bit and 64-bit Java on a remote host, stored in the Java settings
 * of the connection's SSH profile, and lets the user browse the remote file system for them. Each
 * field's browse button calls chooseJavaPath. That method builds the connection from the
 * surrounding editor and opens an SSH session and SFTP view on a private worker thread behind a
 * progress dialog, then shows a chooser filtered to Java executables. RemoteSession owns that
 * thread and the remote resources, and its close queues their release on the same thread. validate
 * copies the trimmed paths into the settings and returns null, so this page never blocks saving.
 */
package com.alvero.monitor;

import com.alvero.NamedWorkerThread;
import com.alvero.remote.error.ConnectionSettings;
import com.alvero.remote.error.JavaSettings;
import com.alvero.remote.error.OsType;
import com.alvero.aa.error.RemoteException;
import com.alvero.remote.error.SshProfile;
import com.alvero.remote.error.SshSession;
import com.alvero.aa.sftp.SftpFileSystemView;
import com.alvero.ui.SwingUtils;
import com.alvero.ui.GridBagPanelBuilder;
import com.alvero.ui.PathField;
import com.alvero.ui.ProgressTask;
import com.alvero.ui.Record;
import com.alvero.ui.Spacing;
import com.alvero.util.Assertions;
import com.alvero.util.MessageDialogs;
import com.alvero.util.ProfilerException;

import java.io.Closeable;
import java.io.File;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class OptionsPage implements SettingsPage {
    @NotNull private final PathField java32Field;
    @NotNull private final PathField java64Field;
    @NotNull
    private final JComponent panel;

    public OptionsPage(@NotNull final ConnectionEditor context) {
        if (context == null) throw new IllegalArgumentException("Parameter 1 must not be null");
        final GridBagPanelBuilder formBuilder = new GridBagPanelBuilder(1);
        final GridBagPanelBuilder java64Builder = new GridBagPanelBuilder(1);
        java64Field = new PathField();
        java64Builder.add(SwingUtils.createLabel("Path to 64-bit Java on the remote host:{6}", java64Field));
        java64Field.setColumns(10);
        // The current text, trimmed, is passed on as the SFTP view's default directory; a null
        // result leaves the text unchanged, and focus returns to the text part either way.
        java64Field.browseButton.addActionListener(e -> {
            final String javaHome = chooseJavaPath(java64Field.getText().trim(), context, "Choose 64-Bit Java Executable");
            if (javaHome != null) java64Field.setText(javaHome);
            SwingUtils.requestFocus(java64Field.textField);
        });
        java64Builder.addHorizontal(java64Field).setInsetBottom(Spacing.scale(0.5));
        java64Builder.add(createNote("Optional path to 64-bit Java on the remote host.")).setInsetBottom(Spacing.scale(0.5));
        java64Builder.add(createNote("Profiler will ask to specify it, if it cannot be automatically found."));
        formBuilder.addHorizontal(java64Builder.createPanel());
        final GridBagPanelBuilder java32Builder = new GridBagPanelBuilder(1);
        java32Field = new PathField();
        java32Builder.add(SwingUtils.createLabel("Path to 32-bit Java on the remote host:{3}", java32Field));
        java32Field.setColumns(10);
        java32Field.browseButton.addActionListener(e -> {
            final String javaHome = chooseJavaPath(java32Field.getText().trim(), context, "Choose 32-Bit Java Executable");
            if (javaHome != null) java32Field.setText(javaHome);
            SwingUtils.requestFocus(java32Field.textField);
        });
        java32Builder.addHorizontal(java32Field).setInsetBottom(Spacing.scale(0.5));
        java32Builder.add(createNote("Optional path to 32-bit Java on the remote host.")).setInsetBottom(Spacing.scale(0.5));
        java32Builder.add(createNote("Profiler will ask to specify it, if it cannot be automatically found."));
        // The top inset separates the 32-bit block from the 64-bit block above it.
        formBuilder.addHorizontal(java32Builder.createPanel()).insets.top = Spacing.scale(2.0);
        formBuilder.addVerticalSpacer();
        panel = formBuilder.createPanel();
    }

    @NotNull
    @Override
    public String getTitle() {
        return "Options";
    }

    @NotNull
    @Override
    public JComponent getComponent() {
        return panel;
    }

    @Override
    public void loadFrom(@NotNull final ConnectionSettings connection) {
        if (connection == null) throw new IllegalArgumentException("Parameter 1 must not be null");
        final JavaSettings startupOptions = connection.getSshProfile().getJavaSettings();
        java32Field.setText(startupOptions.getJava32Path());
        java64Field.setText(startupOptions.getJava64Path());
    }

    @Nullable
    @Override
    public ValidationError validate(@NotNull final ConnectionSettings connection) {
        if (connection == null) throw new IllegalArgumentException("Parameter 1 must not be null");
        // Paths are trimmed before storing, and an empty field is stored as an empty string rather
        // than rejected.
        connection.getSshProfile().getJavaSettings().setJava32Path(java32Field.getText().trim());
        connection.getSshProfile().getJavaSettings().setJava64Path(java64Field.getText().trim());
        return null;
    }

    /**
     * Returns the chosen remote path, or null when the discovery method is not 'Advanced', the
     * editor cannot build a connection, the progress task ends with exit code -1, or the user
     * closes the chooser without choosing.
     */
    @Nullable
    private String chooseJavaPath(@NotNull final String dirName, @NotNull final ConnectionEditor context, @NotNull final String message) {
        if (dirName == null) throw new IllegalArgumentException("Parameter 1 must not be null");
        if (context == null) throw new IllegalArgumentException("Parameter 2 must not be null");
        if (message == null) throw new IllegalArgumentException("Parameter 3 must not be null");
        // First checks the radio button on any MainSettingsPanel in the editor, so the user is
        // told before a full connection is built.
        for (final SettingsPage page : context.pages) {
            if (page instanceof MainSettingsPanel) {
                if (!((MainSettingsPanel) page).advancedRadio.isSelected()) {
                    MessageDialogs.showInfo("This option is available only with 'Advanced' application discovery method");
                    return null;
                }
            }
        }
        final ConnectionSettings connection = context.buildConnection();
        // A null connection from buildConnection ends the browse quietly, with no message from
        // this method.
        if (connection == null) return null;
        // The built connection is checked again, which also covers an editor that has no
        // MainSettingsPanel page.
        if (!connection.isAdvanced()) {
            MessageDialogs.showInfo("This option is available only with 'Advanced' application discovery method");
            return null;
        }
        final SshProfile connectionProfile = connection.getSshProfile();
        // The override host is written into the profile's target before connecting, so both the
        // progress title and the SSH/SFTP connection use it.
        if (connection.hasHostOverride()) {
            connectionProfile.getTarget().setHost(connection.getHostOverride());
        }
        // try-with-resources closes the session on every exit below, including each early return.
        try (final RemoteSession session = new RemoteSession()) {
            final ProgressTask progressDialog = new ProgressTask(
                    "Connecting " + connectionProfile.getTarget().getHost() + "...", 1, monitor -> {
                monitor.setIndeterminate(true);
                try {
                    // get() blocks this task until the worker has connected, and it also makes the
                    // worker's writes to session and fileSystemView visible on this thread.
                    session.connect(connectionProfile, dirName).get();
                } catch (final InterruptedException e) {
                    throw new RuntimeException(e);
                } catch (final ExecutionException e) {
                    final Throwable cause = e.getCause();
                    if (cause != null) {
                        throw new ProfilerException(cause.getMessage(), cause);
                    }
                }
            });
            if (progressDialog.getExitCode() == -1) return null;
            // Past the exit-code check both remote fields are expected to be set, and
            // Assertions.fail covers the case where they are not.
            if (session.session == null) Assertions.fail();
            if (session.fileSystemView == null) Assertions.fail();
            // The OS type is read once into a local so the anonymous filter below can capture it.
            final boolean windows = session.session.getOsType() == OsType.WINDOWS;
            final Record fileChooser = new Record(session.fileSystemView, SwingUtilities.getWindowAncestor(context));
            fileChooser.setFileFilters(new FileFilter() {
                @Override
                public boolean accept(final File f) {
                    // Directories are always accepted so the user can navigate. Files match
                    // case-insensitively, so JAVA.EXE on Windows or Java elsewhere passes.
                    return f.isDirectory() || windows && f.getName().equalsIgnoreCase("java.exe")
                            || !windows && f.getName().equalsIgnoreCase("java");
                }

                @Override
                public String getDescription() {
                    return windows ? "Java executable (java.exe)" : "Java executable (java)";
                }
            }, fileChooser.getFileChooser().getAcceptAllFileFilter());
            fileChooser.setDialogTitle(message);
            if (!fileChooser.showDialog("Choose")) return null;
            return fileChooser.getSelectedPath(windows);
        }
    }

    /**
     * Holds the SSH session and SFTP view created by connect; both stay null until the worker task
     * assigns them.
     */
    private static class RemoteSession implements Closeable {
        /**
         * A single daemon thread, so every connect and the later cleanup run in order on one
         * thread, and an unfinished connection does not keep the JVM alive.
         */
        @NotNull
        final ExecutorService executor = Executors.newSingleThreadExecutor(task -> {
            final Thread thread = new NamedWorkerThread("YJP-SSH-Resources") {
                @Override
                public void run() {
                    task.run();
                }
            };
            thread.setDaemon(true);
            return thread;
        });
        @Nullable SshSession session;
        @Nullable SftpFileSystemView fileSystemView;

        @NotNull
        public Future<?> connect(@NotNull final SshProfile connectionProfile, @NotNull final String rootPath) {
            if (connectionProfile == null) throw new IllegalArgumentException("Parameter 1 must not be null");
            if (rootPath == null) throw new IllegalArgumentException("Parameter 2 must not be null");
            // The task runs on the worker, and the caller waits through the returned Future, whose
            // get throws ExecutionException wrapping any exception from the task.
            final Future<?> future = executor.submit(() -> {
                session = new SshSession(connectionProfile);
                try {
                    session.connect();
                } catch (final RemoteException e) {
                    throw e;
                }
                fileSystemView = new SftpFileSystemView(connectionProfile.getTarget());
                fileSystemView.getHomeDirectory();
                fileSystemView.setDefaultDirectory(rootPath);
                return null;
            });
            if (future == null) throw new IllegalStateException("Method must not return null");
            return future;
        }

        @Override
        public void close() {
            // Resources are released on the worker thread that created them
            executor.execute(() -> {
                if (fileSystemView != null) fileSystemView.close();
                if (session != null) session.close();
            });
            // shutdown comes after execute so the cleanup task is still accepted; tasks already
            // queued still run, but close itself does not wait for them.
            executor.shutdown();
        }
    }
}
