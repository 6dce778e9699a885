/*
 * Base for detail tabs over the objects of one age range. createComponent reads the range from the
 * context's SessionKey, marks each object whose age bucket is that range, and passes both to the
 * subclass's buildComponent.
 */
package com.alvero.ak.detailtabs;

import com.alvero.snapshot2.BitMarkerIterator;
import com.alvero.heap.stats.AgeRange;
import com.alvero.heap.stats.HeapSnapshot;
import com.alvero.heap.stats.ObjectNode;
import com.alvero.ak.context.DataContext;
import com.alvero.ak.context.DataKeys;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;

public abstract class SelectedObjectsView extends Tab {
  @NotNull protected final HeapSnapshot snapshot;

  public SelectedObjectsView(@NotNull HeapSnapshot heap, @NotNull String name) {
    super(name);
    this.snapshot = heap;
  }

  @Override
  @NotNull
  public String getEmptyMessage() {
    return "Nothing to show for the selection in the upper table";
  }

  @Override
  public boolean isApplicable(@NotNull DataContext ctx) {
    return ctx.hasValue(DataKeys.SessionKey);
  }

  @Override
  @NotNull
  public JComponent createComponent(@NotNull DataContext ctx) {
    AgeRange ageRange = ctx.requireValue(DataKeys.SessionKey);
    ObjectNode ageNode = snapshot.acquireMarker();
    // One pass over the snapshot's whole object set.
    for(BitMarkerIterator iterator = snapshot.getObjectsSet().iterator(); iterator.advance();) {
      int oid = iterator.getMyValue();
      // Compared with ==, which for AgeRange values is reference equality.
      if (snapshot.getAgeBucket(oid) == ageRange) {
        ageNode.mark(oid);
      }
    }

    return buildComponent(ageRange, ageNode);
  }

  protected abstract JComponent buildComponent(AgeRange range, ObjectNode ageNode);
}
