/*
 * Reads telemetry from an agent process into a SnapshotDatabase the way a refresh loop does and
 * checks what arrives. After sampling starts and a pause, one read followed by defineTables must
 * yield a telemetry row, thread and CPU data, the process id and the File event table. A second
 * read after another pause must add rows beyond the last index and must not lose frames. Sampling
 * is stopped before the agent closes.
 */
package com.alvero.controller;

import com.alvero.component.ConfigStore;
import com.alvero.component.SaveScheduler;
import com.alvero.snapshot2.ReadOptions;
import com.alvero.snapshot2.SnapshotDatabase;
import com.alvero.ui.FilterManager;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Telemetry of the stand-in agent read into a live session's database, as DbUpdateLoop reads it.
 */
class ProfilerControllerTelemetryTest {
  /**
   * The low 20 bits, requesting every category in one read.
   */
  private static final int ALL_CATEGORIES = (1 << 20) - 1;

  @TempDir
  Path dir;

  @Test
  void telemetryFillsTheDatabase() throws Exception {
    try (StandInAgentProcess agent = new StandInAgentProcess(0)) {
      ProfilerController controller = new ProfilerController("127.0.0.1", agent.port);
      SnapshotDatabase db = new SnapshotDatabase(new FilterManager(new ConfigStore(dir.toFile()), new SaveScheduler()), null,
                                                 controller, ReadOptions.defaults(), true);
      // Sampling has to run so cpuProfile holds data by the time it is checked.
      controller.startSampling(null);
      Thread.sleep(2500);
      controller.readFieldsMasked(ALL_CATEGORIES, db);
      // Tables are defined only after the fields are read, so findTable can see File.
      db.defineTables();

      int last = db.getLastIndex();
      assertTrue(last >= 0);
      // Column 0 of the newest row is heap used and column 5 is live threads; both must be
      // positive.
      assertTrue(db.getTelemetryValue(last, 0) > 0, "heap used");
      assertTrue(db.getTelemetryValue(last, 5) > 0, "live threads");
      // The agent reports its pid as a string under yk.pid, and it must equal the pid of the
      // process this test started.
      assertEquals(Long.toString(agent.process.pid()), db.getStringForName("yk.pid"));
      assertTrue(db.getThreads().length > 0);
      assertTrue(db.cpuProfile.isNotEmpty());
      assertNotNull(db.findTable("File"));

      // the next read brings only the new rows
      int frames = db.getFrameCount();
      // Waits so the agent produces rows newer than the last index read.
      Thread.sleep(1500);
      controller.readFieldsMasked(ALL_CATEGORIES, db);
      assertTrue(db.getLastIndex() > last);
      assertTrue(db.getFrameCount() >= frames);
      controller.stopCpuProfiling();
    }
  }
}
