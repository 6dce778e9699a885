package com.alvero.youmonitor.repository;

import com.alvero.app.Notifier;
import com.alvero.util.Counter;
import com.alvero.util.Pair;
import com.alvero.youmonitor.LogEvent;
import com.alvero.youmonitor.TestTreeUtils;
import com.alvero.youmonitor.events.EventGraphs;
import com.alvero.youmonitor.events.EventTreeModel;
import com.alvero.youmonitor.events.RootEvent;
import com.alvero.youmonitor.model.RunEvent;
import com.alvero.youmonitor.repository.source.DemoSource;
import com.alvero.youmonitor.telemetry.LogDetails;
import com.alvero.youmonitor.testing.TestCaseEvent;

import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class Session2Test {
  @Test
  void demoRepositoryLoadsIntoBuildWithTestTreeAndGraphs() {
    Repository repository = new DemoSource(new Notifier()).createRepository();
    repository.load();
    try {
      List<? extends Session2> builds = new BuildCollector(repository).getBuilds();
      assertEquals(1, builds.size());
      Session2 build = builds.get(0);
      build.load();

      assertEquals(LoadState.LOADED, build.getLoadState());
      assertEquals("gradle build", build.getName());
      assertEquals(Status.FAILED, build.getStatus());
      assertEquals(1700000000000L, build.getStartTime());
      assertEquals(3800, build.getDuration());

      Counter total = new Counter(), passed = new Counter(), failed = new Counter(), skipped = new Counter();
      TestTreeUtils.countByStatus(build, TestCaseEvent.class, total, passed, failed, skipped);
      assertArrayEquals(new long[]{3, 1, 1, 1}, new long[]{total.get(), passed.get(), failed.get(), skipped.get()});
      assertEquals(List.of(new Pair<>("compileJava", 1870L)), TestTreeUtils.totalsByName(build));

      EventTreeModel tree = new EventTreeModel(EventTreeModel.ViewMode.TIMELINE, build);
      LogEvent[] roots = tree.getRoots();
      assertEquals(1, roots.length);
      assertTrue(roots[0] instanceof RunEvent);
      LogEvent[] underRun = tree.getChildren(roots[0]);
      assertTrue(underRun[0] instanceof RootEvent);
      assertTrue(underRun[0].hasError, "a failed test marks the build");

      LogDetails machine = build.getAggregate("demo-machine");
      assertNotNull(machine);
      assertEquals(98304 * 1024L, machine.getRecord(machine.getLastIndex()).getColumnValue(machine.findMetric("heap").column));
      assertNotNull(new EventGraphs(build, null).createGraph("Heap memory"));
    } finally {
      repository.dispose();
    }
  }
}
