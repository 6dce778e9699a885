/*
 * Detail tab that shows the static fields of the classes of the selected objects. The selection is
 * collected into one marker, each marked object is mapped to its class id in a second marker, and
 * that set of class ids is shown in an OutgoingRefsView.
 */
package com.alvero.ak.detailtabs;

import com.alvero.component.SessionComponent;
import com.alvero.snapshot2.BitMarkerIterator;
import com.alvero.heap.stats.HeapSnapshot;
import com.alvero.heap.stats.ObjectNode;
import com.alvero.ak.context.DataContext;
import com.alvero.ak.context.DataKeys;
import com.alvero.ak.heapview.OutgoingRefsView;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ClassStaticsView extends Tab {
  @NotNull private final SessionComponent context;
  @NotNull private final HeapSnapshot snapshot;

  private ClassStaticsView(@NotNull SessionComponent context, @NotNull HeapSnapshot snapshot) {
    super("Class Statics");
    this.context = context;
    this.snapshot = snapshot;
  }

  @Nullable
  public static ClassStaticsView create(@NotNull final SessionComponent context, @NotNull HeapSnapshot snapshot) {
    return new ClassStaticsView(context, snapshot);
  }

  @Override
  public boolean isApplicable(@NotNull DataContext ctx) {
    return ctx.hasValue(DataKeys.SelectionKey);
  }

  @Override
  @NotNull
  public JComponent createComponent(@NotNull DataContext ctx) {
    ObjectNode root = snapshot.acquireMarker();
    ctx.requireValue(DataKeys.SelectionKey).collect(root);
    // Class ids go into their own marker so they are not mixed with the object ids held in root.
    // Two selected instances of the same class mark the same class id.
    ObjectNode os = snapshot.acquireMarker();
    // collect the classes of the selected objects
    for(BitMarkerIterator iterator = root.iterator(); iterator.advance();) {
      os.mark(snapshot.getClassId(iterator.getMyValue()));
    }
    return new OutgoingRefsView(context, snapshot, os).getComponent();
  }

  @Override
  @NotNull
  public String getEmptyMessage() {
    return "No objects are selected in the upper table";
  }

  @Override
  @NotNull
  public String getDescription() {
    return "Static fields of class selected in the upper table";
  }
}
