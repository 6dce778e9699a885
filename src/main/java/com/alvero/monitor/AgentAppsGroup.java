/*
 * Shows the applications running with a profiler agent on one remote connection and opens a
 * profiler view for a chosen one. The node builds a RemoteSession from the connection settings,
 * applying SSH settings when present. Its ProcessListLoader logs the session in lazily and probes
 * every host/port pair it reports with a ProfilerController. It keeps the results keyed by address
 * and publishes them through setAfterRefresh. connect maps an agent port to its local counterpart
 * and opens the view on the event dispatch thread; close ends the session.
 */
package com.alvero.monitor;

import com.google.gson.annotations.SerializedName;
import com.alvero.util.HostPort;
import com.alvero.remote.RemoteSession;
import com.alvero.remote.SshConfig;
import com.alvero.remote.error.ConnectionSettings;
import com.alvero.aa.sftp.SshConnection;
import com.alvero.aa.sftp.SshException;
import com.alvero.attach.ProcessInfo;
import com.alvero.attach.ProcessInfo2;
import com.alvero.controller.ProfilerController;
import com.alvero.snapshot2.LocalController;
import com.alvero.ui.ProgressTask;
import com.alvero.ak.actions2.CaptureLauncher;
import com.alvero.ui.render.icons.TitledIcon;
import com.alvero.util.Bitness;
import com.alvero.util.ProfilerException;
import com.alvero.util.StringUtils;
import com.alvero.util.UnexpectedTypeException;
import com.alvero.dialog.json.GsonHolder;

import java.awt.EventQueue;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Group used to show processes with profiler agent loaded. */
class AgentAppsGroup extends ConnectionNode {
  /**
   * Created once per node and shared by the loader and connect; close() closes it.
   */
  private final @NotNull RemoteSession session;
  private final @NotNull Refresher loader = new ProcessListLoader();
  private final @NotNull Icon icon;

  public AgentAppsGroup(final @NotNull ConnectionSettings connection, final @NotNull MonitorContext host) {
    super(connection, host);

    // SSH settings are applied right after creation, before the loader first connects.
    session = connection.createSession();

    if (connection.hasSsh()) {
      session.applySshConfig(connection.getSshConfig());
    }

    icon = new TitledIcon(host.session.getIcons().remoteIcon, "Remote applications with profiler agent");
  }

  @Override
  @NotNull String getName() {
    return connection.getName();
  }

  @Override
  protected @NotNull Icon getIcon() {
    return icon;
  }

  @Override
  protected @NotNull String getDescription() {
    return "Applications running with profiler agent on " + session.getHostName();
  }

  @Override
  @NotNull Refresher getRefresher() {
    return loader;
  }

  /**
   * Gson target for the VM info JSON; cpuTimeNs keeps -1 and cpuCount keeps 1 when the JSON omits
   * them.
   */
  private static class ProcessInfoJson {
    @SerializedName("user")
    @Nullable String userName;

    @SerializedName("commandLine")
    @Nullable String commandLine;

    @SerializedName("cpuTimeNs")
    long cpuTimeNs = -1;

    @SerializedName("timeNs")
    long timeNs;

    @SerializedName("cpuCount")
    int cpuCount = 1;
  }

  private class ProcessListLoader extends Refresher {
    /**
     * Last process seen per host/port pair, so each load can pass the previous sample to
     * updateCpuUsage.
     */
    private final @NotNull HashMap<HostPort, ProcessInfo2> knownProcesses = new HashMap<>();
    /**
     * Set after a successful connect and login; cleared when an SSH reconnect check fails, so the
     * next load logs in again.
     */
    boolean sessionOpened = false;

