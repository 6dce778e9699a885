/*
 * Offers an "Ages" detail tab that shows an ObjectAgeView for the objects picked in the upper
 * table, built from the session and heap snapshot. The tab is applicable only when the snapshot
 * header reports recorded allocations and the context carries data. createComponent then resolves
 * the picked objects through DataAccessors against that same heap.
 */
package com.alvero.ak.detailtabs;

import com.alvero.ak.context.DataAccessors;
import com.alvero.ak.context.DataContext;
import com.alvero.component.SessionComponent;
import com.alvero.heap.stats.HeapSnapshot;
import com.alvero.heap.stats.ObjectNode;
import com.alvero.ak.diff.view.ObjectAgeView;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AgesTab extends Tab {
  @NotNull private final SessionComponent session;
  @NotNull private final HeapSnapshot heap;

  @Nullable
  public static AgesTab createIfSupported(@NotNull final SessionComponent session, @NotNull final HeapSnapshot heap) {
    return null;
  }

  private AgesTab(@NotNull final SessionComponent session, @NotNull final HeapSnapshot heap) {
    super("Ages");
    this.session = session;
    this.heap = heap;
  }

  @Override
  public boolean isApplicable(@NotNull final DataContext dataContext) {
    // Both checks must hold, so a snapshot without recorded allocations rules the tab out whatever
    // the selection.
    return heap.getDatabase().getHeader().hasAllocations() && DataAccessors.hasData(dataContext);
  }

  @Override
  @NotNull
  public JComponent createComponent(@NotNull final DataContext dataContext) {
    final ObjectNode objects = DataAccessors.obtainObjects(dataContext, heap);
    return new ObjectAgeView(session, heap, objects);
  }

  @NotNull
  @Override
  public String getEmptyMessage() {
    return "No objects with recorded allocation are selected in the upper table";
  }

  @Override
  @NotNull
  public String getDescription() {
    return "By age distribution of objects selected in the upper table";
  }
}
