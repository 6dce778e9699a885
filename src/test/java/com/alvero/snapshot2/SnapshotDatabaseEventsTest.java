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
  private static final String MESSAGE_TABLE = "Message\n4\nuptime_ns\n1\nthread\n0\nCategory\n2\nMessage\n2\n";

  @TempDir
  Path dir;

  @Test
  void clearedRowsAreDroppedAndTheRestRenumbered() throws IOException {
    SnapshotDatabase db = new SnapshotDatabase(new FilterManager(new ConfigStore(dir.toFile()), new SaveScheduler()));
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    out.writeByte(3);
    out.writeInt(32);
    byte[] description = MESSAGE_TABLE.getBytes(StandardCharsets.UTF_8);
    out.writeInt(description.length);
    out.write(description);
    out.writeByte(2);
    out.writeInt(15);
    out.writeInt(3);
    for (int row = 1; row <= 3; row++) writeRow(out, row);
    out.writeByte(0);
    read(db, bytes);

    EventTable table = db.getTable(32);
    assertEquals(3, table.getObjectCount());
    assertEquals(2, table.getParentIndex(2));

    // rows 1 and 2 cleared, row 4 new: the rows from 1 on are sent again
    bytes.reset();
    out.writeByte(2);
    out.writeInt(15);
    out.writeInt(4);
    for (int row = 1; row <= 2; row++) {
      out.writeInt(row);
      out.writeInt(0);
    }
    writeRow(out, 3);
    writeRow(out, 4);
    out.writeByte(0);
    read(db, bytes);

    assertEquals(2, table.getObjectCount());
    assertEquals(1, table.getParentIndex(3));
    assertEquals(2, table.getParentIndex(4));
    assertEquals(4, db.rowIndex.get(db.getRowTableId(4)));
  }

  private static void writeRow(DataOutputStream out, int row) throws IOException {
    out.writeInt(row);
    out.writeInt(1);
    out.writeInt(32);
    out.writeInt(row);
    out.writeInt(5);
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