    @Override
    synchronized void load() {
      if (!sessionOpened) {
        try {
          session.connect();
          session.login();
        } catch (final SshException | UnknownHostException e) {
          // A connect or login failure publishes the error nodes from ProblemFinder and still
          // marks the group loaded, so a "Fix..." action is offered.
          setAfterRefresh(
              () -> {
                errorNodes = ProblemFinder.problemsFor(AgentAppsGroup.this, connection, e);
                loaded = true;
              });
          return;
        }

        sessionOpened = true;
      }

      final HostPort[] pairs = session.getHostPorts();

      // With no pairs the load returns before setAfterRefresh, so the last published list and
      // errors stay as they were.
      if (pairs.length == 0) return;

      for (final HostPort hp : pairs) {
        final ProcessInfo2 proc = createProcess(hp.host, hp.getPort());

        if (proc != null) {
          // put returns null for an address seen for the first time, so updateCpuUsage then gets
          // no previous sample.
          final ProcessInfo2 oldProc = knownProcesses.put(hp, proc);

          updateCpuUsage(proc, oldProc);
        } else {
          // An address whose probe fails is dropped, so it leaves the list on this refresh.
          knownProcesses.remove(hp);
        }
      }

      // A snapshot copy is handed to the UI callback so later loads can change the map freely.
      final ArrayList<ProcessInfo2> list = new ArrayList<>(knownProcesses.values());

      setAfterRefresh(
          () -> {
            errorNodes = ErrorNode.EMPTY;
            loaded = true;
            applications = list;
          });

      // The SSH check below runs only when no agent answered at all.
      if (!knownProcesses.isEmpty()) return;

      final SshConfig config = session.getSshConfig();

      if (config == null) return;

      // trying to fix the connection
      for (final SshConnection conn : config.getConnections()) {
        try {
          conn.ensureConnected();
        } catch (final SshException e) {
          session.close();
          sessionOpened = false;

          return;
        }
      }
    }

    private @Nullable ProcessInfo2 createProcess(final @NotNull String host, final int port) {
      // A port of 0 is rejected with an exception rather than probed.
      if (port == 0) {
        throw new UnexpectedTypeException(port);
      }

      int pid;

      String sessionName;
      String hostId;
      ProcessInfoJson info = null;

      try {
        final ProfilerController controller = new ProfilerController(host, port);
        sessionName = controller.getSessionName();
        pid = controller.getPid();
        hostId = controller.getHostId();

        // A failure while reading or parsing VM info leaves info null; the process is still
        // listed, without user, command line or CPU figures.
        try {
          final String json = controller.getVmInfo();
          info = GsonHolder.compactGson.fromJson(json, ProcessInfoJson.class);
        } catch (Throwable ex) {
          // VM details are optional
        }
      } catch (final ProfilerException e) {
        // Only an incompatible agent keeps the entry; any other ProfilerException makes the caller
        // remove the address.
        if (!(e.getCause() instanceof ProfilerController.IncompatibleAgentException)) {
          return null;
        }

        final ProfilerController.IncompatibleAgentException ex =
            (ProfilerController.IncompatibleAgentException) e.getCause();

        // An incompatible agent is listed with pid 0, the session name the agent reported and an
        // empty host id.
        pid = 0;
        sessionName = ex.agentSessionName;
        hostId = "";
      }

      final String userName;
      final String cmdLine;

      if (info != null) {
        userName = info.userName;
        cmdLine = info.commandLine;
      } else {
        userName = null;
        cmdLine = null;
      }

      final ProcessInfo2 proc =
          new ProcessInfo2(
              pid,
              hostId,
              new ProcessInfo(StringUtils.splitCommandLine(cmdLine), sessionName),
              userName,
              Bitness.UNKNOWN,
              port);

      // CPU time, CPU count and elapsed time are set only from parsed VM info; otherwise
      // ProcessInfo2 keeps its own defaults.
      if (info != null) {
        proc.setCpuTimeNs(info.cpuTimeNs);
        proc.setCpuCount(info.cpuCount);
        proc.setTimeNs(info.timeNs);
      }

      return proc;
    }
  }

  @Override
  void connect(final @NotNull ProcessInfo2 proc, final @Nullable String onlyArgs) {
    final int port = proc.getAgentPort();

    // A process without an agent port cannot be opened, so the call does nothing.
    if (port == 0) return;

    new ProgressTask(
        "Connecting to Application...",
        0,
        progress -> {
          // Starts as the remote port and is replaced by the local port at the same index, so
          // getHostPorts and getLocalPorts are read as parallel arrays; for example, pair 1 with
          // port 10001 picks getLocalPorts()[1].
          int agentPort = port;

          final HostPort[] pairs = session.getHostPorts();

          for (int i = 0; i < pairs.length; ++i) {
            if (pairs[i].getPort() == port) {
              agentPort = session.getLocalPorts()[i];

              break;
            }
          }

          // Needs at least one host/port pair; an empty array throws here.
          final String host = session.getHostPorts()[0].host;

          final LocalController ctl = new LocalController(host, proc.getAgentPort());
          ctl.displayName = session.getHostName() + ":" + agentPort;

          // The profiler view is opened on the event dispatch thread because this lambda runs
          // inside the progress task.
          EventQueue.invokeLater(() -> CaptureLauncher.openProfilerView(this.host.session, ctl));
        });
  }

  @Override
  void close() {
    session.close();
  }
}
