/*
 * Lists local processes reported by the CLR agent and attaches the profiler to a chosen one. The
 * constructor must run on the event dispatch thread; it takes the ClrAgent from the session and
 * starts a loader that runs every second. A failing listAgents call becomes a single error node
 * over an empty list. Attaching mirrors the JVM flow: attach in a progress task, reset the loader
 * timer, then wait for the agent.
 */
package com.alvero.monitor;

import com.alvero.attach.ProcessInfo2;
import com.alvero.clr.ClrAgent;
import com.alvero.clr.rpc.ClrException;
import com.alvero.ui.HelpTopics;
import com.alvero.ui.ProgressTask;
import com.alvero.util.Assertions;
import com.alvero.util.Logger2.Log;

import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Group listing local processes found through the CLR agent. */
final class LocalAttachTask extends LocalApplicationsGroup {
  private final @NotNull Refresher processLoader = new ProcessLoader();
  /**
   * Used both for listing and for attaching.
   */
  private final @NotNull ClrAgent attacher;

  public LocalAttachTask(final @NotNull MonitorContext context) {
    super(context);

    Assertions.assertEventDispatchThread();

    attacher = this.getSession().getClrMonitor();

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
      ProcessInfo2[] infos;
      Throwable error;
      // Any throwable from listAgents is kept instead of thrown, so a failing load still publishes
      // an empty list with one error node.
      try {
        infos = attacher.listAgents();
        error = null;
      } catch (Throwable t) {
        infos = new ProcessInfo2[0];
        error = t;
      }

      final List<ProcessInfo2> list = Arrays.asList(infos);
      // Copied into an effectively final variable so the lambda can capture it.
      final Throwable error2 = error;

      refreshEntries(list);

      setAfterRefresh(
          () -> {
            errorNodes =
                error2 == null ? ErrorNode.EMPTY : new ErrorNode[] {new ErrorNode(LocalAttachTask.this, error2, null)};

            applications = list;
          });
    }
  }

  @Override
  protected void attachProcess(final @NotNull ProcessInfo2 proc, final @Nullable String probe) {
    // Runs before the progress task starts, on the calling thread.
    attacher.checkAgentRegistration();

    final int pid = proc.pid;

    Log.info("Attaching agent to: PID=" + pid + " " + proc.getCommandLine());

    new ProgressTask(
        "Connecting to Application...",
        0,
        progress -> {
          progress.setText("Attaching profiler agent...");
          progress.setCancelable(true);

          try {
            attacher.attach(pid, probe);
          } catch (final ClrException e) {
            showAttachFailure(":\n\n" + e.getMessage(), HelpTopics.SetupTopics.TROUBLESHOOTING);
            return;
          }

          // The timer reset makes the next listing come sooner, for waitForAgent.
          processLoader.resetTimer();

          waitForAgent(progress, pid);
        });
  }
}
