/*
 * Offers a "Reachability" detail tab that groups the objects selected in the upper table by
 * reachability scope. It is applicable when the context holds a selection. createComponent gathers
 * the selected objects into a marker from the snapshot and hands them to a ReachabilityScopePanel.
 */
package com.alvero.ak.detailtabs;

import com.alvero.ak.context.DataContext;
import com.alvero.ak.context.DataKeys;
import com.alvero.ui.IncomingRef;
import com.alvero.component.SessionComponent;
import com.alvero.heap.stats.HeapSnapshot;
import com.alvero.heap.stats.ObjectNode;
import com.alvero.ak.diff.view.ReachabilityScopePanel;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;

public final class ReachabilityTab extends Tab {
  @NotNull private final SessionComponent session;
  @NotNull private final HeapSnapshot selection;

  public ReachabilityTab(@NotNull final SessionComponent session, @NotNull final HeapSnapshot selection) {
    super("Reachability");
    this.session = session;
    this.selection = selection;
  }

  @Override
  public boolean isApplicable(@NotNull final DataContext dataContext) {
    // The requireValue call in createComponent depends on this check having passed.
    return dataContext.hasValue(DataKeys.SelectionKey);
  }

  @NotNull
  @Override
  public JComponent createComponent(@NotNull final DataContext dataContext) {
    final IncomingRef selectionNote = dataContext.requireValue(DataKeys.SelectionKey);
    final ObjectNode objects = selection.acquireMarker();
    // No empty check follows, so an empty collection still reaches the panel.
    selectionNote.collect(objects);
    return new ReachabilityScopePanel(session, selection, objects);
  }

  @NotNull
  @Override
  public String getEmptyMessage() {
    return "No objects are selected in the upper table";
  }

  @Override
  @NotNull
  public String getDescription() {
    return "Objects selected in the upper table distributed by their reachability scope";
  }
}
