/*
 * Internal action on F10 that toggles self-profiling of the running application through the
 * profiler API Controller. The controller field holds the state: null means no session is in
 * progress. The first call creates a controller, starts sampling and shows a notification. The
 * next call captures a snapshot, stops CPU profiling, clears the field and asks whether to open
 * the saved file. Failures are raised as ProfilerException with a message.
 */
package com.alvero.actions;

import com.alvero.api.Controller;
import com.alvero.component.SessionComponent;
import com.alvero.ak.actions.ToolbarAction;
import com.alvero.ak.context.DataContext;
import com.alvero.ak.notice.NotificationModel;
import com.alvero.ak.notice.Severity;
import com.alvero.util.FileUtils;
import com.alvero.util.MessageDialogs;
import com.alvero.util.ProfilerException;

import java.io.File;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class SelfProfileAction extends ToolbarAction {
    @NotNull
    private final SessionComponent context;
    @Nullable
    private Controller controller;

    public SelfProfileAction(@NotNull SessionComponent app) {
        this.context = app;

        setText2("(Internal) Self-profile");

        setAcceleratorText("F10");
    }

    @Override
    public boolean keepsPopupOpen() {
        return true;
    }

    @Override
    public void perform(@NotNull DataContext ctx) {
        if (controller == null) {
            // open
            try {
                controller = new Controller();
            } catch (Exception e) {
                // Creating a Controller failing is reported as the profiler not running with the
                // agent.
                throw new ProfilerException("Can't self-profile: the profiler is not running with the agent");
            }
            try {
                controller.startSampling(null);
            } catch (Exception e) {
                // The field is reset before throwing, so the next invocation tries to start again
                // instead of trying to stop a session that never started.
                controller = null;
                throw new ProfilerException("Can't start self-profiling", e);
            }
            NotificationModel note = new NotificationModel(Severity.INFO);
            note.setMessage("<b>Self-profiling started</b>. Profiling is in progress...\nTo finish it, invoke the action again.");
            note.setDuration(5000);
            context.getNotificationManager().show(note);
        } else {
            // close
            String newSnapshotPath;
            try {
                // The snapshot path is taken before CPU profiling is stopped, so the captured data
                // includes the sampling up to this point.
                newSnapshotPath = controller.captureSnapshot(0L);
                controller.stopCpuProfiling();
            } catch (Exception e) {
                throw new ProfilerException("Can't stop self-profiling", e);
            } finally {
                // The finally block clears the controller even when capture or stop fails, so the
                // next invocation always starts a new session.
                controller = null;
            }
            File snapshot = new File(newSnapshotPath);
            String msg = "Snapshot was saved to " + FileUtils.getPath(snapshot) + ".\nDo you want to open it?";
            int resp = MessageDialogs.showOption(msg, "Example Profiler 2021.6-b257", new String[]{"Open", "Don't Open"}, 0);
            // Option index 0 is "Open", so only that choice opens the saved snapshot; "Don't Open"
            // or closing the dialog leaves the file on disk.
            if (resp == 0) {
                OpenSnapshotAction.openSnapshot(context, snapshot);
            }
        }
    }

}
