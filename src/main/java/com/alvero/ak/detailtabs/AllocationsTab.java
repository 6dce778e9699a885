/*
 * Offers an "Allocations" detail tab that shows the allocation call tree, with all threads merged,
 * for objects selected in the upper table. The factory builds a new tab on each call. isApplicable
 * requires recorded allocations in the snapshot header plus data in the context. createComponent
 * resolves the selected objects against the snapshot, totals their count and size with
 * AllocationStatsBuilder, and hands both to a CallTreePanel2.
 */
package com.alvero.ak.detailtabs;

import com.alvero.actions.MenuBuilder;
import com.alvero.ak.context.DataAccessors;
import com.alvero.ak.context.DataContext;
import com.alvero.calltree.CallTreePanel2;
import com.alvero.component.SessionComponent;
import com.alvero.export.ReportName;
import com.alvero.heap.stats.AllocationStatsBuilder;
import com.alvero.heap.stats.HeapSnapshot;
import com.alvero.heap.stats.ObjectNode;
import com.alvero.ui.SampleKind;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class AllocationsTab extends Tab {
  @NotNull private final SessionComponent session;
  @NotNull private final HeapSnapshot selection;

  @Nullable
  public static AllocationsTab create(@NotNull final SessionComponent session, @NotNull final HeapSnapshot selection) {
    return new AllocationsTab(session, selection);
  }

  private AllocationsTab(@NotNull final SessionComponent session, @NotNull final HeapSnapshot selection) {
    super("Allocations");
    this.session = session;
    this.selection = selection;
  }

  @Override
  public boolean isApplicable(@NotNull final DataContext dataContext) {
    // Without allocation records in the header the tab is not applicable, even when objects are
    // selected.
    return selection.getDatabase().getHeader().hasAllocations() && DataAccessors.hasData(dataContext);
  }

  @Override
  @NotNull
  public JComponent createComponent(@NotNull final DataContext dataContext) {
    final ObjectNode objects = DataAccessors.obtainObjects(dataContext, selection);
    // The same ObjectNode feeds both the stats builder and the panel, so the totals and the tree
    // cover one set of objects. The message argument is the panel's text for when no creating
    // method was recorded.
    return new CallTreePanel2(session, selection.getDatabase(), false, true, new AllocationStatsBuilder(objects, false).getCountAndSize(),
                              objects, "alloc-call-tree", new ReportName("Allocation call tree (all threads merged)"),
                              MenuBuilder.openSelectionMenu(session),
                              CallTreePanel2.objectCreationTree, "There are no methods recorded where objects were created", false, SampleKind.ALLOCATED_OBJECTS);
  }

  @NotNull
  @Override
  public String getEmptyMessage() {
    return "No objects with recorded allocation are selected in the upper table";
  }

  @Override
  @NotNull
  public String getDescription() {
    return "Allocation call tree for objects selected in the upper table";
  }
}
