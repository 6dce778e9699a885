package com.alvero.ui;

import com.alvero.calltree.CallTreeMerger;
import com.alvero.collections.primitive.CodePointTable;
import com.alvero.component.ConfigStore;
import com.alvero.component.SaveScheduler;
import com.alvero.snapshot2.ObjectKey;
import com.alvero.snapshot2.SnapshotDatabase;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Calls inside filtered code collapse to the call that entered it.
 */
class FrameNavigatorTest {
  @TempDir
  Path dir;

  @Test
  void filteredCallsCollapse() {
    SnapshotDatabase db = new SnapshotDatabase(new FilterManager(new ConfigStore(dir.toFile()), new SaveScheduler()));
    CodePointTable codePoints = new CodePointTable();
    int app = frame(db, codePoints, 0, "app.Main", "run");
    int list = frame(db, codePoints, app, "java.util.ArrayList", "sort");
    int arrays = frame(db, codePoints, list, "java.util.Arrays", "sort");
    int compare = frame(db, codePoints, arrays, "app.Order", "compare");
    ObjectKey filtered = db.getCursor();
    filtered.mark(list);
    filtered.mark(arrays);

    assertEquals(list, FrameNavigator.next(compare, filtered, db));
    assertEquals(app, FrameNavigator.next(list, filtered, db));
    assertEquals(arrays, FrameNavigator.next(compare, null, db));
    assertArrayEquals(new int[]{list}, FrameNavigator.buildPath(app, db, filtered));
    assertArrayEquals(new int[]{compare}, FrameNavigator.buildPath(list, db, filtered));
    assertArrayEquals(new int[]{arrays}, FrameNavigator.getRelatedFrames(list, db, null));
  }

  private static int frame(SnapshotDatabase db, CodePointTable codePoints, int parent, String className, String name) {
    int method = db.addMethodSlot();
    db.setMethod(method, db.internString(className, true), db.internString(name, true), db.internString("()V", true), 0, 0, 0);
    return CallTreeMerger.findOrAddChild(db, parent, db.internCodePoint(codePoints, method, 1));
  }
}
