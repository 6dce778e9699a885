/*
 * Static helpers that read profiling data from a DataContext: snapshot databases, the heap
 * snapshot, object sets, method info, display text and sampling mode. Most lookups start from the
 * TabbedPane under TabbedKey. findRecord tries an open comparison for the selected tab first, then
 * the tab pane's database, then the SessionPanel under ViewKey. Object-set helpers take a marker
 * from the heap snapshot and fill it from a selection, a single index or an int array. Throughout,
 * index 0 means no object. The find methods return null, while the require methods report a
 * failure and then throw IllegalStateException.
 */
package com.alvero.ak.context;

import com.alvero.actions.CompareSnapshotAction;
import com.alvero.obfuscator.ClassRef;
import com.alvero.snapshot2.CallFrame;
import com.alvero.snapshot2.MethodInfo;
import com.alvero.snapshot2.SnapshotDatabase;
import com.alvero.i.callstats.CallTimes;
import com.alvero.heap.stats.HeapSnapshot;
import com.alvero.heap.stats.ObjectIndex;
import com.alvero.heap.stats.ObjectNode;
import com.alvero.ui.IncomingRef;
import com.alvero.ui.SampleKind;
import com.alvero.ui.TabbedPane;
import com.alvero.ak.actions2.SessionPanel;
import com.alvero.util.Checks;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DataAccessors {

  @Nullable
  public static HeapSnapshot findSnapshot(@NotNull DataContext dataContext) {
    SnapshotDatabase database = findTabRecord(dataContext);

    // Only the tab pane's own database is asked, not comparisons or the session view.
    return database != null ? database.getMemoryPart() : null;
  }

  @NotNull
  public static HeapSnapshot requireSnapshot(@NotNull DataContext dataContext) {
    HeapSnapshot snapshot = findSnapshot(dataContext);
    if (snapshot == null) {
      Checks.reportFailure();
    }
    if (snapshot == null) {
      throw new IllegalStateException("Method must not return null");
    } else {
      return snapshot;
    }
  }

  /**
   * Returns 0 when the context has no ObjectIndex; callers read 0 as "no object".
   */
  public static int getIndex(@NotNull DataContext context) {
    ObjectIndex index = null;
    index = context.getValue(DataKeys.IndexKey);
    if (index != null) {
      return index.getIndex();
    } else {
      return 0;
    }
  }

  @NotNull
  public static ObjectNode obtainObjects(@NotNull DataContext context, @NotNull HeapSnapshot snapshot) {
    // A selection takes priority over a single index.
    IncomingRef selection = context.getValue(DataKeys.SelectionKey);
    if (selection != null) {
      ObjectNode objectNode = snapshot.acquireMarker();
      // The selection writes its objects into the marker the snapshot handed out.
      selection.collect(objectNode);
      if (objectNode != null) {
        return objectNode;
      }
    } else {
      int index = getIndex(context);
      // No selection and index 0 throws RuntimeException instead of returning an empty set.
      if (index == 0) {
        throw new RuntimeException("no objects in context");
      }
      ObjectNode objectNode = snapshot.acquireMarker();
      // Marks exactly the one indexed object.
      objectNode.mark(index);
      if (objectNode != null) {
        return objectNode;
      }
    }
    throw new IllegalStateException("Method must not return null");
  }

  @Nullable
  public static ObjectNode findObjectsOf(@NotNull HeapSnapshot snapshot, @NotNull DataContext context) {
    ObjectNode objectNode;
    Object classes = context.getValue(DataKeys.ObjectKey);
    if (classes instanceof ObjectNode) {
      ObjectNode objectNode2 = (ObjectNode) classes;
      // An ObjectNode whose isFull is true gives null, the same result as having no value.
      objectNode = objectNode2.isFull() ? null : objectNode2;
    } else if (classes instanceof int[]) {
      objectNode = snapshot.acquireMarker();
      // An int array becomes a new marker with every listed index set.
      objectNode.markAll((int[]) classes);
    } else if (classes == null) {
      objectNode = null;
    } else {
      // Any other value type is reported and treated as absent.
      Checks.reportFailure();
      objectNode = null;
    }
    return objectNode;
  }

  @Nullable
  public static MethodInfo findValueChecked(@NotNull DataContext context, boolean required) {
    MethodInfo method = lookupValue(context);
    if (method == null) {

      return null;
    } else if (required && !method.hasStartIndex()) {
      return null;
    } else {
      return method;
    }
  }

  /**
   * Both findValue and requireValue pass required as true.
   */
  @Nullable
  public static MethodInfo findValue(@NotNull DataContext context) {
    return findValueChecked(context, true);
  }

  @NotNull
  public static MethodInfo requireValue(@NotNull DataContext context) {
    MethodInfo method = findValueChecked(context, true);
    if (method == null) {
      Checks.reportFailure();

    }
    if (method == null) {
      throw new IllegalStateException("Method must not return null");
    } else {
      return method;
    }
  }

  @Nullable
  public static MethodInfo findLeafValue(@NotNull DataContext context) {
    MethodInfo method = findValueChecked(context, true);
    // Drops jvmInternal methods, constructors and methods marked isOwn.
    if (method != null && (!method.jvmInternal && !method.isConstructor && !method.isOwn)) {
      return method;
    } else {
      return null;
    }
  }

  @Nullable
  private static MethodInfo lookupValue(@NotNull DataContext context) {
    // A MethodInfo placed directly in the context wins over one derived from a call frame.
    MethodInfo method = context.getValue(DataKeys.ValueKey);
    if (method != null) {
      return method;
    }
    CallFrame callFrame = context.getValue(DataKeys.NodeKey);
    // A root frame, or no frame at all, gives null.
    if (callFrame != null && !callFrame.isRoot()) {
      SnapshotDatabase effectiveSnapshotRecord = findRecord(context);
      if (effectiveSnapshotRecord == null) {

        return null;
      } else {

        // The frame's index is resolved against the database chosen by findRecord.
        return effectiveSnapshotRecord.getMethodOrNull(callFrame.getIndex());
      }
    } else {

      return null;
    }
  }

  @Nullable
  public static SnapshotDatabase findRecord(@NotNull DataContext context) {
    SnapshotDatabase snapshotDatabase = findSelectedRecord(context);
    if (snapshotDatabase != null) {

      return snapshotDatabase;
    }
    snapshotDatabase = findTabRecord(context);
    if (snapshotDatabase != null) {

      return snapshotDatabase;
    }
    SessionPanel sessionPanel = context.getValue(DataKeys.ViewKey);
    // Last fallback: the database of the SessionPanel under ViewKey.
    return sessionPanel == null ? null : sessionPanel.getDatabase();
  }

  @Nullable
  public static SnapshotDatabase findSelectedRecord(@NotNull DataContext context) {
    TabbedPane tabbedPane = context.getValue(DataKeys.TabbedKey);
    if (tabbedPane == null) {

      return null;
    } else {
      JComponent jComponent = (JComponent) tabbedPane.getSelectedComponent();
      if (jComponent == null) {

        return null;
      } else {
        // Null when the selected tab has no entry in CompareSnapshotAction.openComparisons.
        return CompareSnapshotAction.openComparisons.get(jComponent);
      }
    }
  }

  @Nullable
  public static SnapshotDatabase findTabRecord(@NotNull DataContext context) {
    SnapshotDatabase snapshotDatabase = null;
    TabbedPane tabbedPane = null;
    tabbedPane = context.getValue(DataKeys.TabbedKey);
    if (tabbedPane != null) {
      snapshotDatabase = tabbedPane.getDatabase();
    } else {
      snapshotDatabase = null;
    }
    return snapshotDatabase;
  }

  @Nullable
  public static String findText(@NotNull DataContext context) {
    // Order of preference: explicit text, then the class's full name, then the snapshot's display
    // name for the indexed object.
    String text = context.getValue(DataKeys.TextKey);
    if (text != null) {
      return text;
    } else {
      ClassRef ownerClass = context.getValue(DataKeys.SourceKey);
      if (ownerClass != null) {
        return ownerClass.getFullName();
      } else {
        int index = getIndex(context);
        if (index == 0) {
          return null;
        } else {
          HeapSnapshot snapshot = findSnapshot(context);
          if (snapshot == null) {
            return null;
          } else {
            return snapshot.getDisplayName(index);
          }
        }
      }
    }
  }

  public static boolean hasData(@NotNull DataContext context) {
    // True when an index is set or a selection exists; the snapshot is not checked.
    return getIndex(context) != 0 || context.hasValue(DataKeys.SelectionKey);
  }

  @Nullable
  public static CallTimes findLocation(@NotNull DataContext context) {
    SnapshotDatabase record = findTabRecord(context);
    // Returns the observer of the tab pane's database, or null without one.
    return record != null ? record.getObserver() : null;
  }

  @NotNull
  public static SampleKind getMode(@NotNull DataContext context) {
    // Falls back to SampleKind.CPU when the context holds no mode.
    SampleKind value = context.getValue(DataKeys.ModeKey);
    if (value != null) {
      if (value == null) {
        throw new IllegalStateException("Method must not return null");
      } else {
        return value;
      }
    } else {
      SampleKind cpu = SampleKind.CPU;
      if (cpu == null) {
        throw new IllegalStateException("Method must not return null");
      } else {
        return cpu;
      }
    }
  }
}
