/*
 * Checks the command-line export by running Main1 with -export as its own JVM on a snapshot the
 * test builds. Before each test a small database is filled with two methods, a two-level CPU call
 * tree, one thread and one Message event row, then written to a snapshot file. The export helpers
 * launch the process with the test class path, a temporary user.home and optional system
 * properties, wait up to two minutes and return the exit code. The tests check the files written
 * with the default test options, with no options, and the codes for a missing or nonexistent
 * output directory.
 */
package com.alvero.export;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alvero.TestClassPath;
import com.alvero.attach.StandInLibrary;
import com.alvero.calltree.CallTreeMerger;
import com.alvero.collections.primitive.CodePointTable;
import com.alvero.component.ConfigStore;
import com.alvero.component.SaveScheduler;
import com.alvero.heap.convert.SnapshotWriter;
import com.alvero.snapshot2.IndexBuffer;
import com.alvero.snapshot2.SnapshotDatabase;
import com.alvero.ui.FilterManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs "Main1 -export SNAPSHOT DIR" as its own process on a snapshot the program wrote.
 */
class ExportRunnerTest {
  @TempDir
  Path dir;
  /**
   * Written afresh before each test.
   */
  File snapshot;

  @BeforeEach
  void writeSnapshot() throws Exception {
    FilterManager filters = new FilterManager(new ConfigStore(dir.toFile()), new SaveScheduler());
    SnapshotDatabase db = new SnapshotDatabase(filters);
    // a CPU call tree: app.Main.main (40 ms, 10 of them its own) calls app.Worker.work (30 ms)
    int main = db.addMethodSlot();
    db.setMethod(main, db.internString("app.Main", true), db.internString("main", true), db.internString("()V", true), 0, 0, 0);
    int work = db.addMethodSlot();
    db.setMethod(work, db.internString("app.Worker", true), db.internString("work", true), db.internString("()V", true), 0, 0, 0);
    CodePointTable codePoints = new CodePointTable();
    // The node for main goes under node 0, and the node for work under it, so work is main's
    // callee.
    int top = CallTreeMerger.findOrAddChild(db, 0, db.internCodePoint(codePoints, main, 0));
    int child = CallTreeMerger.findOrAddChild(db, top, db.internCodePoint(codePoints, work, 7));
    db.defineThread(5, db.internString("main", true), db.internString("system", true), 0, 1, 0L, 0, 0L, 0L);
    // Times are in nanoseconds: 40,000,000 is 40 ms for main and 30,000,000 is 30 ms for work,
    // which leaves main 10 ms of its own.
    db.cpuProfile.set(db.getValueIndex(1, top, true), 40_000_000L, 1);
    db.cpuProfile.set(db.getValueIndex(1, child, true), 30_000_000L, 1);
    db.defineTable(32, "Message\n2\nuptime_ns\n1\ntext\n2\n");
    IndexBuffer event = new IndexBuffer();
    event.count = 32;
    event.offset = 1;
    // The last index is the interned "hello", the text that must appear in the exported Message
    // table.
    event.indices = new int[]{1000, 0, db.internString("hello", true)};
    db.events.put(1, event);
    // Loading is completed before the database is written out.
    db.completeLoading();
    snapshot = dir.resolve("events.snapshot").toFile();
    // The constructor writes the snapshot file.
    new SnapshotWriter(db, snapshot, "session", null, null, 0L, 1L, 0L);
  }

  private int export(String... args) throws Exception {
    // The usual run turns on only the probes and CSV export, so fewer files are written than with
    // no options.
    return export(List.of("-Dexport.probes=true", "-Dexport.csv=true"), args);
  }

  private int export(List<String> options, String... args) throws Exception {
    StandInLibrary.ensure();
    List<String> command = new ArrayList<>(Arrays.asList(
        new File(System.getProperty("java.home"), "bin/java").getPath(),
        "-cp", TestClassPath.get(), "-Dyk.agent.dir=" + System.getProperty("yk.agent.dir"),
        "-Djava.awt.headless=true", "-Duser.home=" + dir));
    command.addAll(options);
    command.addAll(Arrays.asList("com.alvero.Main1", "-export"));
    command.addAll(Arrays.asList(args));
    Process process = new ProcessBuilder(command).redirectErrorStream(true)
        .redirectOutput(dir.resolve("export.log").toFile()).start();
    // Fails the test if the export is still running after two minutes.
    assertTrue(process.waitFor(2, TimeUnit.MINUTES));
    // The cast reads the exit status as a signed byte, so status 244 becomes -12.
    return (byte) process.exitValue();
  }

  @Test
  void writesTheEventTableAndItsStacks() throws Exception {
    File out = Files.createDirectory(dir.resolve("out")).toFile();
    assertEquals(0, export(snapshot.getPath(), out.getPath()));
    String table = new String(Files.readAllBytes(new File(out, "Table--Message.csv").toPath()), StandardCharsets.UTF_8);
    assertTrue(table.contains("\"hello\""), table);
    assertTrue(new File(out, "Table--Stacks.csv").isFile());
  }

  // With no export property set, every report is written in every format.
  @Test
  void writesEveryFormatWhenNoneIsChosen() throws Exception {
    File out = Files.createDirectory(dir.resolve("all")).toFile();
    assertEquals(0, export(List.of(), snapshot.getPath(), out.getPath()));
    for (String extension : new String[]{".txt", ".csv", ".html", ".xml"}) {
      assertTrue(new File(out, "Class-instance-statistics" + extension).length() > 0, extension);
    }
    String html = new String(Files.readAllBytes(new File(out, "Class-instance-statistics.html").toPath()), StandardCharsets.UTF_8);
    assertTrue(html.contains("<table") && !html.contains("__CONTENT__"), html);
    assertTrue(new File(out, "Table--Message.csv").isFile());
    String tree = new String(Files.readAllBytes(new File(out, "Call-tree--all-threads-merged.csv").toPath()), StandardCharsets.UTF_8);
    // The merged tree lists main with 40 ms and work with 30 ms.
    assertTrue(tree.contains("app.Main.main()\",\"40\"") && tree.contains("app.Worker.work()\",\"30\""), tree);
    String methods = new String(Files.readAllBytes(new File(out, "Method-list--CPU.csv").toPath()), StandardCharsets.UTF_8);
    // Main's own time is 10 ms, that is 40 minus the 30 ms spent in work.
    assertTrue(methods.contains("app.Main.main()\",\"40\",\"40\",\"10\""), methods);
    String summary = new String(Files.readAllBytes(new File(out, "Summary.txt").toPath()), StandardCharsets.UTF_8);
    assertTrue(summary.contains("Heap Memory: Used:"), summary);
  }

  @Test
  void exitCodes() throws Exception {
    // With no output directory given, the exit code is -12.
    assertEquals(-12, export(snapshot.getPath()));
    // With an output directory that does not exist, the exit code is -13.
    assertEquals(-13, export(snapshot.getPath(), dir.resolve("missing").toString()));
  }
}
