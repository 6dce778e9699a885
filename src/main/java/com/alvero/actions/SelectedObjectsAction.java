/*
 * Toolbar action that opens the selected heap objects in a new memory tab. prepare enables it when
 * the context has data. perform opens a tab for a single object when the selected index is
 * nonzero, and otherwise passes the context's IncomingRef to openObjectsTab. That method is public
 * and static, so it can be called with an IncomingRef, tab pane and snapshot without an action
 * instance; it collects the referenced objects and either reports none or adds a tab.
 */
package com.alvero.actions;

import com.alvero.ak.actions.ToolbarAction;
import com.alvero.ui.TabbedPane;
import com.alvero.ak.context.DataContext;
import com.alvero.ak.context.DataKeys;
import com.alvero.ak.context.DataAccessors;
import com.alvero.ui.IncomingRef;
import com.alvero.ui.FocusStateStack;
import com.alvero.ui.MemoryProfilingPanel;
import com.alvero.util.MessageDialogs;
import com.alvero.util.StringUtils;
import com.alvero.heap.stats.HeapSnapshot;
import com.alvero.heap.stats.ObjectNode;

import org.jetbrains.annotations.NotNull;

public final class SelectedObjectsAction extends ToolbarAction {
   public SelectedObjectsAction() {
      this.setText2("Selected Objects{l}");
      this.setDescription("View selected objects in a new tab");
      this.setAcceleratorText("F4");
   }

   @Override
   public void prepare(@NotNull DataContext context) {
      this.setEnabled(DataAccessors.hasData(context));
   }

   @Override
   public void perform(@NotNull DataContext context) {
      TabbedPane tabbedPane = context.requireValue(DataKeys.TabbedKey);
      int index = DataAccessors.getIndex(context);
      HeapSnapshot heapSnapshot = DataAccessors.requireSnapshot(context);
      // Nonzero index: the single object is marked in a fresh marker set, and its display name is
      // used in both the tab title and the panel description.
      if (index != 0) {
         String s = heapSnapshot.getDisplayName(index);
         ObjectNode objects = heapSnapshot.acquireMarker();
         objects.mark(index);
         FocusStateStack.saveStateOf(context);
         tabbedPane.addTab(
                 "Object " + s, new MemoryProfilingPanel(tabbedPane.session, heapSnapshot.getDatabase(), objects, "Object (" + s + ")"));
      } else {
         openObjectsTab(context.requireValue(DataKeys.SelectionKey), tabbedPane, heapSnapshot);
      }

   }

   public static void openObjectsTab(@NotNull IncomingRef incomingRef, @NotNull TabbedPane tabbedPane, @NotNull HeapSnapshot heapSnapshot) {
      ObjectNode objects = heapSnapshot.acquireMarker();
      incomingRef.collect(objects);
      if (objects.isEmpty()) {
         MessageDialogs.showInfo("No objects to open");
      } else {
         // No data context is at hand here, so focus is saved from the focused component rather
         // than through saveStateOf(context).
         FocusStateStack.saveFocusedComponentState();
         // Only the tab title is limited, via StringUtils.truncate with 128; the panel gets the
         // full description.
         tabbedPane.addTab(StringUtils.truncate(incomingRef.getTitle(), 128),
            new MemoryProfilingPanel(
               tabbedPane.session,
               heapSnapshot.getDatabase(),
               objects,
               incomingRef.getDescription()
            )
         );
      }
   }
}
