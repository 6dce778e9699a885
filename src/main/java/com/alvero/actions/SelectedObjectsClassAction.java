/*
 * Toolbar action that opens the classes of the selected objects in a new memory tab that starts on
 * the reference explorer. perform builds a marker set of class ids from three sources tried in
 * order: the class of a single selected object, the classes of an IncomingRef's objects, and
 * finally a class found by name in an enclosing ClassesView. prepare enables the action when
 * either the context has data or that ClassesView lookup finds a class, which matches the last
 * fallback.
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
import com.alvero.ui.SwingUtils;
import com.alvero.ak.diff.view.ClassesView;
import com.alvero.util.Checks;
import com.alvero.util.MessageDialogs;
import com.alvero.heap.stats.HeapSnapshot;
import com.alvero.heap.stats.ObjectNode;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;

public final class SelectedObjectsClassAction extends ToolbarAction {
   @NotNull private final SessionComponent session;

   public SelectedObjectsClassAction(@NotNull SessionComponent session) {
      this.session = session;
      setText2("Selected Objects Class{l}");
      setDescription("View classes of the selected objects in a new tab");
   }

   @Override
   public void prepare(@NotNull DataContext context) {
      setEnabled(DataAccessors.hasData(context) || findSelectedClassId(context) != 0);
   }

   @Override
   public void perform(@NotNull DataContext context) {
      TabbedPane tabbedPane = context.requireValue(DataKeys.TabbedKey);
      HeapSnapshot heapSnapshot = DataAccessors.requireSnapshot(context);
      ObjectNode objects;
      int classId = DataAccessors.getIndex(context);
      if (classId != 0) {
         // The selected index is an object; getClassId maps it to a class id, and that class id is
         // what gets marked.
         classId = heapSnapshot.getClassId(classId);
         objects = heapSnapshot.acquireMarker();
         objects.mark(classId);
      } else {
         IncomingRef incomingRef = context.getValue(DataKeys.SelectionKey);
         if (incomingRef != null) {
            ObjectNode selected = heapSnapshot.acquireMarker();
            incomingRef.collect(selected);
            // classesOf converts the collected object set into the set of their classes.
            objects = heapSnapshot.classesOf(selected);
         } else objects = heapSnapshot.acquireMarker();
         // If the selection yielded no classes, fall back to the class named by the selected text
         // in a surrounding ClassesView.
         if (objects.isEmpty()) {
            classId = findSelectedClassId(context);
            if (classId != 0) objects.mark(classId);
         }
      }
      // Example: with no IncomingRef in the context and no enclosing ClassesView, the marker stays
      // empty and only the message is shown.
      if (objects.isEmpty()) {
         MessageDialogs.showInfo("No classes to open");
      } else {
         FocusStateStack.saveStateOf(context);
         tabbedPane.addTab("Classes", new MemoryProfilingPanel(
               session, heapSnapshot.getDatabase(), objects, "Classes", MemoryProfilingPanel.InitialSelection.SELECT_REF_EXPLORER
            ));
      }
   }

   // looks up the class object selected in an enclosing classes view; 0 if none
   private static int findSelectedClassId(@NotNull DataContext context) {
      int classId = 0;
      // The search climbs the Swing ancestors of the context's component; outside a ClassesView
      // the result stays 0.
      JComponent component = context.getComponent();
      ClassesView classesView = SwingUtils.findAncestor(ClassesView.class, component);
      if (classesView != null) {
         String className = DataAccessors.findText(context);
         if (className != null) {
            HeapSnapshot heapSnapshot = DataAccessors.findSnapshot(context);
            // Without classInfo there is no class loader to match against, so the id stays 0.
            if (classesView.classInfo != null) {
               int classLoaderId = classesView.classInfo.getClassLoaderId();
               if (heapSnapshot == null) {
                  Checks.assertionFailed();
               }
               // Takes the first class object whose class loader and name both match; later matches
               // are ignored.
               for (int i : heapSnapshot.getClassIds()) {
                  if (heapSnapshot.getClassLoaderId(i) == classLoaderId && className.equals(heapSnapshot.getClassInfo(i).getClassName())) {
                     classId = i;
                     break;
                  }
               }
            }
         }
      }
      return classId;
   }
}
