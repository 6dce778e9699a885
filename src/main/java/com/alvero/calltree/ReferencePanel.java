/*
 * Swing panel that shows a sortable tree table of allocation nodes built from a snapshot database.
 * It also exposes the table's current selection to context actions. The constructor builds an
 * AllocationList, wraps the table in a scroll pane and attaches the given action group as its
 * popup menu. It then registers three suppliers that read the selected node each time they are
 * asked: its class, its method, and a call location made from the method and line. refresh clears
 * the table model. The ComponentSource methods return the panel and its table.
 */
package com.alvero.calltree;

import com.alvero.ak.actions.ActionGroup;
import com.alvero.ak.context.ContextUtil;
import com.alvero.ak.context.DataKeys;
import com.alvero.ak.detailtabs.ComponentSource;
import com.alvero.ak.table.TreeScrollPane;
import com.alvero.ak.table.TreeTable;
import com.alvero.ak.table.TreeTableBuilder;
import com.alvero.component.SessionComponent;
import com.alvero.export.ReportName;
import com.alvero.obfuscator.ClassRef;
import com.alvero.snapshot2.MethodInfo;
import com.alvero.snapshot2.SnapshotDatabase;
import com.alvero.ui.Anchor;
import com.alvero.ui.Fill;
import com.alvero.ui.GridConstraints;
import com.alvero.ui.PopupMenus;
import com.alvero.util.EventThreadGuard;

import java.awt.GridBagLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ReferencePanel extends JPanel implements ComponentSource<AllocationList.AllocationNode> {
    @NotNull
    private final TreeTable<AllocationList.AllocationNode> model;

    public ReferencePanel(@NotNull SessionComponent comp, @NotNull SnapshotDatabase db, @NotNull String settingsKey,
                          @NotNull ReportName reportName, @NotNull ActionGroup actionGroup, @NotNull String name) {

        super(new GridBagLayout());
        // The thread check runs before AllocationList is created from the database, so it covers
        // all the construction work below.
        EventThreadGuard.checkOffEventThread();
        AllocationList allocations = new AllocationList(db, comp.getIcons());
        // The settings registry and key are passed to the builder, so table settings are stored
        // under settingsKey; reportName sets the sort mode.
        this.model = new TreeTableBuilder<AllocationList.AllocationNode>()
                .withProvider(allocations)
                .withName(name)
                .withSortMode(reportName)
                .withSettings(comp.getSettingsRegistry(), settingsKey)
                .build();
        this.add(new TreeScrollPane(this.model), new GridConstraints(0, 1, 3, 1, 1.0, 1.0, Anchor.CENTER, Fill.BOTH));
        PopupMenus.setActionGroup(this.model, actionGroup);
        // Method references are stored rather than values, so every lookup reflects the selection
        // at that moment, not the selection when the panel was built.
        ContextUtil.putValue(this.model, DataKeys.SourceKey, this::getSourceContent);
        ContextUtil.putValue(this.model, DataKeys.ValueKey, this::getCodeLocation);
        ContextUtil.putValue(this.model, DataKeys.ScopeKey, this::getCallLocation);
    }

    private @Nullable ClassRef getSourceContent() {
        AllocationList.AllocationNode node = this.model.getSelectedObject();
        return node != null ? node.getClassInfo() : null;
    }

    private @Nullable MethodInfo getCodeLocation() {
        AllocationList.AllocationNode node = this.model.getSelectedObject();
        return node != null ? node.getMethod() : null;
    }

    /**
     * Returns null when nothing is selected or the selected node has no method; otherwise the
     * node's line is combined with its method.
     */
    private @Nullable CallNodeData getCallLocation() {
        AllocationList.AllocationNode node = this.model.getSelectedObject();
        if (node != null) {
            MethodInfo method = node.getMethod();
            if (method != null) {
                return CallNodeData.of(method, node.getLine());
            }
        }
        return null;
    }

    public void refresh() {
        this.model.clearModel();
    }

    @Override
    public @NotNull JComponent getComponent() {
        // The panel itself is the component, so callers receive the same object that holds the
        // table.
        ReferencePanel component = this;
        if (component == null) {
            throw new IllegalStateException("Method must not return null");
        }
        return component;
    }

    @Override
    public @NotNull TreeTable<AllocationList.AllocationNode> getTreeTable() {
        TreeTable<AllocationList.AllocationNode> table = this.model;
        if (table == null) {
            throw new IllegalStateException("Method must not return null");
        }
        return table;
    }
}
