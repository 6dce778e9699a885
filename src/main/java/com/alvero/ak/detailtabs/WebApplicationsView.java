/*
 * Builds the detail tab that lists the web applications of the selected objects. The tab exists
 * only if the snapshot reports web applications. Its component is made fresh from whatever objects
 * the given context holds at that moment.
 */
package com.alvero.ak.detailtabs;

import com.alvero.ak.context.DataAccessors;
import com.alvero.ak.context.DataContext;
import com.alvero.ak.diff.view.WebAppsView;
import com.alvero.component.SessionComponent;
import com.alvero.heap.stats.HeapSnapshot;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Tab listing the web applications of the objects selected in the upper table; there is none for
 * a snapshot without web applications.
 */
public final class WebApplicationsView extends SelectedObjectsTab {
  private WebApplicationsView(@NotNull SessionComponent context, @NotNull HeapSnapshot snapshot) {
    super("Web Applications", context, snapshot);
  }

  /**
   * Returns null for a snapshot without web applications, so callers must be ready to have no tab
   * at all.
   */
  @Nullable
  public static WebApplicationsView create(@NotNull SessionComponent context, @NotNull HeapSnapshot snapshot) {
    return snapshot.hasWebApps() ? new WebApplicationsView(context, snapshot) : null;
  }

  @Override
  @NotNull
  public JComponent createComponent(@NotNull DataContext ctx) {
    // Resolves the context's selection against the stored snapshot on each call, so the view
    // always reflects the current selection.
    return new WebAppsView(context, snapshot, DataAccessors.obtainObjects(ctx, snapshot));
  }

  @Override
  @NotNull
  public String getDescription() {
    return "Web applications of objects selected in the upper table";
  }
}
