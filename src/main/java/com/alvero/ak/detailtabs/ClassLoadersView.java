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
public final class ClassLoadersView extends Tab {
  @NotNull private final SessionComponent context;
  @NotNull private final HeapSnapshot snapshot;

  private ClassLoadersView(@NotNull SessionComponent context, @NotNull HeapSnapshot snapshot) {
    super("Class Loaders");
    this.context = context;
    this.snapshot = snapshot;
  }

  @Nullable
  public static ClassLoadersView create(@NotNull SessionComponent context, @NotNull HeapSnapshot snapshot) {
    return new ClassLoadersView(context, snapshot);
  }

  @Override
  public boolean isApplicable(@NotNull DataContext ctx) {
    return DataAccessors.hasData(ctx);
  }

  @Override
  @NotNull
  public JComponent createComponent(@NotNull DataContext ctx) {
    return new ClassLoaderView(context, snapshot, DataAccessors.obtainObjects(ctx, snapshot));
  }

  @Override
  @NotNull
  public String getEmptyMessage() {
    return "No objects are selected in the upper table";
  }

  @Override
  @NotNull
  public String getDescription() {
    return "Class loaders of objects selected in the upper table";
  }
}
