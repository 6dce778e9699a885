/*
 * Group for applications on a remote host, reached through a RemoteClient over an optional SSH
 * setup. Its RemoteRefresher creates the client when first needed, sets up and starts the remote
 * agent listener once, and lists processes. Failures become error rows through ProblemFinder, and
 * an SSH failure drops the client so the next load starts again from nothing. Connecting to a
 * process either uses an agent port it already reports or first attaches an agent remotely. Either
 * way, connectTo forwards that port over SSH and opens a profiler view on the local end.
 */
package com.alvero.monitor;

import com.alvero.attach.ProcessInfo2;
import com.alvero.remote.AttachResult;
import com.alvero.remote.error.ConnectionSettings;
import com.alvero.remote.error.RemoteClient;
import com.alvero.remote.error.RemoteConnection;
import com.alvero.aa.error.RemoteException;
import com.alvero.aa.sftp.SshConnection;
import com.alvero.aa.sftp.SshException;
import com.alvero.snapshot2.LocalController;
import com.alvero.ui.HelpTopics;
import com.alvero.ui.Icons;
import com.alvero.ui.ProgressMonitor;
import com.alvero.ui.ProgressTask;
import com.alvero.ak.actions2.CaptureLauncher;
import com.alvero.ui.render.icons.TitledIcon;
import com.alvero.util.Assertions;
import com.alvero.util.ProfilerException;
import com.alvero.util.Logger2.Log;

import java.awt.EventQueue;
import java.util.Arrays;
import java.util.List;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class RemoteApplicationsGroup extends ConnectionNode {
    /**
     * Null until the first load and again after an SSH failure; connect does nothing while it is
     * null.
     */
    @Nullable RemoteClient remoteClient;
    final @NotNull RemoteConnection remoteConnection;
    private final @NotNull Refresher refresher;
    private final @NotNull Icon icon;

    public RemoteApplicationsGroup(@NotNull ConnectionSettings connectionSpec, @NotNull MonitorContext host) {
        super(connectionSpec, host);

        refresher = new RemoteRefresher();
        remoteConnection = connectionSpec.createConnection();
        if (connectionSpec.hasSsh()) {
            // SSH settings are applied to the session handle here, before the refresher creates
            // any client.
            remoteConnection.getSessionHandle().applySshConfig(connectionSpec.getSshConfig());
        }
        Icons palette = host.session.getIcons();
        icon = new TitledIcon(palette.REMOTE, "Remote Applications");
    }

    @Override
    @NotNull String getName() {
        final String name = connection.getName();
        assert name != null;
        return name;
    }

    @Override
    protected @NotNull Icon getIcon() {
        assert icon != null;
        return icon;
    }

    @Override
    protected @NotNull String getDescription() {
        final String description = "Applications running on " + remoteConnection.getSessionHandle().getHostName();
        assert description != null;
        return description;
    }

    @Override
    @NotNull Refresher getRefresher() {
        assert refresher != null;
        return refresher;
    }

    @Override
    void connect(@NotNull ProcessInfo2 processInfo, @Nullable String options) {
        // Read once into a local, so a refresh that clears the field cannot change the client this
        // call uses.
        final RemoteClient client = remoteClient;
        if (client == null) return;
        if (processInfo.hasAgentPort() && options != null) Assertions.fail();
        if (processInfo.hasAgentPort()) {
            new ProgressTask("Connecting to Application...", 1, progress ->
                connectTo(processInfo.getAgentPort(), client.getSshConnection(), progress));
        } else {
            attachAgent(processInfo.pid, processInfo.getCommandLine(), options);
        }
    }

    private class RemoteRefresher extends Refresher {
        /**
         * The flags last between loads, so the listener is set up and started once per client;
         * they are reset together with the client.
         */
        boolean agentStarted = false;
        boolean agentInitialized = false;

        @Override
        synchronized void load() {
            ProcessInfo2[] processes;
            Exception e;
            try {
                if (remoteClient == null) {
                    remoteClient = new RemoteClient(remoteConnection);
                }
                if (!agentInitialized) {
                    remoteClient.initAgentListener();
                    agentInitialized = true;
                }
                if (!agentStarted) {
                    remoteClient.startAgentListener();
                    agentStarted = true;
                }
                processes = remoteClient.listProcesses();
                e = null;
            } catch (RemoteException e2) {
                processes = new ProcessInfo2[0];
                e = e2;
            } catch (SshException e2) {
                processes = new ProcessInfo2[0];
                e = e2;
                remoteClient.close();
                agentInitialized = false;
                agentStarted = false;
                remoteClient = null;
            }
            final List<ProcessInfo2> list = Arrays.asList(processes);
            final Exception error = e;
            // Baselines are updated at once, while the visible fields change only when
            // runPendingUpdate runs the stored update; error is null after a successful load.
            refreshEntries(list);
            setAfterRefresh(() -> {
                errorNodes = ProblemFinder.problemsFor(RemoteApplicationsGroup.this, connection, error);
                loaded = true;
                applications = list;
            });
        }
    }

    private void attachAgent(final int pid, final String commandLine, final String options) {
        final RemoteClient client = remoteClient;
        if (client == null) Assertions.fail();
        Log.info("Attaching agent to: PID=" + pid + " " + commandLine);
        new ProgressTask("Connecting to Application...", 0, progress -> {
            progress.setText("Attaching profiler agent...");
            progress.setIndeterminate(true);
            AttachResult result;
            try {
                result = client.attach(pid, options);
            } catch (SshException | RemoteException e) {
                Log.error(e);
                // I/O failures during attach are logged and thrown again as a ProfilerException
                // that carries only the message.
                throw new ProfilerException(e.getMessage());
            }
            if (result.hasError()) {
                // The prefix continues the dialog's "has failed" sentence before the remote error
                // text.
                showAttachFailure(":\n\n" + result.getErrorMessage(), HelpTopics.AgentTopics.REMOTE_PROFILING);
                return;
            }

            // Resetting the timer makes the next isExpired check report that a refresh is due.
            refresher.resetTimer();
            progress.setText("Connecting to Application...");
            connectTo(result.port, client.getSshConnection(), progress);
        });
    }

    private void connectTo(int port, @NotNull SshConnection sshConnection, @NotNull ProgressMonitor monitor) {
        final int localAgentPort;
        try {
            // The remote agent port on the SSH host's loopback is forwarded to a local port, and
            // the local port number is returned.
            localAgentPort = sshConnection.addPortForward("127.0.0.1", port);
        } catch (SshException e) {
            throw new ProfilerException(e.getMessage(), e);
        }

        final LocalController controller;
        try {
            monitor.checkCanceled();
            controller = new LocalController(localAgentPort);
            // The SSH connection is kept on the controller, and the display name pairs the SSH
            // host with the remote agent port.
            controller.userData = sshConnection;
            controller.displayName = sshConnection.getHost() + ":" + port;
            monitor.checkCanceled();
        } catch (RuntimeException t) {
            // On cancellation or any other runtime failure, the forward is removed before the
            // exception is rethrown, so a failed connect leaves no forwarded port.
            sshConnection.removePortForward(localAgentPort);
            throw t;
        }
        // The view is opened on the event thread only after the controller is fully set up.
        EventQueue.invokeLater(() -> CaptureLauncher.openProfilerView(getSession(), controller));
    }

    @Override
    void close() {
        if (remoteClient != null) {
            remoteClient.close();
        }
    }
}
