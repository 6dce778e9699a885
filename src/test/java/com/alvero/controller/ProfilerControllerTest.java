/*
 * Runs ProfilerController against one agent process shared by every test in the class. The tests
 * cover the connection handshake, starting and stopping CPU sampling, capturing a snapshot and
 * fetching it back both compressed and uncompressed, extracting the performance part of a memory
 * snapshot, reading the thread list, storing triggers in the agent, and detecting that a different
 * process now listens on the same port. Each test opens its own controller on the shared port, so
 * state the agent keeps, such as triggers, carries over between tests unless a test resets it.
 */
package com.alvero.controller;

import com.alvero.attach.StandInLibrary;
import com.alvero.component.ConfigStore;
import com.alvero.component.SaveScheduler;
import com.alvero.heap.stats.PerformanceSnapshotExtractor;
import com.alvero.probes.triggers.Duration;
import com.alvero.probes.triggers.Serialization;
import com.alvero.probes.triggers.TimerListener;
import com.alvero.probes.triggers.actions.Action;
import com.alvero.probes.triggers.actions.CapturePerformanceSnapshotAction;
import com.alvero.snapshot2.SnapshotHeader;
import com.alvero.ui.FilterManager;
import com.alvero.util.Holder;
import com.alvero.util.ProfilerException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * ProfilerController against the stand-in agent.
 */
class ProfilerControllerTest {
  /**
   * Started once before all tests and closed after all of them; every test connects to its port.
   */
  private static StandInAgentProcess agent;

  @BeforeAll
  static void startAgent() throws IOException {
    agent = new StandInAgentProcess(0);
  }

  @AfterAll
  static void stopAgent() throws Exception {
    agent.close();
  }

  @Test
  void handshake() {
    ProfilerController controller = new ProfilerController("127.0.0.1", agent.port);
    // Connecting is enough to fill these values, so no request is sent before they are read.
    assertEquals(agent.process.pid(), controller.getPid());
    assertEquals("StandInAgent", controller.getSessionName());
    // The agent reports as its options the path of the snapshot directory it was started with.
    assertEquals(agent.snapshots.getAbsolutePath(), controller.getAgentOptions());
    // The platform string is passed as the message so a failure shows what the agent reported.
    assertTrue(controller.platform.startsWith("linux-"), controller.platform);
    assertTrue(controller.getSessionTimestamp() > 0);
    assertTrue(controller.isConnected());
  }

  @Test
  void cpuSampling() {
    ProfilerController controller = new ProfilerController("127.0.0.1", agent.port);
    controller.startSampling(null);
    long status = controller.getStatus();
    assertTrue(FlagNames.isRegularSampling(status));
    controller.stopCpuProfiling();
    assertFalse(FlagNames.isCpuProfiling(controller.getStatus()));
    // Flag value 8 is refused with IllegalArgumentException.
    assertThrows(IllegalArgumentException.class, () -> controller.startProfiling(8L, null));
  }

  @Test
  void captureAndTransfer() throws IOException {
    ProfilerController controller = new ProfilerController("127.0.0.1", agent.port);
    StringBuilder progress = new StringBuilder();
    // Flags 0 with the name capture-test makes the agent write a snapshot; the callback collects
    // each progress value, and the returned string is the snapshot's path on the agent side.
    String path = controller.performLongOperation(0L, null, "capture-test", p -> progress.append(p).append(' '));
    File file = new File(path);
    // Canonical files are compared so that differently spelled paths to the same temporary
    // directory still match.
    assertEquals(agent.snapshots.getCanonicalFile(), file.getParentFile().getCanonicalFile());
    assertTrue(progress.length() > 0);

    List<? extends TransferableSnapshot> remote = controller.getTransferableSnapshots();
    // The agent lists the new snapshot under the same path and with the file's full size.
    assertTrue(remote.stream().anyMatch(s -> s.name.equals(path) && s.size == file.length()));

    byte[] expected = Files.readAllBytes(file.toPath());
    // The same file is fetched twice, once uncompressed and once compressed, and both must give
    // exactly the bytes on disk.
    for (boolean compressed : new boolean[]{false, true}) {
      ByteArrayOutputStream received = new ByteArrayOutputStream();
      controller.fetchFile(path, new ProfilerController.DataSink() {
        @Override
        public void write(long length, byte[] bytes, int lenght) {
          assertEquals(expected.length, length);
          received.write(bytes, 0, lenght);
        }

        @Override
        public File getFile() {
          return file;
        }
      }, compressed);
      assertArrayEquals(expected, received.toByteArray());
    }
  }

