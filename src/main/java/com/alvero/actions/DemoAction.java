/*
 * Launches the bundled demo assembly under dotnet with profiling options and opens a profiler view
 * once the new process connects. perform() checks agent registration, then runs a cancelable
 * progress task that starts the process and polls the shared attach markers once a second. For
 * each marker it connects to the marker's port, stopping when a controller reports a session
 * timestamp equal to the returned pid. The loop ends only on that match, a cancel, or an
 * exception.
 */
package com.alvero.actions;

import com.alvero.agent.AgentPaths;
import com.alvero.ak.actions.ToolbarAction;
import com.alvero.ak.actions2.CaptureLauncher;
import com.alvero.ak.context.DataContext;
import com.alvero.clr.ClrAgent;
import com.alvero.component.SessionComponent;
import com.alvero.controller.ProfilerController;
import com.alvero.ui.ProgressTask;
import com.alvero.util.AttachMarker;
import com.alvero.util.MathUtil;
import com.alvero.util.NetUtils;
import com.alvero.util.ProfilerException;

import java.awt.EventQueue;
import java.io.File;
import java.util.Arrays;

import org.jetbrains.annotations.NotNull;

public class DemoAction extends ToolbarAction {
  @NotNull
  private final SessionComponent context;
  @NotNull
  private final ClrAgent profiler;

  public DemoAction(@NotNull SessionComponent context) {
    this.context = context;
    this.profiler = context.getClrMonitor();
  }

  @Override
  public void perform(@NotNull DataContext dataContext) {
    // Registration is checked before any process is started, so a failure here launches nothing.
    this.profiler.checkAgentRegistration();

    new ProgressTask("Starting Demo...", 1, progress -> {
      progress.setCancelable(true);
      final File demoDll = AgentPaths.getInstallationFile("samples/demo/Demo.dll");
      final String demoDllPath = demoDll.getAbsolutePath();
      progress.setText("Launching Demo");

      // The command line is the dotnet executable followed by the absolute path of Demo.dll, and
      // the process runs in the folder that contains the DLL.
      final String dotnetPath = this.profiler.getDotnetPath(true);
      final long pid = this.profiler.startProfiledProcess(
          Arrays.asList(dotnetPath, demoDllPath),
          demoDll.getParent(),
          "tracing,alloceach=10"
      );
      // A pid of 0 is treated as a failed start.
      if (pid == 0) {
        throw new ProfilerException("Cannot run " + dotnetPath);
      }

      progress.setText("Connecting to the Demo application");
      do {
        progress.checkCanceled();

        // A null result means shared memory could not be read. The task then fails with an error
        // instead of polling forever.
        final AttachMarker markers[] = AttachMarker.readMarkers(1);
        if (markers == null) {
          throw new ProfilerException(
              "Cannot access shared memory to enumerate profiled processes");
        }

        for (final AttachMarker marker : markers) {
          final ProfilerController controller;
          try {
            controller = NetUtils.connectWithRetries(marker.port);
          }
          catch (Exception e) {
            // A marker whose port refuses the connection is skipped. The next pass, one second
            // later, tries it again.
            continue;
          }

          // Matching the session timestamp against the pid picks the launched process out of all
          // the profiled processes listed in the markers.
          if (controller.getSessionTimestamp() == pid) {
            // The view is opened on the event dispatch thread via invokeLater, and return ends the
            // task.
            EventQueue.invokeLater(() -> CaptureLauncher.openProfilerView(this.context, controller));
            return;
          }
        }

        // Waits 1000 ms between scans. checkCanceled() at the top of each pass lets the user stop
        // the wait.
        MathUtil.sleep(1000);
      } while (true);
    });
  }
}
