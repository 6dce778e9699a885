/*
 * Lists local JVMs via the Java attach API and attaches the profiler agent to a chosen one. The
 * constructor must run on the event dispatch thread and starts the loader right away, with a
 * one-second interval. Each load enumerates processes, converts three kinds of enumeration
 * problems into error nodes with a hint or help action, and publishes the list. attachProcess runs
 * the attach in a progress task, then resets the loader timer and waits for the agent to show up.
 */
package com.alvero.monitor;

import com.alvero.remote.AttachResult;
import com.alvero.attach.JvmAttacher;
import com.alvero.attach.JvmEnumerator;
import com.alvero.attach.ProcessCpuSampler;
import com.alvero.attach.ProcessInfo2;
import com.alvero.ui.FileOpener;
import com.alvero.ui.HelpTopics;
import com.alvero.ui.ProgressTask;
import com.alvero.util.Assertions;
import com.alvero.util.Logger2.Log;
import com.alvero.util.MessageDialogs;
import com.alvero.util.ProfilerException;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class JvmAttachTask extends LocalApplicationsGroup {
  /**
   * Created with the field initializer, so it exists before the constructor starts it.
   */
  private final @NotNull Refresher processLoader = new ProcessLoader();

  public JvmAttachTask(final @NotNull MonitorContext context) {
    super(context);

    Assertions.assertEventDispatchThread();

    processLoader.refreshAndSchedule();
  }

  @Override
  @NotNull Refresher getRefresher() {
    return processLoader;
  }

  private class ProcessLoader extends Refresher {
    @Override
    protected int getIntervalSeconds() {
      return 1;
    }

    @Override
    synchronized void load() {
      // A new enumerator per load, so the unavailable flags read below describe this run only.
      final ProcessCpuSampler pc = new JvmEnumerator();

      final List<ProcessInfo2> list = pc.listProcesses(null);

      final ArrayList<ErrorNode> errors = new ArrayList<>();

      // Each check adds its own error node, so up to three problems can be shown at once.
      if (!JvmEnumerator.isAvailable()) {
        errors.add(
            new ErrorNode(
                JvmAttachTask.this,
                new Exception("Cannot enumerate running JVMs: Java attach API unavailable"),
                new LabeledAction(
                    "Hint",
                    () ->
                        MessageDialogs.showInfo(
                            "To solve the problem, please run the profiler UI on the bundled JRE\n"
                                + "or on a full JDK or on a JRE with \"jdk.attach\" module."))));
      }

      if (pc.isListUnavailable()) {
        errors.add(
            new ErrorNode(
                JvmAttachTask.this,
                new Exception("Cannot detect loaded agents: shared memory inaccessible"),
                new LabeledAction("Help", () -> FileOpener.open("/docs/kb/shmem.jsp"))));
      }

      if (pc.isTimesUnavailable()) {
        errors.add(
            new ErrorNode(
                JvmAttachTask.this,
                new Exception("Timeout expired while enumerating running JVMs"),
                new LabeledAction(
                    "Hint",
                    () ->
                        MessageDialogs.showInfo(
                            "Java attach API was unable to complete Java process enumeration in"
                                + " time.\n"
                                + "\n"
                                + "The possible reason is that the temporary directory contains a"
                                + " huge number of files.\n"
                                + "Please clean up the directory if necessary."))));
      }

      // Error nodes are assigned directly here, while the application list is applied in the
      // deferred refresh callback.
      JvmAttachTask.this.errorNodes = errors.toArray(new ErrorNode[0]);

      // Keeps existing entries in step with the fresh list before it is published.
      refreshEntries(list);

      setAfterRefresh(() -> applications = list);
    }
  }

  @Override
  protected void attachProcess(final @NotNull ProcessInfo2 proc, final @Nullable String opts) {
    // Fails fast with an explanation when the attach classes are missing, before any progress task
    // starts.
    if (!JvmEnumerator.isAvailable()) {
      throw new ProfilerException(
          "Attach functionality is not available because Java attach classes are missing."
              + "\n\n"
              + "Please run the profiler UI on the bundled JRE\n"
              + "or on a full JDK or on a JRE with \"jdk.attach\" module.");
    }

    final int pid = proc.pid;

    Log.info("Attaching agent to: PID=" + pid + " " + proc.getCommandLine());

    new ProgressTask(
        "Connecting to Application...",
        0,
        progress -> {
          progress.setText("Attaching profiler agent...");
          progress.setCancelable(true);

          final AttachResult result = JvmAttacher.attach(pid, opts, null, null, true);

          // A failed attach shows the message with the local-profiling help topic and skips the
          // wait.
          if (result.hasError()) {
            showAttachFailure(":\n\n" + result.getErrorMessage(), HelpTopics.AgentTopics.LOCAL_PROFILING);
            return;
          }

          // Resetting the timer makes the loader run sooner, so waitForAgent can see the agent
          // appear.
          processLoader.resetTimer();

          waitForAgent(progress, pid);
        });
  }
}