  @Test
  void memorySnapshotGivesItsPerformancePart() throws Exception {
    StandInLibrary.ensure();
    ProfilerController controller = new ProfilerController("127.0.0.1", agent.port);
    // flag bit 0: a memory snapshot
    File memory = new File(controller.performLongOperation(1L, null, "memory-test", null));
    // checkExtractable must return null for this memory snapshot before its performance part is
    // extracted.
    assertNull(PerformanceSnapshotExtractor.checkExtractable(SnapshotHeader.open(memory)));
    FilterManager filters = new FilterManager(new ConfigStore(agent.home), new SaveScheduler());
    // Loads the memory snapshot and writes its performance part to a new file, which the finally
    // block deletes whatever the checks do.
    File performance = PerformanceSnapshotExtractor.createPerformanceSnapshotFile(PerformanceSnapshotExtractor.loadSnapshot(filters, memory, true));
    try {
      SnapshotHeader header = SnapshotHeader.open(performance);
      assertFalse(header.isMemorySnapshot());
      // The extracted file is no longer a memory snapshot but keeps the session name of the
      // original.
      assertEquals("StandInAgent", header.sessionName);
    }
    finally {
      performance.delete();
    }
  }

  @Test
  void threadDump() {
    ProfilerController controller = new ProfilerController("127.0.0.1", agent.port);
    Holder<ClassDescriptor[]> threads = new Holder<>();
    // readClassDescriptors fills the holder with one descriptor per thread of the agent process.
    controller.readClassDescriptors(threads);
    ClassDescriptor compute = Arrays.stream(threads.get()).filter(t -> t.name.equals("Workload Compute")).findFirst().orElseThrow();
    assertTrue(compute.stackTrace.length > 0);
    // The compute thread must have a stack trace and a parentId of -1.
    assertEquals(-1, compute.parentId);
  }

  @Test
  void triggersAreKeptByTheAgent() {
    TimerListener<Action> timer = new TimerListener<>();
    timer.myDelay = new Duration(5L, Duration.Unit.MINUTES);
    timer.getActions().add(new CapturePerformanceSnapshotAction());
    // A timer trigger with a 5-minute delay and a capture action, turned into the text form that
    // setTriggers sends.
    String text = Serialization.serializeListeners(Collections.singletonList(timer));
    ProfilerController controller = new ProfilerController("127.0.0.1", agent.port);
    controller.setTriggers(text, false);
    // A second, fresh controller reads back the same text, so the triggers are kept by the agent,
    // not by the controller that set them.
    assertEquals(text, new ProfilerController("127.0.0.1", agent.port).getCachedTriggers());

    // Malformed trigger text is refused with a ProfilerException whose message names the delay.
    ProfilerException e = assertThrows(ProfilerException.class, () -> controller.setTriggers("Timer delay", false));
    assertTrue(e.getMessage().contains("delay"), e.getMessage());
    // After the refusal the triggers set before are still in force.
    assertEquals(text, controller.getTriggers());
    // Clears the triggers so the shared agent carries none into other tests.
    controller.setTriggers("", false);
  }

  @Test
  void restartedProcessIsDetected() throws Exception {
    int port;
    ProfilerController controller;
    try (StandInAgentProcess first = new StandInAgentProcess(0)) {
      port = first.port;
      // The controller is created while the first process runs, and that process is closed when
      // the try block ends.
      controller = new ProfilerController("127.0.0.1", port);
    }
    // A new process on the same port, so the controller now reaches a different process than the
    // one it connected to.
    try (StandInAgentProcess second = new StandInAgentProcess(port)) {
      ProfilerException e = assertThrows(ProfilerException.class, controller::getStatus);
      // The change is reported as a ProfilerException caused by ProcessChangedException, and the
      // controller also records it in sessionChanged.
      assertInstanceOf(ProfilerController.ProcessChangedException.class, e.getCause());
      assertTrue(controller.sessionChanged);
    }
  }
}
