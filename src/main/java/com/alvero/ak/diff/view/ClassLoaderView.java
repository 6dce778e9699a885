/*
 * Backs a class-loader list on the ObjectListPanel base with two extra count columns and
 * loader-based text. The constructor hides the last column when the heap view is partial. It also
 * publishes the selected row's HeapClass under DataKeys.ThreadKey. Both column getters call
 * ensureCountsLoaded before reading either CaptureView, so whichever column renders or sorts first
 * pays for the heap scan. Descriptions, notes and getObjectAt all assume each RetainedNode they
 * receive is a HeapClass.
 */
package com.alvero.ak.diff.view;

import com.alvero.ui.ColumnCalculator;
import com.alvero.ak.context.ContextUtil;
import com.alvero.ak.context.DataKeys;
import com.alvero.ak.dominator.RetainedNode;
import com.alvero.ak.dominator.RetainedSizeCalculator;
import com.alvero.export.ReportName;
import com.alvero.ak.objects.ObjectInfo;
import com.alvero.ak.table.ColumnDefinition;
import com.alvero.ak.table.ColumnModel;
import com.alvero.component.SessionComponent;
import com.alvero.heap.stats.HeapClass;
import com.alvero.heap.stats.HeapSnapshot;
import com.alvero.heap.stats.ObjectNode;
import com.alvero.snapshot2.BitMarkerIterator;
import com.alvero.ui.HelpTopics;
import com.alvero.ui.TopicEntry;
import com.alvero.util.CaptureView;

import java.util.Comparator;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Lists class loaders. The per-loader counts of classes and of classes with instances are built
 * lazily on first use, in one pass over the heap view.
 */
public final class ClassLoaderView extends ObjectListPanel {

  /**
   * Filled from non-class objects, keyed by class loader id with the object's class id as value;
   * null until the first count is requested.
   */
  private CaptureView instanceCounts;
  /**
   * Filled from class objects, keyed by class loader id with the object id as value; always
   * assigned together with instanceCounts.
   */
  private CaptureView classCounts;

  public ClassLoaderView(@NotNull SessionComponent session, @NotNull HeapSnapshot snapshot, @NotNull ObjectNode node) {
    super(session, "Class Loader", snapshot, node, "class-loader", new ReportName("Class loaders"));
    // A partial heap view gets the last column hidden; a full view keeps every column shown.
    if (!heapView.isFull()) {
      // Hide the last column
      int last = table.getTableModel().getColumnCount() - 1;
      // Clears the column's own visible flag and the table's visibility for the same model index,
      // so both agree.
      table.getColumnByModel(last).visible = false;
      table.setColumnVisible(last, false);
    }

    // Looked up on demand, so it reflects the current selection; with nothing selected the key
    // yields null.
    ContextUtil.putValue(this, DataKeys.ThreadKey, () -> {
      ObjectInfo selected = (ObjectInfo) getTreeTable().getSelectedObject();
      return selected != null ? (HeapClass) selected.payload : null;
    });
  }

  private void ensureCountsLoaded() {
    // instanceCounts doubles as the loaded flag because both views are assigned before the scan
    // starts.
    if (instanceCounts != null) return;
    instanceCounts = new CaptureView();
    classCounts = new CaptureView();
    // Visits only the objects marked in heapView, so a partial view yields partial counts.
    BitMarkerIterator it = heapView.iterator();
    while (it.advance()) {
      int obj = it.getMyValue();
      // Class objects and ordinary instances go to different views under the same loader id key.
      if (snapshot.isClassObject(obj)) {
        classCounts.add(snapshot.getClassLoaderId(obj), obj);
      } else {
        instanceCounts.add(snapshot.getClassLoaderId(obj), snapshot.getClassId(obj));
      }
    }
  }

  @Override
  public RetainedSizeCalculator<HeapClass> createCalculator(ObjectNode startNode) {
    // The retained-size calculation is delegated entirely to the start node's memory part.
    return startNode.getMemPart().getArrayRetainedSize(startNode);
  }

