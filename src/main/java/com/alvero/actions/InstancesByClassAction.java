/*
 * Toolbar action that asks for a class in a lookup dialog and opens a new tab showing that class's
 * instances. perform collects the tabbed pane, the snapshot and any selected text from the data
 * context, and passes a handler lambda to ClassLookupDialog.showClassLookup. When a class is
 * chosen, the handler selects the matching objects. It then either reports that there are none or
 * saves focus and adds a MemoryProfilingPanel tab.
 */
package com.alvero.actions;

import com.alvero.ui.Icons;
import com.alvero.ui.MemoryProfilingPanel;
import com.alvero.ui.MemoryProfilingPanel.InitialSelection;
import com.alvero.ui.SettingsModel;
import com.alvero.ui.TabbedPane;
import com.alvero.ui.FocusStateStack;
import com.alvero.ak.actions.ToolbarAction;
import com.alvero.ak.context.DataAccessors;
import com.alvero.ak.context.DataContext;
import com.alvero.ak.context.DataKeys;
import com.alvero.classlookup.ClassLookupDialog;
import com.alvero.classlookup.ClassLookupDialog.ClassLookupPanel;
import com.alvero.classlookup.EntrySource;
import com.alvero.component.SessionComponent;
import com.alvero.settings.SettingsRegistry;
import com.alvero.query.ObjectSelectors;
import com.alvero.heap.stats.ClassInfo;
import com.alvero.heap.stats.ClassNames;
import com.alvero.heap.stats.DominatorMarks;
import com.alvero.heap.stats.HeapSnapshot;
import com.alvero.heap.stats.ObjectNode;
import com.alvero.util.MessageDialogs;
import com.alvero.util.Logger2.Log;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;

public final class InstancesByClassAction extends ToolbarAction {
  @NotNull
  private final SessionComponent context;

  public InstancesByClassAction(@NotNull SessionComponent sessionComponent) {
    this.context = sessionComponent;
    setText2("Instances by Class...{I}");
    setDescription("View in a new tab instances of class specified by its name");
    setAcceleratorText("control N");
  }

  @Override
  public void perform(@NotNull DataContext dataContext) {
    SettingsModel stateStore = context.getSettingsController().getFrame();
    TabbedPane tabbedPane = dataContext.requireValue(DataKeys.TabbedKey);
    HeapSnapshot snapshot = DataAccessors.requireSnapshot(dataContext);
    // Selected text, when present, is normalized and offered as the initial class name. A null
    // result is passed on as no initial name.
    String className = DataAccessors.findText(dataContext);
    if (className != null) {
      className = ClassNames.normalize(className);
    }
    JComponent component = dataContext.getComponent();

    EntrySource<ClassLookupDialog.ClassEntry> handler = (it, classSelection) -> {
      // The handler reads the subclass checkbox from the dialog panel, so the cast assumes that
      // the panel is a ClassLookupPanel.
      boolean includeSubclasses = ((ClassLookupPanel) it).includeSubclasses.isSelected();
      int classIndex = classSelection.classId;
      ClassInfo selectedClass = snapshot.getClassInfo(classIndex);
      String signature = selectedClass.getSignature();
      ObjectNode objects;
      // When the snapshot has an external index and the class's dominated set has exactly one
      // entry, instances are selected by signature. Otherwise they are selected by class index,
      // including subclasses when the checkbox is set.
      if (snapshot.externalIndex != null && DominatorMarks.collectDominatedBy(snapshot, classIndex).getCount() == 1) {
        objects = ObjectSelectors.selectNodesByName(snapshot.getObjectsSet(), signature);
      } else {
        objects = DominatorMarks.selectMatching(snapshot.getObjectsSet(), includeSubclasses, classIndex);
      }
      // An empty selection stops here with an info message and a log line, so no empty tab is
      // opened.
      if (objects.isEmpty()) {
        Log.info("The class has no instances: " + signature);
        MessageDialogs.showInfo("The class has no instances");
        return;
      }
      String className2 = selectedClass.getClassName();
      // Saves the invoking component's focus state before the new tab is added.
      FocusStateStack.saveState(component);
      // The tab title uses the short class name and the panel description uses the full signature.
      // Both gain " and subclasses" when the checkbox was set.
      tabbedPane.addTab(
              includeSubclasses ? "Instances of " + className2 + " and subclasses" : "Instances of " + className2,
              new MemoryProfilingPanel(context, snapshot.getDatabase(), objects, includeSubclasses ? "Instances of " + signature + " and subclasses" : "Instances of " + signature, InitialSelection.SELECT_REF_EXPLORER));
    };
    Icons icons = context.getIcons();
    SettingsRegistry stateStore2 = context.getSettingsRegistry();
    ClassLookupDialog.showClassLookup(snapshot, stateStore, className, "Instances by Class", "Include instances of subclasses{I}", false, false, handler, icons, stateStore2);
  }

  @Override
  public void prepare(@NotNull DataContext dataContext) {
    // Enabled whenever the context holds a snapshot.
    setEnabled(DataAccessors.findSnapshot(dataContext) != null);
  }
}
