package com.alvero.ui;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alvero.attach.StandInLibrary;
import com.alvero.calltree.CallTreeMerger;
import com.alvero.collections.primitive.CodePointTable;
import com.alvero.component.ConfigStore;
import com.alvero.component.SaveScheduler;
import com.alvero.snapshot2.NamedBlock;
import com.alvero.snapshot2.SnapshotDatabase;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FilterManagerTest {
  @TempDir
  File configDir;

  @Test
  void filtersAreWrittenToTheConfigDirectoryAndReadBack() throws Exception {
    SaveScheduler scheduler = new SaveScheduler();
    FilterManager first = new FilterManager(new ConfigStore(configDir), scheduler);
    ArrayList<NamedBlock> filters = new ArrayList<>(Arrays.asList(first.getFilters()));
    // an edited preset, a removed preset, a disabled one and a filter of the user's own
    filters.get(0).setText("org.apache.*");
    filters.remove(1);
    filters.get(1).setEnabled(false);
    filters.add(new NamedBlock("Mine", "com.example.*\n+com.example.app.*", true));
    first.collapse = false;
    first.setFilters(filters.toArray(new NamedBlock[0]));
    scheduler.saveAll();

    File file = new File(configDir, "filters-j2016.xml");
    assertTrue(file.isFile());
    assertTrue(new String(Files.readAllBytes(file.toPath()), "UTF-8").contains("com.example.app.*"));

    FilterManager second = new FilterManager(new ConfigStore(configDir), new SaveScheduler());
    assertArrayEquals(filters.toArray(new NamedBlock[0]), second.getFilters());
    assertFalse(second.collapse);
  }

  @Test
  void zeroTimeMarksFollowTheSettingWhenFiltersAreSetAgain() throws Exception {
    StandInLibrary.ensure();
    FilterManager manager = new FilterManager(new ConfigStore(configDir), new SaveScheduler());
    SnapshotDatabase db = new SnapshotDatabase(manager);
    int waitMethod = db.addMethodSlot();
    db.setMethod(waitMethod, db.internString("java.lang.Object", true), db.internString("wait", true), db.internString("(J)V", true), 0, 0, 0);
    int frame = CallTreeMerger.findOrAddChild(db, 0, db.internCodePoint(new CodePointTable(), waitMethod, 0));
    db.completeLoading();
    assertTrue(manager.getExcludedMarks(db).isSet(frame));
    System.setProperty("yjp.zero.time.methods", "false");
    try {
      manager.setFilters(manager.getFilters());
      assertFalse(manager.getExcludedMarks(db).isSet(frame));
    } finally {
      System.clearProperty("yjp.zero.time.methods");
    }
  }
}
