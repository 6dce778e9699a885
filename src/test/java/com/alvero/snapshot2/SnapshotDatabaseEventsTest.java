/*
 * Feeds SnapshotDatabase hand-built binary batches in the shape of a live event stream and checks
 * the event tables it builds. writeTable, writeRow and writeEvent emit the records with
 * DataOutputStream. read runs the loading order: counts taken first, then readFields, defineTables
 * and loadTables with those counts. The first case clears rows by resending them as absent and
 * expects the rest renumbered. The second expects parent totals to include child rows, even one
 * ending after its parent.
 */
package com.alvero.snapshot2;

import com.alvero.component.ConfigStore;
import com.alvero.component.SaveScheduler;
import com.alvero.ui.FilterManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Event rows as the live Events view reads them: numbered per table ("#N" of the Row column), and
 * dropped when the application sends them again as absent after "Clear...".
 */
class SnapshotDatabaseEventsTest {
  /**
   * The table name, then 4, the number of column name and code pairs that follow.
   */
  private static final String MESSAGE_TABLE = "Message\n4\nuptime_ns\n1\nthread\n0\nCategory\n2\nMessage\n2\n";

  @TempDir
  Path dir;

  @Test
  void clearedRowsAreDroppedAndTheRestRenumbered() throws IOException {
    SnapshotDatabase db = new SnapshotDatabase(new FilterManager(new ConfigStore(dir.toFile()), new SaveScheduler()));
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    writeTable(out, 32, MESSAGE_TABLE);
    // The int after 15 is the number of records in the batch: 3 here, and 4 in the resend.
    out.writeByte(2);
    out.writeInt(15);
    out.writeInt(3);
    for (int row = 1; row <= 3; row++) writeRow(out, row);
    out.writeByte(0);
    read(db, bytes);

    EventTable table = db.getTable(32);
    assertEquals(3, table.getObjectCount());
    // getParentIndex gives the row's number within its table, the "#N" of the Row column: row 2 is
    // #2.
    assertEquals(2, table.getParentIndex(2));

    // rows 1 and 2 cleared, row 4 new: the rows from 1 on are sent again
    bytes.reset();
    out.writeByte(2);
    out.writeInt(15);
    out.writeInt(4);
    for (int row = 1; row <= 2; row++) {
      // A cleared row is sent as its key, then 0 where a full record has 1, with nothing after it.
      out.writeInt(row);
      out.writeInt(0);
    }
    writeRow(out, 3);
    writeRow(out, 4);
    out.writeByte(0);
    read(db, bytes);

    assertEquals(2, table.getObjectCount());
    // With rows 1 and 2 gone, row 3 becomes #1 and row 4 #2, and row 4 is still found through its
    // table id.
    assertEquals(1, table.getParentIndex(3));
    assertEquals(2, table.getParentIndex(4));
    assertEquals(4, db.rowIndex.get(db.getRowTableId(4)));
  }

  @Test
  void parentTimesTakeInEveryChildRow() throws IOException {
    SnapshotDatabase db = new SnapshotDatabase(new FilterManager(new ConfigStore(dir.toFile()), new SaveScheduler()));
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    writeTable(out, 32, "Request\n2\nuptime_ns\n1\nuptime_ns.end\n1\n");
    // Query's third column is named 32, the Request table, and each Query record carries the
    // request's row key 1 as its extra int.
    writeTable(out, 33, "Query\n3\nuptime_ns\n1\nuptime_ns.end\n1\n32\n3\n");
    out.writeByte(2);
    out.writeInt(15);
    out.writeInt(3);
    // a request of 100 ns with two queries of 10 ns and 410 ns, the second ending after it
    writeEvent(out, 1, 32, 1000, 1100);
    writeEvent(out, 2, 33, 1010, 1020, 1);
    writeEvent(out, 3, 33, 1090, 1500, 1);
    out.writeByte(0);
    read(db, bytes);

    EventTable request = db.getTable(32);
    ColumnAggregates stats = db.getStats((AbstractObjectFilter) null);
    // The node total of 520 is the request's 100 plus the queries' 10 and 410, counted whole
    // though the second ends at 1500. The self total of 500 is 20 lower, matching the 10 + 10 ns
    // of query time inside 1000–1100.
    assertEquals(520, stats.getNodeTotals(request).getValue(1));
    assertEquals(500, stats.getSelfTotals(request).getValue(1));
  }

  private static void writeTable(DataOutputStream out, int index, String description) throws IOException {
    out.writeByte(3);
    out.writeInt(index);
    byte[] text = description.getBytes(StandardCharsets.UTF_8);
    out.writeInt(text.length);
    out.write(text);
  }

  private static void writeEvent(DataOutputStream out, int row, int table, int start, int end, int... parent) throws IOException {
    out.writeInt(row);
    out.writeInt(1);
    out.writeInt(table);
    out.writeInt(row);
    // The value count is 4 for the two time columns, two ints each with the second 0, plus one int
    // per parent key.
    out.writeInt(4 + parent.length);
    out.writeInt(start);
    out.writeInt(0);
    out.writeInt(end);
    out.writeInt(0);
    for (int key : parent) out.writeInt(key);
  }

  private static void writeRow(DataOutputStream out, int row) throws IOException {
    out.writeInt(row);
    out.writeInt(1);
    out.writeInt(32);
    out.writeInt(row);
    out.writeInt(5);
    // Five values for the table's four columns, the time taking two ints, so row 3 starts at 3000.
    out.writeInt(row * 1000);
    out.writeInt(0);
    out.writeInt(1);
    out.writeInt(0);
    out.writeInt(0);
  }

  private static void read(SnapshotDatabase db, ByteArrayOutputStream bytes) throws IOException {
    int[] before = db.getTableCounts();
    db.readFields(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
    db.defineTables();
    db.loadTables(before);
  }
}
