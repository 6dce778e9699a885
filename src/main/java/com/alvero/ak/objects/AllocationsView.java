/*
 * Exposes the selected row of an allocation call tree table through the view's data context, as an
 * IncomingRef that can collect matching objects, together with the fixed object set.
 * getAllocationSource maps the row to one of three cases. An AllocationMarker row gives the
 * objects without an allocator timestamp. A ProfiledThread row gives a whole-thread
 * AllocationSite. Any other row with a call frame gives a site for that frame and the row's
 * thread. AllocationSite.collect marks graph nodes from the allocator index in a borrowed cursor,
 * then lets GraphUtils fill the result from the object set, those marks and the thread.
 */
package com.alvero.ak.objects;

import com.alvero.snapshot2.BitMarkerIterator;
import com.alvero.snapshot2.CallFrame;
import com.alvero.snapshot2.GraphTraversal;
import com.alvero.snapshot2.GraphUtils;
import com.alvero.snapshot2.ObjectKey;
import com.alvero.snapshot2.MethodInfo;
import com.alvero.snapshot2.ProfiledThread;
import com.alvero.snapshot2.SnapshotDatabase;
import com.alvero.heap.stats.HeapSnapshot;
import com.alvero.heap.stats.ObjectNode;
import com.alvero.ui.IncomingRef;
import com.alvero.calltree.CallNodeAccessor;
import com.alvero.calltree.TreeNode;
import com.alvero.ak.context.ContextUtil;
import com.alvero.ak.context.DataKeys;
import com.alvero.ak.table.TreeTable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class AllocationsView extends CallNodeAccessor {
  private final @NotNull SnapshotDatabase myDb;
  private final @NotNull ObjectNode objectSet;

  public AllocationsView(@NotNull TreeTable<?> view, @NotNull SnapshotDatabase db, @NotNull ObjectNode objectSet) {
    super(view);
    myDb = db;
    this.objectSet = objectSet;
  }

  @Override
  protected void installHandlers() {
    super.installHandlers();
    // Registered as method references, so the source and object set are computed when the context
    // is queried and reflect the selection at that moment.
    ContextUtil.putValue(view, DataKeys.SelectionKey, this::getAllocationSource);
    ContextUtil.putValue(view, DataKeys.ObjectKey, this::getObjectSet);
  }

  /**
   * allocatorIndex 0 means no specific frame. With a thread it stands for that thread's
   * allocations; with a null thread it stands for all objects with recorded allocations.
   */
  private final class AllocationSite implements IncomingRef {
    private final int allocatorIndex;
    private final @Nullable ProfiledThread thread;

    public AllocationSite(int allocatorIndex, @Nullable ProfiledThread thread) {
      this.allocatorIndex = allocatorIndex;
      this.thread = thread;
    }

    @Override
    public String getTitle() {
      if (this.allocatorIndex == 0) {
        if (this.thread == null) {
          return "Objects with recorded allocations";
        }
        return "Allocated in thread '" + this.thread.getName() + "'";
      }

      // For a real frame, own methods get a file-and-line location, and other methods are
      // described by GraphUtils (false for the title, true for the longer description).
      final MethodInfo method = myDb.getMethodChecked(this.allocatorIndex);
      if (method.isOwn) {
        return "Allocated in " + describeLocation();
      }
      return GraphUtils.describeAllocation(method, false);
    }

    @Override
    public String getDescription() {
      if (this.allocatorIndex == 0) {
        if (this.thread == null) {
          return "All objects with recorded allocation information";
        }
        return "Objects allocated in thread '" + this.thread.getName() + "'";
      }

      final MethodInfo method = myDb.getMethodChecked(this.allocatorIndex);
      if (method.isOwn) {
        return "Objects allocated in " + describeLocation();
      }
      return GraphUtils.describeAllocation(method, true);
    }

    /**
     * Falls back to "particular line". Otherwise it uses the extra info of the frame's parent
     * method, adding " (native)" for native methods, or ":line" when the line count is positive,
     * for example "Foo.java:42".
     */
    private @NotNull String describeLocation() {
      String location = "particular line";
      final int methodIndex = myDb.getFrameParent(this.allocatorIndex);
      final MethodInfo method = myDb.getMethodOrNull(methodIndex);
      if (method != null) {
        final String sourceFile = method.getExtraInfo();
        if (sourceFile != null) {
          if (method.isNativeIn(myDb)) {
            location = sourceFile + " (native)";
          }
          else {
            final int line = myDb.getCodePointLineCount(this.allocatorIndex);
            if (line > 0) {
              location = sourceFile + ':' + line;
            }
          }
        }
      }
      return location;
    }

    @Override
    public void collect(final @NotNull ObjectNode result) {
      // The cursor is borrowed from the database and released in finally, so it is returned even
      // if the traversal or the marking throws.
      final ObjectKey visited = myDb.getCursor();
      try {
        final GraphTraversal traversal = new GraphTraversal(myDb) {
          @Override
          public boolean isMatch(int nodeIndex) {
            // Accepts every node it sees but never marks node 0.
            if (nodeIndex != 0) {
              visited.mark(nodeIndex);
            }
            return true;
          }
        };
        traversal.markReachable(this.allocatorIndex);
        GraphUtils.markInstancesOfClass(objectSet, visited, this.thread, result);
      }
      finally {
        myDb.releaseCursor(visited);
      }
    }
  }

  @Nullable
  public IncomingRef getAllocationSource() {
    final TreeNode node = getSelectedRow();
    if (node == null) {
      return null;
    }

    // Objects in the set that lack an allocator timestamp in the heap snapshot are marked into the
    // result.
    if (node.userObject instanceof AllocationMarker) {
      return new IncomingRef() {
        @Override
        public String getTitle() {
          return "Objects without recorded allocations";
        }

        @Override
        public String getDescription() {
          return "All objects without recorded allocation information";
        }

        @Override
        public void collect(final @NotNull ObjectNode result) {
          final HeapSnapshot heap = myDb.getMemoryPartOrFail();
          final BitMarkerIterator iter = objectSet.iterator();
          while (iter.advance()) {
            final int value = iter.getMyValue();
            if (!heap.hasAllocatorTimestamp(value)) {
              result.mark(value);
            }
          }
        }
      };
    }

    if (node.userObject instanceof ProfiledThread) {
      return new AllocationSite(0, (ProfiledThread)node.userObject);
    }

    // Rows that are neither the marker nor a thread need a call frame under the selection; without
    // one there is no source and null is returned.
    final CallFrame frame = getObjectHandle();
    if (frame != null) {
      return new AllocationSite(frame.getIndex(), node.thread);
    }
    return null;
  }

  public @NotNull ObjectNode getObjectSet() {
    return objectSet;
  }
}
