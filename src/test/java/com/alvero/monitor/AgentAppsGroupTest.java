package com.alvero.monitor;

import com.alvero.attach.StandInLibrary;
import com.alvero.component.SessionComponent;
import com.alvero.component.StartupMode;
import com.alvero.controller.StandInAgentProcess;
import com.alvero.remote.AgentAddress;
import com.alvero.remote.error.ConnectionSettings;
import com.alvero.statistics.UsageStatistics;
import com.alvero.ui.SwingDriver;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * A connection of the "Monitor Applications" tree that lists the agents at a host and a port
 * list: two stand-in agents on 127.0.0.1, and a port where nothing listens.
 */
class AgentAppsGroupTest {
  @Test
  void agentsOnThePortsOfTheListAreShown() throws Exception {
    StandInLibrary.ensure();
    // Port 0 lets each agent pick a free port, which is read back from its port field.
    // Try-with-resources closes both agents at the end.
    try (StandInAgentProcess firstAgent = new StandInAgentProcess(0); StandInAgentProcess secondAgent = new StandInAgentProcess(0)) {
      int first = firstAgent.port;
      int second = secondAgent.port;
      SessionComponent session = SessionComponent.create(StartupMode.UI);
      UsageStatistics.current = session.getUsageStatistics();
      ConnectionSettings connection = new ConnectionSettings();
      connection.setName("Agents here");
      // The port list is comma-separated text, for example "40001,40002,1". Port 1 is included to
      // show that a port with nothing listening adds no node.
      connection.setAddress(new AgentAddress("127.0.0.1", first + "," + second + ",1"));
      session.getRemoteHostStore().addHost(connection);

      MonitorContext[] monitor = new MonitorContext[1];
      SwingDriver.onEdt(() -> monitor[0] = new MonitorContext(session));
      ProcessGroup group = null;
      for (Node root : monitor[0].getTree().getTreeModel().getRoots()) {
        if (root instanceof AgentAppsGroup) group = (ProcessGroup) root;
      }
      group.getRefresher().refreshAndSchedule();
      Set<Integer> ports = new TreeSet<>();
      // An effectively final copy for the lambda, since group is assigned inside the loop.
      ProcessGroup loaded = group;
      SwingDriver.onEdt(() -> {
        loaded.runPendingUpdate();
        for (Node node : loaded.getChildNodes(monitor[0].getListContext())) {
          ports.add(((ProcessNode) node).getProcessInfo().getAgentPort());
        }
      });
      // Comparing TreeSets ignores order and duplicates, so only which ports appear matters.
      assertEquals(new TreeSet<>(List.of(first, second)), ports);
    }
  }
}
