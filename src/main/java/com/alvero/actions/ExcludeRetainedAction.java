/*
 * Builds a new memory view tab of the objects the selection retains, minus the selection. The set
 * starts as the size calculator's copySet of the selected objects, the selection is subtracted
 * from it, and the remainder, with its computed size, is shown in a MemoryProfilingPanel on the
 * context's tabbed pane.
 */
package com.alvero.actions;

import com.alvero.ak.actions.ToolbarAction;
import com.alvero.ak.context.DataAccessors;
import com.alvero.ak.context.DataContext;
import com.alvero.ak.context.DataKeys;
import com.alvero.component.SessionComponent;
import com.alvero.heap.stats.HeapSnapshot;
import com.alvero.heap.stats.ObjectNode;
import com.alvero.ui.FocusStateStack;
import com.alvero.ui.MemoryProfilingPanel;
import com.alvero.ui.TabbedPane;
import com.alvero.util.MessageDialogs;

import org.jetbrains.annotations.NotNull;

/**
 * Opens a new tab with the objects retained by the selected objects, without the selected objects
 * themselves: what else goes away with them.
 */
public final class ExcludeRetainedAction extends ToolbarAction {
   @NotNull private final SessionComponent session;

   public ExcludeRetainedAction(@NotNull SessionComponent session) {
      this.session = session;
      setText2("Retained Objects Excluding Selected{x}");
      setDescription("View objects retained by the selected objects, without the selected objects, in a new tab");
   }

   @Override
   public void prepare(@NotNull DataContext context) {
      // Enabled whenever the context has data; a selection that retains nothing else is found out
      // only in perform.
      setEnabled(DataAccessors.hasData(context));
   }

   @Override
   public void perform(@NotNull DataContext context) {
      TabbedPane tabbedPane = context.requireValue(DataKeys.TabbedKey);
      HeapSnapshot heapSnapshot = DataAccessors.requireSnapshot(context);
      ObjectNode objects = DataAccessors.obtainObjects(context, heapSnapshot);
      ObjectNode retained = heapSnapshot.getSizeCalculator().copySet(objects);
      retained.subtract(objects);
      // An empty remainder shows an info message and returns before the focus state is saved or a
      // tab is added.
      if (retained.isEmpty()) {
         MessageDialogs.showInfo("The selected objects retain no other objects");
         return;
      }
      FocusStateStack.saveStateOf(context);
      // The size shown is taken from the remainder, so it leaves out the selected objects
      // themselves.
      tabbedPane.addTab(
         "Retained excluding selected",
         new MemoryProfilingPanel(
            session,
            heapSnapshot.getDatabase(),
            retained,
            heapSnapshot.getSizeCalculator().sizeOf(retained),
            "Objects retained by the selected objects, excluding them"
         )
      );
   }
}
