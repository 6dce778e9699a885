/*
 * Detail tab that shows object generations for the upper-table selection by collecting the
 * selected objects into a marker for a GenerationsPanel. It is offered only for snapshots that are
 * neither vanilla HPROF nor Portable Heap Dumps, and its empty message says which of those reasons
 * applies.
 */
package com.alvero.ak.detailtabs;

import com.alvero.component.SessionComponent;
import com.alvero.snapshot2.SnapshotDatabase;
import com.alvero.heap.stats.HeapSnapshot;
import com.alvero.heap.stats.ObjectNode;
import com.alvero.ak.context.DataContext;
import com.alvero.ak.context.DataKeys;
import com.alvero.ak.diff.view.GenerationsPanel;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class GenerationsView extends Tab {
  @NotNull private final SessionComponent context;
  @NotNull private final HeapSnapshot heap;

  private GenerationsView(@NotNull SessionComponent context, @NotNull HeapSnapshot heap) {
    super("Generations");
    this.context = context;
    this.heap = heap;
  }

  @Nullable
  public static GenerationsView create(@NotNull final SessionComponent context, @NotNull HeapSnapshot heap) {
    return new GenerationsView(context, heap);
  }

  @Override
  public boolean isApplicable(@NotNull DataContext ctx) {
    SnapshotDatabase db = heap.getDatabase();
    // The format checks come before the selection check, so a snapshot without generation data is
    // rejected whatever is selected.
    return !db.isHprofVanilla() && !db.isPhd() && ctx.hasValue(DataKeys.SelectionKey);
  }

  @NotNull
  @Override
  public JComponent createComponent(@NotNull DataContext ctx) {
    ObjectNode marks = heap.acquireMarker();
    ctx.requireValue(DataKeys.SelectionKey).collect(marks);
    return new GenerationsPanel(context, heap, marks);
  }

  @NotNull
  @Override
  public String getEmptyMessage() {
    // Tests the same two formats in the same order as isApplicable, so the message names the
    // format before falling back to the no-selection text.
    SnapshotDatabase db = heap.getDatabase();
    if (db.isHprofVanilla()) {
      return "HPROF snapshots do not contain information about object generations";
    } else if (db.isPhd()) {
      return "Portable Heap Dumps do not contain information about object generations";
    } else {
      return "No objects are selected in the upper table";
    }
  }

  @Override
  @NotNull
  public String getDescription() {
    return "Generations for objects selected in the upper table";
  }
}
