package com.alvero.monitor;

import com.alvero.attach.StandInLibrary;
import com.alvero.component.SessionComponent;
import com.alvero.component.StartupMode;
import com.alvero.remote.AgentAddress;
import com.alvero.remote.error.ConnectionSettings;
import com.alvero.statistics.UsageStatistics;
import com.alvero.ui.SwingDriver;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * A connection of the "Monitor Applications" tree that lists the agents at a host and a port
 * list: two stand-in agents on 127.0.0.1, and a port where nothing listens.
 */
class AgentAppsGroupTest {
  @TempDir
  Path home;

  private Process startAgent(List<Process> started) throws Exception {
    String java = new File(System.getProperty("java.home"), "bin/java").getPath();
    Process process = new ProcessBuilder(java, "-Duser.home=" + home, "stubs/agent/StandInAgent.java", "--no-workload")
      .redirectError(ProcessBuilder.Redirect.INHERIT).start();
    started.add(process);
    return process;
  }

  private static int port(Process agent) throws Exception {
    String line = new BufferedReader(new InputStreamReader(agent.getInputStream(), StandardCharsets.UTF_8)).readLine();
    return Integer.parseInt(line.substring("listening on ".length()).trim());
  }

  @Test
  void agentsOnThePortsOfTheListAreShown() throws Exception {
    StandInLibrary.ensure();
    List<Process> agents = new ArrayList<>();
    try {
      int first = port(startAgent(agents));
      int second = port(startAgent(agents));
      SessionComponent session = SessionComponent.create(StartupMode.UI);
      UsageStatistics.current = session.getThreadFactory();
      ConnectionSettings connection = new ConnectionSettings();
      connection.setName("Agents here");
      connection.setAddress(new AgentAddress("127.0.0.1", first + "," + second + ",1"));
      session.getDumpWriter().addHost(connection);

      MonitorContext[] monitor = new MonitorContext[1];
      SwingDriver.onEdt(() -> monitor[0] = new MonitorContext(session));
      ProcessGroup group = null;
      for (Node root : monitor[0].getTree().getTreeModel().getRoots()) {
        if (root instanceof AgentAppsGroup) group = (ProcessGroup) root;
      }
      group.getRefresher().refreshAndSchedule();
      Set<Integer> ports = new TreeSet<>();
      ProcessGroup loaded = group;
      SwingDriver.onEdt(() -> {
        loaded.runPendingUpdate();
        for (Node node : loaded.getChildNodes(monitor[0].getListContext())) {
          ports.add(((ProcessNode) node).getProcessInfo().getAgentPort());
        }
      });
      assertEquals(new TreeSet<>(List.of(first, second)), ports);
    } finally {
      for (Process agent : agents) agent.destroy();
    }
  }
}
