/*
 * Builds a small memory snapshot in a temporary directory, runs the extractor against it in a
 * separate JVM, and checks the exit code, the printed path and the written file. A second case
 * writes a bare HPROF header and expects a refusal. The helper extract returns a two-element
 * array, holding the exit code as a byte and the combined output, and each test reads it by index.
 * The child JVM is given the temporary directory as its user.home, so the extracted snapshot is
 * looked for under that directory.
 */
package com.alvero.heap.stats;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alvero.TestClassPath;
import com.alvero.attach.StandInLibrary;
import com.alvero.calltree.CallTreeMerger;
import com.alvero.collections.primitive.CodePointTable;
import com.alvero.component.ConfigStore;
import com.alvero.component.SaveScheduler;
import com.alvero.heap.convert.SnapshotWriter;
import com.alvero.snapshot2.SnapshotDatabase;
import com.alvero.snapshot2.SnapshotHeader;
import com.alvero.ui.FilterManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs "Main1 -extract-performance-snapshot FILE" as its own process.
 */
class PerformanceSnapshotExtractorTest {
  @TempDir
  Path dir;

  // the exit code and the output
  private Object[] extract(File file) throws Exception {
    StandInLibrary.ensure();
    File log = dir.resolve("extract.log").toFile();
    // The child reuses the running JVM's java binary and the test class path, and runs headless so
    // no window opens. Passing the temporary directory as user.home is why the extracted file is
    // expected under dir below.
    Process process = new ProcessBuilder(List.of(new File(System.getProperty("java.home"), "bin/java").getPath(),
        "-cp", TestClassPath.get(), "-Dyk.agent.dir=" + System.getProperty("yk.agent.dir"), "-Djava.awt.headless=true",
        "-Duser.home=" + dir, "com.alvero.Main1", "-extract-performance-snapshot", file.getPath()))
      .redirectErrorStream(true).redirectOutput(log).start();
    // If the child has not exited within two minutes, the test fails here before the exit value is
    // read.
    assertTrue(process.waitFor(2, TimeUnit.MINUTES));
    // Casting to byte turns an exit status of 255, which is how an exit of -1 reads on Unix-like
    // systems, back into -1, so refusesHprof can compare with (byte) -1.
    return new Object[]{(byte) process.exitValue(), new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8)};
  }

  @Test
  void extractsTheCallTreeOfAMemorySnapshot() throws Exception {
    FilterManager filters = new FilterManager(new ConfigStore(dir.toFile()), new SaveScheduler());
    SnapshotDatabase db = new SnapshotDatabase(filters);
    int main = db.addMethodSlot();
    db.setMethod(main, db.internString("app.Main", true), db.internString("main", true), db.internString("()V", true), 0, 0, 0);
    // Adds one call-tree child for main under node 0, so the snapshot has a call tree to extract.
    CallTreeMerger.findOrAddChild(db, 0, db.internCodePoint(new CodePointTable(), main, 0));
    db.completeLoading();
    File memory = dir.resolve("app.snapshot").toFile();
    // flag bit 0: a memory snapshot
    new SnapshotWriter(db, memory, "app", null, null, 0L, 1L, 1L);

    Object[] result = extract(memory);
    // The combined output is passed as the assertion message, so a failing exit code shows what
    // the child printed.
    assertEquals((byte) 0, result[0], (String) result[1]);
    File extracted = dir.resolve(".alvero/snapshots/app-performance.snapshot").toFile();
    assertTrue(((String) result[1]).contains("Snapshot extracted: " + extracted.getPath()), (String) result[1]);
    // The extracted file must no longer be flagged as a memory snapshot, and it must still resolve
    // the method written above by its class, name and signature.
    assertFalse(SnapshotHeader.open(extracted).isMemorySnapshot());
    assertEquals("app.Main.main()", new SnapshotDatabase(filters, extracted, true).getMethodChecked(1).toString());
  }

  @Test
  void refusesHprof() throws Exception {
    File hprof = dir.resolve("dump.hprof").toFile();
    byte[] header = new byte[128];
    byte[] magic = "JAVA PROFILE 1.0.2".getBytes(StandardCharsets.US_ASCII);
    System.arraycopy(magic, 0, header, 0, magic.length);
    // The array starts out zero-filled, so byte 18 ends the 18-byte magic string and bytes 19 to
    // 22 hold a big-endian 8, the identifier size of an HPROF header. The file therefore begins
    // like an HPROF dump.
    header[magic.length + 4] = 8;
    Files.write(hprof.toPath(), header);

    Object[] result = extract(hprof);
    assertEquals((byte) -1, result[0]);
    assertTrue(((String) result[1]).contains("Cannot extract performance snapshot from HPROF file"), (String) result[1]);
  }
}
