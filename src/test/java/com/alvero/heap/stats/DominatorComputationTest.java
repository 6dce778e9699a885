package com.alvero.heap.stats;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.alvero.Natives;
import com.alvero.attach.StandInLibrary;

import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The dominator pass as HeapSnapshot runs it on the object storage, without a loaded heap dump: the
 * storage writes the graph file, DominatorComputation runs the computer on it, and the storage reads
 * the immediate dominators back.
 */
class DominatorComputationTest {
  @TempDir
  Path dir;

  @BeforeAll
  static void loadLibrary() throws Exception {
    StandInLibrary.ensure();
  }

  @Test
  void diamondIsDominatedByItsTop() {
    // 1 -> 2, 1 -> 3, 2 -> 4, 3 -> 4 (the diamond), 2 -> 5; slot 0 of each object is its class.
    long storage = Natives.createStorage(5);
    try {
      Natives.setRefs(storage, new int[] {1, 1, 2, 3, 2}, new int[] {2, 3, 4, 4, 5}, new int[] {1, 2, 1, 1, 2}, 5);
      DominatorComputation dc = new DominatorComputation(dir.resolve("diamond.hprof").toString());
      try {
        Natives.computeDominatorsImpl(dc.inputPath, dc.dominatorPath, TempFiles.readTempDirSetting(), dc::run, storage,
            new int[] {1}, new int[] {0b111110});
      } finally {
        dc.cleanup();
      }
      assertEquals(0, Natives.getDominatorImpl(storage, 1));
      assertEquals(1, Natives.getDominatorImpl(storage, 2));
      assertEquals(1, Natives.getDominatorImpl(storage, 3));
      // Reached through both sides, so neither side dominates it.
      assertEquals(1, Natives.getDominatorImpl(storage, 4));
      assertEquals(2, Natives.getDominatorImpl(storage, 5));
    } finally {
      Natives.deleteStorage(storage);
    }
  }

  @Test
  void failingComputerFailsTheRun() {
    // No input file was written, so the computer returns an error code.
    DominatorComputation dc = new DominatorComputation(dir.resolve("missing.hprof").toString());
    dc.cleanup();
    assertThrows(RuntimeException.class, dc::run);
  }
}
