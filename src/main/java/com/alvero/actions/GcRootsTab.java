/*
 * Tab action that shows the garbage collector roots of a snapshot's heap through a GcRootsView.
 */
package com.alvero.actions;

import com.alvero.component.SessionComponent;
import com.alvero.snapshot2.SnapshotDatabase;
import com.alvero.heap.stats.HeapSnapshot;
import com.alvero.ak.context.DataAccessors;
import com.alvero.ak.context.DataContext;
import com.alvero.ak.heapview.GcRootsView;

import javax.swing.Icon;
import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class GcRootsTab extends ComponentTabAction<JComponent> {
  public GcRootsTab(@NotNull SessionComponent sessionComponent) {
    super(sessionComponent, false);
    setText2("GC Roots{R}");
    setDescription("View garbage collector roots");
  }

  @Override
  @NotNull
  protected String getTitle() {
    return "GC Roots";
  }

  @Override
  @NotNull
  protected JComponent createComponent(@NotNull SnapshotDatabase db) {
    // Relies on the snapshot having a memory part; prepare enables the tab only when it has one.
    HeapSnapshot memory = db.getMemoryPartOrFail();
    // Only the view's Swing component is returned to the tab, and the assertion backs the @NotNull
    // return.
    JComponent rootsView = new GcRootsView(context, memory).getComponent();
    assert rootsView != null;
    return rootsView;
  }

  @Override
  @Nullable
  public Icon getIcon() {
    // No icon is supplied for this tab.
    return null;
  }

  @Override
  public void prepare(@NotNull DataContext dataContext) {
    // Enabled whenever the context holds a snapshot, whereas the garbage and inspections tabs
    // check for a tab record.
    setEnabled(DataAccessors.findSnapshot(dataContext) != null);
  }
}
