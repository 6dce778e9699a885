/*
 * Builds a small SnapshotDatabase in memory and writes it with SnapshotWriter. The database holds
 * two methods, a three-frame call tree, a thread, CPU times, a call count, a property, one event
 * row and a telemetry sample. The file is then opened as a snapshot file is opened, and each part
 * must come back. A second test checks that SnapshotHeader recognises a Node.js heap snapshot by
 * its JSON start and refuses plain text.
 */
package com.alvero.snapshot2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alvero.calltree.CallTreeMerger;
import com.alvero.collections.primitive.CodePointTable;
import com.alvero.component.ConfigStore;
import com.alvero.component.SaveScheduler;
import com.alvero.heap.convert.SnapshotWriter;
import com.alvero.heap.stats.DumpFormat;
import com.alvero.i.callstats.CallTimes;
import com.alvero.ui.FilterManager;
import com.alvero.util.ProfilerException;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The program's own snapshot: written by SnapshotWriter and opened again the way a snapshot file
 * is opened.
 */
class SnapshotDatabaseTest {
  @TempDir
  Path dir;

  @Test
  void ownSnapshotRoundTrip() throws Exception {
    FilterManager filters = new FilterManager(new ConfigStore(dir.toFile()), new SaveScheduler());
    SnapshotDatabase db = new SnapshotDatabase(filters);
    // addMethodSlot reserves an id that setMethod fills with interned class, method, descriptor
    // and source strings.
    int main = db.addMethodSlot();
    db.setMethod(main, db.internString("app.Main", true), db.internString("main", true),
                 db.internString("([Ljava/lang/String;)V", true), 0, db.internString("Main.java", true), 0);
    int work = db.addMethodSlot();
    db.setMethod(work, db.internString("app.Worker", true), db.internString("work", true), db.internString("(IJ)V", true), 0, 0, 0);
    CodePointTable codePoints = new CodePointTable();
    int top = CallTreeMerger.findOrAddChild(db, 0, db.internCodePoint(codePoints, main, 0));
    int first = CallTreeMerger.findOrAddChild(db, top, db.internCodePoint(codePoints, work, 12));
    int second = CallTreeMerger.findOrAddChild(db, top, db.internCodePoint(codePoints, work, 14));
    db.defineThread(5, db.internString("main", true), db.internString("system", true), 0, 1, 0L, 0, 0L, 0L);
    // Row times are inclusive: the parent's 10 ms are less than its children's 80 ms.
    db.cpuProfile.set(db.getValueIndex(1, top, true), 10_000_000L, 1);
    db.cpuProfile.set(db.getValueIndex(1, first, true), 30_000_000L, 2);
    db.cpuProfile.set(db.getValueIndex(1, second, true), 50_000_000L, 3);
    db.callCounts.set(work, 5);
    db.getCounter(1).count = db.internString("os.name", true);
    db.getCounter(1).myValue = db.internString("Linux", true);
    db.defineTable(32, "Message\n2\nuptime_ns\n1\ntext\n2\n");
    IndexBuffer event = new IndexBuffer();
    // count carries the table index 32, and offset carries the row key 900 that rowIndex maps
    // back. indices hold the start time 5000 in two ints, then the interned text.
    event.count = 32;
    event.offset = 900;
    event.indices = new int[]{5000, 0, db.internString("hello", true)};
    db.events.put(1, event);
    ThreadSnapshot sample = new ThreadSnapshot(3, 1, true);
    sample.buckets[11] = 25;
    sample.starts[2] = 4096;
    sample.entries[0] = new CallSite(5, first, 0, 77L);
    db.telemetry.put(0, sample);
    db.completeLoading();

    File file = dir.resolve("own.snapshot").toFile();
    // The constructor itself writes the file; nothing else is called on the writer.
    new SnapshotWriter(db, file, "session", "linux", null, 1234L, 77L, 0L);

    SnapshotHeader header = SnapshotHeader.open(file);
    assertEquals(DumpFormat.HPROF_ALVERO, header.format);
    assertEquals(77L, header.sessionId);

    SnapshotDatabase back = new SnapshotDatabase(filters, file, true);
    assertEquals(db.getFrameCount(), back.getFrameCount());
    assertEquals(first, back.getFrameFirstChild(top));
    assertEquals(second, back.getFrameNextSibling(first));
    // The JVM descriptor (IJ)V prints as (int, long).
    assertEquals("app.Worker.work(int, long)", back.getMethodChecked(second).toString());
    assertEquals(14, back.getCodePointLineCount(second));
    assertEquals("main", back.getThread(5).getName());
    assertEquals("Linux", back.getStringForName("os.name"));
    assertEquals(5, back.callCounts.get(work));
    EventTable messages = back.findTable("Message");
    int row = back.rowIndex.get(900);
    assertEquals(5000, messages.getStartTime(row));
    assertEquals("hello", ((StringColumn) messages.getColumn("text")).getStringValue(row));
    assertEquals(2500, back.getRecordTime(0));
    assertEquals(4096, back.getTelemetryValue(0, 2));

    CallTimes times = back.getObserverOrFail();
    // Times read back are one thousandth of the values set. top shows its children's 30 + 50 ms as
    // 80_000, above its own 10 ms, and second shows 50_000.
    assertEquals(80_000, times.getFrameTime(top));
    assertEquals(50_000, times.getFrameTime(second));
  }

  @Test
  void headerTellsNodeSnapshotsFromOtherFiles() throws Exception {
    File node = dir.resolve("node.heapsnapshot").toFile();
    // The JSON is padded with 64 spaces, so the file runs well past the JSON itself.
    Files.write(node.toPath(), ("{\"snapshot\":{\"meta\":{\"node_fields\":[\"type\",\"name\",\"id\",\"self_size\",\"edge_count\",\"trace_node_id\"]}}}"
                                + " ".repeat(64)).getBytes(StandardCharsets.US_ASCII));
    assertEquals(DumpFormat.NODE_JS, SnapshotHeader.open(node).format);

    File text = dir.resolve("notes.txt").toFile();
    Files.write(text.toPath(), "just some text that is long enough to fill the header buffer of 64 chars".getBytes(StandardCharsets.US_ASCII));
    // Text long enough to fill the header, 69 characters here, is refused with ProfilerException
    // rather than given a format.
    assertThrows(ProfilerException.class, () -> SnapshotHeader.open(text));
  }
}
