/*
 * Checks that event tables can be cleared through ProfilerController while an agent process runs,
 * with a SnapshotDatabase kept up to date the way a live session keeps it. After a first refresh,
 * both the File and the Socket table must hold rows. The table names are then fetched, only File
 * is chosen, and after a second refresh File must hold fewer rows while Socket holds no fewer. The
 * update helper repeats one refresh round, and its steps must run in the order shown.
 */
package com.alvero.controller;

import com.alvero.component.ConfigStore;
import com.alvero.component.SaveScheduler;
import com.alvero.snapshot2.ReadOptions;
import com.alvero.snapshot2.SnapshotDatabase;
import com.alvero.ui.FilterManager;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The Events view's "Clear...": the table names come from the agent (request 105900) and the
 * chosen tables are cleared there (105800); the next update brings the emptied table.
 */
class EventTablesClearTest {
  /**
   * (1 << 20) - 1 sets the low 20 bits, so every one of 20 category bits is requested, matching
   * the 20 entries of the count array in update.
   */
  private static final int ALL_CATEGORIES = (1 << 20) - 1;

  @TempDir
  Path dir;

  @Test
  void chosenTablesAreCleared() throws Exception {
    try (StandInAgentProcess agent = new StandInAgentProcess(0)) {
      ProfilerController controller = new ProfilerController("127.0.0.1", agent.port);
      SnapshotDatabase db = new SnapshotDatabase(new FilterManager(new ConfigStore(dir.toFile()), new SaveScheduler()), null,
                                                 controller, ReadOptions.defaults(), true);
      // Waits so the agent has recorded events before the first read.
      Thread.sleep(2500);
      update(controller, db);
      int files = db.findTable("File").getObjectCount();
      int sockets = db.findTable("Socket").getObjectCount();
      // Both tables need rows now, or the shrink check after clearing would prove nothing.
      assertTrue(files > 0 && sockets > 0);

      // Here getLogMessages returns the names of the agent's event tables.
      List<String> names = Arrays.asList(controller.getLogMessages());
      assertTrue(names.containsAll(List.of("File", "Socket")), names.toString());

      controller.setLogFilters(List.of("File"));
      update(controller, db);
      assertTrue(db.findTable("File").getObjectCount() < files);
      // Only File was chosen, so Socket must not lose rows.
      assertTrue(db.findTable("Socket").getObjectCount() >= sockets);
    }
  }

  /** One round of DbUpdateLoop: fields read, tables defined, rows loaded into them. */
  private static void update(ProfilerController controller, SnapshotDatabase db) {
    // The counts are copied before this round's read and handed to loadTables after the tables are
    // defined.
    int[] tableCounts = new int[20];
    db.copyTableCounts(tableCounts);
    controller.readFieldsMasked(ALL_CATEGORIES, db);
    db.defineTables();
    db.loadTables(tableCounts);
  }
}
