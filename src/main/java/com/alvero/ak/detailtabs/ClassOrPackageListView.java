package com.alvero.ak.detailtabs;

import com.alvero.ak.context.DataAccessors;
import com.alvero.ak.context.DataContext;
import com.alvero.ak.diff.view.ClassesView;
import com.alvero.component.SessionComponent;
import com.alvero.heap.stats.ClassTreeNode;
import com.alvero.heap.stats.HeapSnapshot;
import com.alvero.heap.stats.ObjectNode;
import com.alvero.snapshot2.BitMarkerIterator;

import java.util.HashSet;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;

/**
 * Tab with the class list (or the class and package tree) of the objects selected in the upper
 * table. A subclass may name classes in populate; the tab then lists all their instances instead.
 */
public class ClassOrPackageListView extends SelectedObjectsTab {
  private final boolean packages;

  public ClassOrPackageListView(@NotNull SessionComponent context, @NotNull HeapSnapshot snapshot, boolean packages) {
    super(packages ? "Class and Package" : "Class List", context, snapshot);
    this.packages = packages;
  }

  @NotNull
  public static ClassOrPackageListView createClassList(@NotNull SessionComponent context, @NotNull HeapSnapshot snapshot) {
    return new ClassOrPackageListView(context, snapshot, false);
  }

  @NotNull
  public static ClassOrPackageListView createPackageList(@NotNull SessionComponent context, @NotNull HeapSnapshot snapshot) {
    return new ClassOrPackageListView(context, snapshot, true);
  }

  /**
   * Adds to classes those whose instances the tab lists for the selection; nothing added lists the
   * selected objects themselves.
   */
  public void populate(ObjectNode selection, HashSet<ClassTreeNode> classes, ClassesView cache) {
  }

  @Override
  @NotNull
  public JComponent createComponent(@NotNull DataContext ctx) {
    ObjectNode selection = DataAccessors.obtainObjects(ctx, snapshot);
    ClassesView view = createView(selection);
    HashSet<ClassTreeNode> classes = new HashSet<>();
    populate(selection, classes, view);
    if (classes.isEmpty()) {
      return view.getComponent();
    }
    ObjectNode instances = snapshot.acquireMarker();
    for (BitMarkerIterator it = snapshot.getObjectsSet().iterator(); it.advance(); ) {
      int id = it.getMyValue();
      if (classes.contains(snapshot.getClassInfoOf(id).getClassKey())) {
        instances.mark(id);
      }
    }
    return instances.isEmpty() ? view.getComponent() : createView(instances).getComponent();
  }

  @NotNull
  private ClassesView createView(@NotNull ObjectNode objects) {
    return new ClassesView(context, snapshot, objects, packages) {
      @Override
      protected boolean isSelectionExpanded() {
        return packages;
      }
    };
  }

  @Override
  @NotNull
  public String getDescription() {
    return packages ? "Classes and packages of objects selected in the upper table" : "Classes of objects selected in the upper table";
  }
}
