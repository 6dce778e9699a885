/*
 * Toolbar action that opens the objects retained by the current selection in a new memory tab.
 * prepare enables it when the context has data. perform takes one of two paths: with a nonzero
 * selected index it marks that single object, and otherwise it collects the objects of the
 * selected IncomingRef. In both, the size calculator's copySet produces the set shown in the tab,
 * focus state is saved, and a MemoryProfilingPanel tab is added. removeRepeatedPrefix keeps nested
 * retained views from stacking title prefixes.
 */
package com.alvero.actions;

import com.alvero.component.SessionComponent;
import com.alvero.ak.actions.ToolbarAction;
import com.alvero.ui.TabbedPane;
import com.alvero.ak.context.DataContext;
import com.alvero.ak.context.DataKeys;
import com.alvero.ak.context.DataAccessors;
import com.alvero.ui.IncomingRef;
import com.alvero.ui.FocusStateStack;
import com.alvero.ui.MemoryProfilingPanel;
import com.alvero.util.MessageDialogs;
import com.alvero.heap.stats.HeapSnapshot;
import com.alvero.heap.stats.ObjectNode;

import org.jetbrains.annotations.NotNull;

public final class RetainedObjectsAction extends ToolbarAction {
   @NotNull private final SessionComponent session;

   public RetainedObjectsAction(@NotNull SessionComponent session) {
      this.session = session;

      setText2("Retained Objects{t}");
      setDescription("View objects retained by the selected objects in a new tab");
      setAcceleratorText("shift F4");
   }

   @Override
   public void prepare(@NotNull DataContext context) {
      setEnabled(DataAccessors.hasData(context));
   }

   @Override
   public void perform(@NotNull DataContext context) {
      TabbedPane tabbedPane = context.requireValue(DataKeys.TabbedKey);
      int index = DataAccessors.getIndex(context);
      HeapSnapshot heapSnapshot = DataAccessors.requireSnapshot(context);
      // A nonzero index means a single object is selected; 0 sends the action down the IncomingRef
      // path.
      if (index != 0) {
         String s = heapSnapshot.getDisplayName(index);
         ObjectNode objects = heapSnapshot.acquireMarker();
         objects.mark(index);
         // The set returned by copySet from the one-object marker is what the tab shows as
         // retained objects.
         ObjectNode retained = heapSnapshot.getSizeCalculator().copySet(objects);
         FocusStateStack.saveStateOf(context);
         tabbedPane.addTab(
            "Retained by " + s,
            new MemoryProfilingPanel(
               session,
               heapSnapshot.getDatabase(),
               retained,
               // use the stored retained size when available, otherwise sum up the retained set
               HeapSnapshot.DOMINATORS_ENABLED
                  ? heapSnapshot.getRetainedSizeRaw(index)
                  : heapSnapshot.getSizeCalculator().sizeOf(retained),
               "Retained by object " + s
            )
         );
      } else {
         ObjectNode objects = heapSnapshot.acquireMarker();
         IncomingRef incomingRef = context.requireValue(DataKeys.SelectionKey);
         incomingRef.collect(objects);
         // Unlike the single-object path, this one can end up with nothing marked, so it reports
         // that instead of adding a tab.
         if (objects.isEmpty()) {
            MessageDialogs.showInfo("No objects to open");
         } else {
            ObjectNode retained = heapSnapshot.getSizeCalculator().copySet(objects);
            // Here the size is always summed from the retained set, since the selection is a
            // collected set rather than one object with a stored retained size.
            long n = heapSnapshot.getSizeCalculator().sizeOf(retained);
            FocusStateStack.saveStateOf(context);
            tabbedPane.addTab(
               removeRepeatedPrefix("Retained by " + incomingRef.getTitle()),
               new MemoryProfilingPanel(
                  session,
                  heapSnapshot.getDatabase(),
                  retained,
                  n,
                  removeRepeatedPrefix("Retained by " + incomingRef.getDescription())
               )
            );
         }
      }
   }

   // collapses "Retained by Retained by ..." into a single "Retained by ..."
   private static String removeRepeatedPrefix(String text) {
      // Example: "Retained by Retained by Retained by X" loses one prefix per loop pass and
      // becomes "Retained by X" after two passes; text with a single prefix or none is returned
      // unchanged.
      String prefix = "Retained by ";
      String doubledPrefix = prefix + prefix;

      while(text.startsWith(doubledPrefix)) {
         text = text.substring(prefix.length());
      }

      return text;
   }
}
