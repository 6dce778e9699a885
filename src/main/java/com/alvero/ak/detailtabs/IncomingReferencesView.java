/*
 * Detail tab that shows paths of incoming references to the single object selected in the upper
 * table, by handing its index to a PathsToObjectPanel.
 */
package com.alvero.ak.detailtabs;

import com.alvero.component.SessionComponent;
import com.alvero.heap.stats.HeapSnapshot;
import com.alvero.ak.context.DataAccessors;
import com.alvero.ak.context.DataContext;
import com.alvero.export.ReportName;
import com.alvero.ak.heapview.PathsToObjectPanel;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;

public final class IncomingReferencesView extends Tab {
  @NotNull private final SessionComponent context;
  @NotNull private final HeapSnapshot snapshot;

  public IncomingReferencesView(@NotNull SessionComponent context, @NotNull HeapSnapshot snapshot) {
    super("Incoming References");
    this.context = context;
    this.snapshot = snapshot;
  }

  @NotNull
  @Override
  public String getEmptyMessage() {
    return "Select an object in the upper table";
  }

  @Override
  @NotNull
  public String getDescription() {
    return "Incoming references to an object selected in the upper table";
  }

  @Override
  public boolean isApplicable(@NotNull DataContext ctx) {
    // An index of 0 counts as no selected object, so the pane shows the empty message instead.
    return DataAccessors.getIndex(ctx) != 0;
  }

  @NotNull
  @Override
  public JComponent createComponent(@NotNull DataContext ctx) {
    // The panel takes an array of target objects; here the array holds only the one selected
    // index.
    return new PathsToObjectPanel(context, snapshot, new int[]{ DataAccessors.getIndex(ctx)}, new ReportName("Incoming references"), "")
        .getComponent();
  }
}
