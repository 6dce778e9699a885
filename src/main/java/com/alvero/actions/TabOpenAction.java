/*
 * Base for toolbar actions that open a view in a tab of the current tab pane. perform looks for an
 * open tab with the same title. If it finds one, it either switches to it when reuseExisting is
 * set, or asks whether to go to it, open another tab or cancel; otherwise it opens a new tab.
 * openTab builds the component through createComponent, passing the selection and the index
 * selected in a button panel of the current tab. Tabs opened for a selection get " (What-If)"
 * added to the title.
 */
package com.alvero.actions;

import com.alvero.component.SessionComponent;
import com.alvero.snapshot2.Selection;
import com.alvero.snapshot2.SnapshotDatabase;
import com.alvero.ui.ButtonPanel;
import com.alvero.ui.SwingUtils;
import com.alvero.ui.TabbedPane;
import com.alvero.ak.actions.ToolbarAction;
import com.alvero.ak.alarms.EventsView;
import com.alvero.ak.context.DataContext;
import com.alvero.ak.context.DataKeys;
import com.alvero.util.MathUtil;
import com.alvero.util.MessageDialogs;

import java.awt.Component;
import java.awt.EventQueue;

import javax.swing.Icon;
import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class TabOpenAction<ComponentType extends JComponent> extends ToolbarAction {
    @NotNull
    protected final SessionComponent context;
    /**
     * When true, an existing tab with the same title is selected without asking.
     */
    private final boolean reuseExisting;

    protected TabOpenAction(@NotNull SessionComponent context, boolean reuseExisting) {
        this.context = context;
        this.reuseExisting = reuseExisting;
        // getIcon is abstract and runs here in the base constructor, before any subclass field
        // initializers, so implementations must not depend on those fields.
        setIcon(getIcon());
    }

    @NotNull
    protected abstract String getTitle();

    @NotNull
    protected abstract ComponentType createComponent(@NotNull SnapshotDatabase db, @Nullable Selection selection, int eventSelectionIndex);

    @Nullable
    public abstract Icon getIcon();

    /**
     * Returns the highest index whose title equals getTitle(), or -1. Scanning from the last tab
     * makes the newest match win; e.g. titles A, B, A give 2 for A, or 0 when tab 2 is an
     * EventsView with a snapshot available.
     */
    protected final int findTabIndex(TabbedPane contents) {
        String title = getTitle();

        for (int i = contents.getTabCount() - 1; i >= 0; i -= 1) {
            String tabTitle = contents.getTitleAt(i);

            if (title.equals(tabTitle)) {
                Component comp = contents.getComponentAt(i);

                // event views that show a snapshot are not reused
                if (comp instanceof EventsView && ((EventsView) comp).isSnapshotAvailable()) {
                    continue;
                }

                return i;
            }
        }

        return -1;
    }

    @Override
    public final void perform(@NotNull DataContext context) {
        TabbedPane contents = context.requireValue(DataKeys.TabbedKey);
        int existingIndex = findTabIndex(contents);

        if (existingIndex != -1) {
            final int userChoice;
            // Choice 0 goes to the existing tab and 1 opens a new one, matching the button order
            // below; reuse skips the dialog and acts as 0.
            if (reuseExisting) {
                userChoice = 0;
            } else {
                userChoice = MessageDialogs.showOption(
                        "''" + getTitle() + "'' view is already open.\n" + "Would you like to:",
                        "Northwind YouMonitor 2021.6-b257",
                        new String[]{"Go to Existing{G}", "Open New{O}", "Cancel{C}"},
                        0);
            }

            if (userChoice == 0) {
                contents.setSelectedIndex(existingIndex);
                // Focus is requested later on the event queue, after the tab switch has been
                // processed.
                EventQueue.invokeLater(() -> SwingUtils.grabDefaultFocus(contents));

            } else if (userChoice == 1) {
                openTab(contents);

            } else {
                // Any other choice, such as Cancel, leaves the tabs unchanged.
                MathUtil.doNothing();
            }

        } else {
            openTab(contents);
        }
    }

    public final void openTab(@NotNull TabbedPane contents) {
        openTab(contents, null);
    }

    public final void openTab(@NotNull TabbedPane contents, @Nullable Selection selection) {
        SnapshotDatabase selectedDB = contents.getDatabase();

        // Stays -1 unless a selection is given and the current tab contains a ButtonPanel.
        int selectedEventIndex = -1;

        if (selection != null) {
            JComponent comp = (JComponent) contents.getSelectedComponent();

            if (comp != null) {
                ButtonPanel panel = SwingUtils.findComponent(ButtonPanel.class, comp);

                if (panel != null) {
                    selectedEventIndex = panel.getSelectionIndex();
                }
            }
        }

        ComponentType newComponent = createComponent(selectedDB, selection, selectedEventIndex);
        String title = getTitle();

        // Because the title gains " (What-If)" and findTabIndex compares against the plain title,
        // a what-if tab is never matched for reuse.
        if (selection != null) {
            title += " (What-If)";
        }

        contents.addTab(title, getIcon(), newComponent);
        SwingUtils.grabDefaultFocus(contents);
    }
}
