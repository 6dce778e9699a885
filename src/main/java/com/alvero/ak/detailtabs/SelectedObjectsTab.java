/*
 * Holds the session and heap snapshot that subclasses pass into the components they build. The tab
 * counts as applicable whenever DataAccessors.hasData reports data in the context, and the fixed
 * message below is what shows otherwise.
 */
package com.alvero.ak.detailtabs;

import com.alvero.ak.context.DataAccessors;
import com.alvero.ak.context.DataContext;
import com.alvero.component.SessionComponent;
import com.alvero.heap.stats.HeapSnapshot;

import org.jetbrains.annotations.NotNull;

/**
 * A detail tab about the heap objects selected in the upper table: offered while some are selected.
 */
public abstract class SelectedObjectsTab extends Tab {
  @NotNull protected final SessionComponent context;
  @NotNull protected final HeapSnapshot snapshot;

  protected SelectedObjectsTab(@NotNull String name, @NotNull SessionComponent context, @NotNull HeapSnapshot snapshot) {
    super(name);
    this.context = context;
    this.snapshot = snapshot;
  }

  @Override
  public boolean isApplicable(@NotNull DataContext ctx) {
    return DataAccessors.hasData(ctx);
  }

  @Override
  @NotNull
  public String getEmptyMessage() {
    return "No objects are selected in the upper table";
  }
}
