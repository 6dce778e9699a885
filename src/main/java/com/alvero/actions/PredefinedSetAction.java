/*
 * Toolbar action that lets the user pick a predefined object set and opens its objects in a new
 * memory tab. prepare enables it whenever a heap snapshot is in the context. perform shows a
 * SetChooserDialog backed by the settings registry and set registry, evaluates the chosen Filter
 * against the snapshot inside a ProgressTask, and then either reports an empty set or saves focus
 * state and adds a MemoryProfilingPanel tab titled after the filter.
 */
package com.alvero.actions;

import com.alvero.ak.actions.ToolbarAction;
import com.alvero.ui.ObjectSetRegistry;
import com.alvero.ui.TabbedPane;
import com.alvero.ui.SetChooserDialog;
import com.alvero.ui.ProgressTask;
import com.alvero.ui.MemoryProfilingPanel;
import com.alvero.ak.context.DataContext;
import com.alvero.ak.context.DataKeys;
import com.alvero.ak.context.DataAccessors;
import com.alvero.ui.FocusStateStack;
import com.alvero.util.Checks;
import com.alvero.util.Holder;
import com.alvero.util.MessageDialogs;
import com.alvero.settings.SettingsRegistry;
import com.alvero.i.b.query.Filter;
import com.alvero.heap.stats.HeapSnapshot;
import com.alvero.heap.stats.ObjectNode;

import org.jetbrains.annotations.NotNull;

public final class PredefinedSetAction extends ToolbarAction {
   @NotNull private final ObjectSetRegistry setProvider;
   @NotNull private final SettingsRegistry setRepository;

   public PredefinedSetAction(@NotNull ObjectSetRegistry setProvider, @NotNull SettingsRegistry repository) {
      this.setProvider = setProvider;
      this.setRepository = repository;
      setText2("Predefined Set...{P}");
      setDescription("View objects that belong to one of predefined sets");
   }

   @Override
   public void prepare(@NotNull DataContext context) {
      setEnabled(DataAccessors.findSnapshot(context) != null);
   }

   @Override
   public void perform(@NotNull DataContext context) {
      TabbedPane tabbedPane = context.requireValue(DataKeys.TabbedKey);
      HeapSnapshot heapSnapshot = DataAccessors.requireSnapshot(context);
      SetChooserDialog dialog = new SetChooserDialog(null, setRepository, setProvider);
      if (dialog.showDialog("Choose Set").isConfirmed()) {
         Filter filter = dialog.getSelectedFilter();
         if (filter == null) {
            // A confirmed dialog is expected to carry a selected filter, so null is treated as a
            // broken invariant.
            Checks.assertionFailed();
         }
         // A lambda cannot assign a local variable, so the Holder carries the evaluated ObjectNode
         // out of the progress task to the code below.
         Holder<ObjectNode> holder = new Holder<>();
         new ProgressTask("Looking for Objects...", 0, progressMonitor -> holder.set(  filter.evaluate(heapSnapshot)  ));
         ObjectNode objects =  holder.get();
         if (objects.isEmpty()) MessageDialogs.showInfo("The set contains no objects");
          else {
            String s = "Set: " + filter.getName();
            MemoryProfilingPanel panel = new MemoryProfilingPanel(tabbedPane.session, heapSnapshot.getDatabase(), objects, s);
            // Focus state is taken from the context before addTab, while the context still refers
            // to the view the action was started from.
            FocusStateStack.saveStateOf(context);
            tabbedPane.addTab(s, panel);
         }
      }
   }
}
