/*
 * Opens a class lookup dialog over the current heap snapshot and shows the objects of the chosen
 * class, optionally with its subclasses, in a new memory profiling tab. Text found in the data
 * context is normalized as a class name and prefilled in the dialog. The dialog callback builds
 * the object set, invalidates it, saves focus state and adds the tab. The tab title uses the
 * simple class name, while the panel heading uses the full signature.
 */
package com.alvero.actions;

import com.alvero.component.SessionComponent;
import com.alvero.heap.stats.ClassInfo;
import com.alvero.heap.stats.ClassNames;
import com.alvero.heap.stats.DominatorMarks;
import com.alvero.heap.stats.HeapSnapshot;
import com.alvero.heap.stats.ObjectNode;
import com.alvero.ui.FocusStateStack;
import com.alvero.ui.MemoryProfilingPanel;
import com.alvero.ui.SettingsModel;
import com.alvero.ui.TabbedPane;
import com.alvero.ak.actions.ToolbarAction;
import com.alvero.classlookup.ClassLookupDialog;
import com.alvero.ak.context.DataAccessors;
import com.alvero.ak.context.DataContext;
import com.alvero.ak.context.DataKeys;

import org.jetbrains.annotations.NotNull;

public final class OpenClassesAction extends ToolbarAction {
    @NotNull
    private final SessionComponent context;

    public OpenClassesAction(@NotNull SessionComponent context) {
        this.context = context;
    }

    @Override
    public void perform(@NotNull DataContext ac) {
        // The dialog takes its settings from the session's frame settings model.
        SettingsModel settings = context.getSettingsController().getFrame();
        TabbedPane tabbedPane = ac.requireValue(DataKeys.TabbedKey);
        HeapSnapshot hs = DataAccessors.requireSnapshot(ac);
        String prefilledText = DataAccessors.findText(ac);

        // Only text that is present gets normalized; with none, the dialog opens without a
        // prefill.
        if (prefilledText != null) {
            prefilledText = ClassNames.normalize(prefilledText);
        }

        ClassLookupDialog.showClassLookup(
                hs,
                settings,
                prefilledText,
                "Open Classes (java.lang.Class)",
                "Include subclasses{I}", false, true,
                (panel, result) -> {
                    // The subclasses check box is read from the dialog panel at callback time, so
                    // the choice matches the panel's state at that moment.
                    boolean subclasses = ((ClassLookupDialog.ClassLookupPanel) panel).includeSubclasses.isSelected();
                    int classID = result.classId;
                    ClassInfo info = hs.getClassInfo(classID);
                    String className = info.getSignature();

                    ObjectNode objects;

                    // With subclasses, the set comes from DominatorMarks.collectDominatedBy for
                    // the class id. Without them, a marker is acquired from the snapshot and only
                    // that class id is marked.
                    if (subclasses) {
                        objects = DominatorMarks.collectDominatedBy(hs, classID);
                    } else {
                        objects = hs.acquireMarker();
                        objects.mark(classID);
                    }

                    // invalidate() runs on both paths before the set is handed to the panel.
                    objects.invalidate();

                    String simpleName = info.getClassName();
                    FocusStateStack.saveStateOf(ac);
                    // For a class with simple name Foo and subclasses included, the tab is titled
                    // "Class Foo and subclasses" while the panel heading uses the full signature.
                    // The panel opens with the reference explorer selected.
                    tabbedPane.addTab(
                            subclasses ? "Class " + simpleName + " and subclasses" : "Class " + simpleName,
                            new MemoryProfilingPanel(
                                    context, hs.getDatabase(), objects,
                                    (subclasses ? "Class " + className + " and subclasses" : "Class " + className),
                                    MemoryProfilingPanel.InitialSelection.SELECT_REF_EXPLORER));
                },
                context.getIcons(), context.getSettingsRegistry());
    }

    @Override
    public void prepare(@NotNull DataContext context) {
        // Enabled only while the context holds a heap snapshot, which perform requires.
        setEnabled(DataAccessors.findSnapshot(context) != null);
    }
}
