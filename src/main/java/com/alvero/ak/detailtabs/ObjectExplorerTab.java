/*
 * Offers an "Object Explorer" detail tab that lists the objects selected in the upper table with
 * their outgoing references. It is applicable when the context holds a selection. createComponent
 * has the selection note mark its objects in a marker from the snapshot, wraps them in an
 * OutgoingRefsView, and returns that view's component.
 */
package com.alvero.ak.detailtabs;

import com.alvero.ak.context.DataContext;
import com.alvero.ak.context.DataKeys;
import com.alvero.ui.IncomingRef;
import com.alvero.component.SessionComponent;
import com.alvero.heap.stats.HeapSnapshot;
import com.alvero.heap.stats.ObjectNode;
import com.alvero.ak.heapview.OutgoingRefsView;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;

public final class ObjectExplorerTab extends Tab {
  @NotNull private final SessionComponent session;
  @NotNull private final HeapSnapshot selection;

  public ObjectExplorerTab(@NotNull final SessionComponent session, @NotNull final HeapSnapshot selection) {
    super("Object Explorer");
    this.session = session;
    this.selection = selection;
  }

  @NotNull
  @Override
  public String getEmptyMessage() {
    return "No objects are selected in the upper table";
  }

  @Override
  @NotNull
  public String getDescription() {
    return "Objects selected in the upper table";
  }

  @Override
  public boolean isApplicable(@NotNull final DataContext dataContext) {
    return dataContext.hasValue(DataKeys.SelectionKey);
  }

  @Override
  @NotNull
  public JComponent createComponent(@NotNull final DataContext dataContext) {
    final IncomingRef selectionNote = dataContext.requireValue(DataKeys.SelectionKey);
    final ObjectNode objects = selection.acquireMarker();
    // Unlike the merged paths tab, there is no empty check here, so the view receives whatever was
    // collected, even nothing.
    selectionNote.collect(objects);

    return new OutgoingRefsView(session, selection, objects).getComponent();
  }
}