  /**
   * Treats index as an object id and resolves it through that object's class loader. getObjectAt
   * delegates here.
   */
  public @NotNull HeapClass classById(int index) {
    // Maps the object id to its loader id, then resolves that loader; a missing loader fails fast
    // instead of returning null.
    HeapClass result = snapshot.getClassLoader(snapshot.getClassLoaderId(index));
    if (result == null) throw new IllegalStateException("Method must not return null");
    return result;
  }

  public @NotNull String loadedInFnLabel(HeapClass data) {
    String result = "Loaded in '" + data.getLoaderFullName() + "'";
    if (result == null) throw new IllegalStateException("Method must not return null");
    return result;
  }

  public @NotNull String loadedInLabel(HeapClass data) {
    String result = "Loaded in '" + data.getLoaderName() + "'";
    if (result == null) throw new IllegalStateException("Method must not return null");
    return result;
  }

  @Override
  public void addColumns(@NotNull ColumnModel columns) {
    // Sorting and rendering both go through classCount, so the comparator also triggers the lazy
    // scan.
    columns.addColumn(new ColumnDefinition<ObjectInfo>("Classes", Comparator.comparingInt(this::classCount),
                                                       new ColumnCalculator() {
                                                         protected void customize(@NotNull ObjectInfo value) {
                                                           setValue(classCount(value));
                                                         }

                                                         @Override
                                                         protected void calculate(@NotNull Object value) {
                                                           customize((ObjectInfo) value);
                                                         }
                                                       },
                                                       "Number of classes loaded by this loader"));
    // Like the Classes column, this sorts and renders from the same difference computed in
    // uninstantiatedCount.
    columns.addColumn(new ColumnDefinition<ObjectInfo>("Classes w/o Instances",
                                                       Comparator.comparingInt(this::uninstantiatedCount),
                                                       new ColumnCalculator() {
                                                         protected void customize(@NotNull ObjectInfo value) {
                                                           setValue(uninstantiatedCount(value));
                                                         }

                                                         @Override
                                                         protected void calculate(@NotNull Object value) {
                                                           customize((ObjectInfo) value);
                                                         }
                                                       },
                                                       "Number of classes loaded by this loader which have no instances"));
  }

  private int classCount(ObjectInfo value) {
    // Must run before either view is read, since both fields are null until then.
    ensureCountsLoaded();

    HeapClass data = (HeapClass) value.payload;
    int classId = data.getClassId();
    // A full heap view reads classCounts, a partial one reads instanceCounts; both are looked up
    // by the row's class id.
    return heapView.isFull() ? classCounts.count(classId) : instanceCounts.count(classId);
  }

  private int uninstantiatedCount(ObjectInfo value) {
    ensureCountsLoaded();

    HeapClass data = (HeapClass) value.payload;
    int classId = data.getClassId();
    // The column value is the classCounts entry minus the instanceCounts entry for the same class
    // id, so 12 and 9 give 3.
    return classCounts.count(classId) - instanceCounts.count(classId);
  }

  @Override
  protected List<? extends TopicEntry> getDetailItems() {
    return List.of(new TopicEntry(HelpTopics.AgentTopics.CLASS_LOADERS, "Class loaders"));
  }

  /**
   * May return null, and getNote passes that null straight through.
   */
  public String loaderName(HeapClass clazz) {
    return clazz.getLoaderNameOrNull();
  }

  @Override
  public @NotNull String getShortDescription(RetainedNode value) {
    // The cast throws ClassCastException for any RetainedNode that is not a HeapClass.
    String result = loadedInLabel((HeapClass) value);
    if (result == null) throw new IllegalStateException("Method must not return null");
    return result;
  }

  @Override
  public @NotNull String getDescription(RetainedNode value) {
    String result = loadedInFnLabel((HeapClass) value);
    if (result == null) throw new IllegalStateException("Method must not return null");
    return result;
  }

  @Override
  public String getNote(RetainedNode value) {
    // Unlike the two description methods, the note may be null.
    return loaderName((HeapClass) value);
  }

  @Override
  public @NotNull RetainedNode getObjectAt(int index) {
    // The index is passed on as an object id, not as a row position.
    RetainedNode result = classById(index);
    if (result == null) throw new IllegalStateException("Method must not return null");
    return result;
  }
}
