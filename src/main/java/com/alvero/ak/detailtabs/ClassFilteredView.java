/*
 * Base for detail tabs that show the objects of one class picked in the upper table.
 * createComponent reads the class from the context's SourceKey, marks every object in the snapshot
 * whose class file equals it, and passes the class and the marker to the subclass's
 * buildComponent.
 */
package com.alvero.ak.detailtabs;

import com.alvero.obfuscator.ClassRef;
import com.alvero.snapshot2.BitMarkerIterator;
import com.alvero.heap.stats.HeapSnapshot;
import com.alvero.heap.stats.ObjectNode;
import com.alvero.ak.context.DataContext;
import com.alvero.ak.context.DataKeys;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;

public abstract class ClassFilteredView extends Tab {
  protected final HeapSnapshot snapshot;

  public ClassFilteredView(@NotNull HeapSnapshot heapSnapshot, @NotNull String name) {
    super(name);
    snapshot = heapSnapshot;
  }

  @NotNull
  @Override
  public String getEmptyMessage() {
    return "Nothing to show for the selection in the upper table";
  }

  @Override
  public boolean isApplicable(@NotNull DataContext context) {
    return context.hasValue(DataKeys.SourceKey);
  }

  @NotNull
  @Override
  public JComponent createComponent(@NotNull DataContext context) {
    ClassRef cls = context.requireValue(DataKeys.SourceKey);
    ObjectNode marks = snapshot.acquireMarker();
    // Scans the snapshot's whole object set; each object is matched through its class info, then
    // its class key, then its class file.
    for(BitMarkerIterator m = snapshot.getObjectsSet().iterator(); m.advance();) {
      int obj = m.getMyValue();
      if (snapshot.getClassInfoOf(obj).getClassKey().getClassFile().equals(cls)) {
        marks.mark(obj);
      }
    }
    return buildComponent(cls, marks);
  }

  protected abstract JComponent buildComponent(ClassRef cls, ObjectNode marks);
}
