/*
 * Shows the class loaders of the selection: createComponent reads the selected objects from the
 * context on each call and passes them with the session and snapshot to ClassLoaderView. Instances
 * are made only through create, which calls the private constructor.
 */
package com.alvero.ak.detailtabs;

import com.alvero.ak.context.DataAccessors;
import com.alvero.ak.context.DataContext;
import com.alvero.ak.diff.view.ClassLoaderView;
import com.alvero.component.SessionComponent;
import com.alvero.heap.stats.HeapSnapshot;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Tab listing the class loaders of the objects selected in the upper table.
 */
public final class ClassLoadersView extends SelectedObjectsTab {
  /**
   * Private, so create is the only way to build the tab.
   */
  private ClassLoadersView(@NotNull SessionComponent context, @NotNull HeapSnapshot snapshot) {
    super("Class Loaders", context, snapshot);
  }

  @Nullable
  public static ClassLoadersView create(@NotNull SessionComponent context, @NotNull HeapSnapshot snapshot) {
    return new ClassLoadersView(context, snapshot);
  }

  @Override
  @NotNull
  public JComponent createComponent(@NotNull DataContext ctx) {
    // The selection is read again from the context on every call, so the view always matches the
    // current upper table.
    return new ClassLoaderView(context, snapshot, DataAccessors.obtainObjects(ctx, snapshot));
  }

  @Override
  @NotNull
  public String getDescription() {
    return "Class loaders of objects selected in the upper table";
  }
}
