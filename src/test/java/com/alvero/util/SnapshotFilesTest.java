/*
 * Checks that createSnapshotFile first uses the plain pattern name, and later takes the highest
 * numeric index among existing files plus one.
 */
package com.alvero.util;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;

import static org.junit.jupiter.api.Assertions.assertEquals;

class SnapshotFilesTest {
  @Test
  void numbersFilesAfterTheHighestExistingIndex(@TempDir File dir) throws Exception {
    assertEquals("app-12.snapshot", SnapshotFiles.createSnapshotFile("{sessionname}-{pid}", dir, "app", 12, ".snapshot").getName());
    new File(dir, "app-12-7.snapshot" + SnapshotFiles.HPROF_SUFFIX).createNewFile();
    // This name has no numeric index, so it is ignored. The HPROF file's index 7 still counts,
    // which gives 8.
    new File(dir, "app-12-x.snapshot").createNewFile();
    assertEquals("app-12-8.snapshot", SnapshotFiles.createSnapshotFile("{sessionname}-{pid}", dir, "app", 12, ".snapshot").getName());
  }
}
