/*
 * Finds one class from the upper table's selection and shows its hierarchy through
 * DominatorInstancesView. isApplicable allows the tab when the context has a value under ThreadKey
 * or any data. createComponent prefers the ThreadKey value and falls back to the first selected
 * object; a new view is built on each call.
 */
package com.alvero.ak.detailtabs;

import com.alvero.ak.context.DataAccessors;
import com.alvero.ak.context.DataContext;
import com.alvero.ak.context.DataKeys;
import com.alvero.ak.heapview.DominatorInstancesView;
import com.alvero.component.SessionComponent;
import com.alvero.export.ReportName;
import com.alvero.heap.stats.HeapClass;
import com.alvero.heap.stats.HeapSnapshot;
import com.alvero.heap.stats.ObjectNode;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;

/**
 * Tab showing the superclasses and subclasses of the class selected in the upper table: the class
 * of a selected class loader, of a selected class object, or of the first selected object.
 */
public class ClassHierarchyView extends Tab {
  @NotNull protected final SessionComponent session;
  @NotNull private final HeapSnapshot snapshot;
  @NotNull private final ObjectNode objects;

  public ClassHierarchyView(@NotNull SessionComponent session, @NotNull HeapSnapshot snapshot, @NotNull ObjectNode objects) {
    super("Class Hierarchy");
    this.session = session;
    this.snapshot = snapshot;
    this.objects = objects;
  }

  @Override
  public boolean isApplicable(@NotNull DataContext ctx) {
    // Either source is enough, matching the two branches in createComponent.
    return ctx.hasValue(DataKeys.ThreadKey) || DataAccessors.hasData(ctx);
  }

  @Override
  @NotNull
  public JComponent createComponent(@NotNull DataContext ctx) {
    int classId;
    // A value under ThreadKey is used before the object selection, even when both are present.
    HeapClass loader = ctx.getValue(DataKeys.ThreadKey);
    if (loader != null) {
      // The class is taken from the id the HeapClass reports, looked up again through getClassId.
      classId = snapshot.getClassId(loader.getClassId());
    } else {
      // Only the first selected object counts; the rest of the selection does not affect the class
      // shown.
      int first = DataAccessors.obtainObjects(ctx, snapshot).first();
      // A class object stands for itself; any other object stands for its class.
      classId = snapshot.isClassObject(first) ? first : snapshot.getClassId(first);
    }
    return new DominatorInstancesView(session, snapshot, classId, objects, new ReportName("Class hierarchy"), null, "")
        .getComponent();
  }

  @Override
  @NotNull
  public String getEmptyMessage() {
    return "No class is selected in the upper table";
  }

  @Override
  @NotNull
  public String getDescription() {
    return "Class hierarchy of class selected in the upper table";
  }
}
