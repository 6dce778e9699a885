/*
 * Adds a selection-driven context action to a call tree table. When a profile is present and the
 * selected row holds call data, it supplies an IncomingRef whose collect step turns that row's
 * call path into a set of objects. Subclasses supply pathFor, which fills the root-first method
 * path and returns the starting frame set. collect then marks the matching paths, widens the marks
 * to reachable objects and groups them by class into the target node, all on a scratch cursor that
 * is released afterwards.
 */
package com.alvero.calltree;

import com.alvero.ui.IncomingRef;
import com.alvero.ak.context.ContextUtil;
import com.alvero.ak.context.DataKeys;
import com.alvero.ak.table.TreeTable;
import com.alvero.heap.stats.ObjectNode;
import com.alvero.snapshot2.GraphUtils;
import com.alvero.snapshot2.MethodInfo;
import com.alvero.snapshot2.ObjectKey;
import com.alvero.snapshot2.SnapshotDatabase;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

abstract class ContextMenuTreeBase extends CallNodeAccessor {
  @Nullable private final ObjectNode profile;

  public ContextMenuTreeBase(@NotNull TreeTable<?> link, @Nullable ObjectNode profile) {
    super(link);
    this.profile = profile;
  }

  @Override
  protected void installHandlers() {
    super.installHandlers();

    // Passed as a method reference, so the selection is read when the reference is invoked, not
    // when the handlers are installed.
    ContextUtil.putValue(view, DataKeys.SelectionKey, this::getContextMenu);
  }

  @Nullable
  public IncomingRef getContextMenu() {
    // No entry is offered without a profile, without a selection, or when the selected row's user
    // object is not call data.
    if (profile == null) {
      return null;
    }

    TreeNode node = getSelectedRow();
    if (node == null) {
      return null;
    }

    if (!(node.userObject instanceof CallNodeData)) {
      return null;
    }

    // Only the method is captured for the title and description; collect re-reads the full path
    // from the captured node each time it runs.
    final MethodInfo method = ((CallNodeData) node.userObject).method;
    return new IncomingRef() {
      @Override
      public String getTitle() {
        return GraphUtils.describeAllocation(method, false);
      }

      @Override
      public String getDescription() {
        return GraphUtils.describeAllocation(method, true);
      }

      @Override
      public void collect(@NotNull ObjectNode n) {
        SnapshotDatabase db = profile.getMemPart().getDatabase();
        // The scratch cursor is released in finally, so an exception in any marking step does not
        // leave it held.
        ObjectKey mark = db.getCursor();

        try {
          ArrayList<MethodInfo> path = new ArrayList<>();
          ObjectKey filteredObjects = pathFor(node, path);

          // The order matters: markPaths narrows the marks to frames on the exact path,
          // markReachableFrom widens them to what those frames reach, and only then are instances
          // grouped by class into n.
          TreeBuilder.markPaths(filteredObjects, db, path.toArray(MethodInfo.EMPTY), mark);
          GraphUtils.markReachableFrom(db, mark);
          GraphUtils.markInstancesOfClass(profile, mark, null, n);
        } finally {
          db.releaseCursor(mark);
        }
      }
    };
  }

  protected abstract ObjectKey pathFor(@NotNull TreeNode n, @NotNull ArrayList<MethodInfo> path);
}
