/*
 * Base group for processes running on this machine. It is marked loaded from the start, so its
 * children never include the "Connecting..." placeholder. Connecting to a listed process either
 * opens a profiler view on the agent port the process already reports, or hands the process to the
 * subclass's attachProcess when no port is known. Subclasses that attach can then call
 * waitForAgent. It polls attach markers until the agent shows its port, then opens the view on the
 * AWT event thread.
 */
package com.alvero.monitor;

import com.alvero.Natives;
import com.alvero.attach.ProcessInfo2;
import com.alvero.snapshot2.LocalController;
import com.alvero.ui.ProgressMonitor;
import com.alvero.ui.ProgressTask;
import com.alvero.ak.actions2.CaptureLauncher;
import com.alvero.util.Assertions;
import com.alvero.util.AttachMarker;
import com.alvero.util.MessageDialogs;
import com.alvero.util.MathUtil;

import java.awt.EventQueue;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

abstract class LocalApplicationsGroup extends ProcessGroup {
    private static final String NAME = "Local Applications";

    private final @NotNull Icon icon;

    /**
     * The pid of the running profiler itself, read once when the class loads.
     */
    static final int currentPid = Natives.getPid();

    public LocalApplicationsGroup(@NotNull MonitorContext host) {
        super(host);
        loaded = true;
        icon = getSession().getIcons().LOCAL;
    }

    @Override
    @NotNull String getName() {
        return NAME;
    }

    @Override
    protected @NotNull Icon getIcon() {
        assert icon != null;
        return icon;
    }

    @Override
    protected @NotNull String getDescription() {
        return "Applications running on this machine";
    }

    @Override
    final void connect(@NotNull ProcessInfo2 processInfo, @Nullable String options) {
        // Options only apply when a new agent is attached, so passing them for a process that
        // already has an agent is a programming error.
        if (processInfo.hasAgentPort() && options != null) Assertions.fail();
        if (processInfo.hasAgentPort()) {
            new ProgressTask("Connecting to Application...", 0, progress -> {
                LocalController controller = new LocalController(processInfo.getAgentPort());
                // The controller is built inside the progress task, and the view is opened later
                // on the AWT event thread.
                EventQueue.invokeLater(() -> CaptureLauncher.openProfilerView(getSession(), controller));
            });
        } else {
            attachProcess(processInfo, options);
        }
    }

    abstract protected void attachProcess(@NotNull ProcessInfo2 processInfo, @Nullable String options);

    @Override
    void close() {}

    // polls the attach markers until the agent of the given process shows up
    protected final void waitForAgent(@NotNull ProgressMonitor monitor, int pid) {
        monitor.setText("Waiting while profiler agent initializes...");
        for (int i = 0; i < 10; i++) {
            // Ten polls spaced 300 ms apart give the agent about three seconds to write a marker
            // with this pid.
            MathUtil.sleep(300L);
            final AttachMarker[] attachMarkers = AttachMarker.readMarkers(1);
            if (attachMarkers != null) {
                for (AttachMarker marker : attachMarkers) {
                    if (marker.pid == pid) {
                        monitor.setText("Connecting to application...");
                        LocalController controller = new LocalController(marker.port);
                        // The view is opened on the event thread, and the method returns right
                        // away, so the info dialog below is skipped.
                        EventQueue.invokeLater(() -> CaptureLauncher.openProfilerView(getSession(), controller));
                        return;
                    }
                }
            }
        }
        // Reached only when no marker with this pid appeared within the polls; the user is told
        // the list will catch up instead of getting a connection.
        EventQueue.invokeLater(() -> MessageDialogs.showInfo("Profiler agent has attached to the process.\n" +
            "Its status in the list will be updated soon."));
    }
}
