/*
 * Action with a caller-supplied label that collapses all nodes of the context's TreeTable. prepare
 * enables it only when the context component is a TreeTable whose hasExpandableRoot returns true,
 * and perform relies on that for its unchecked cast.
 */
package com.alvero.actions;

import com.alvero.ak.actions.ToolbarAction;
import com.alvero.ak.context.DataContext;
import com.alvero.ak.table.TreeTable;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;

final class ComponentCommandAction extends ToolbarAction {
    ComponentCommandAction(@NotNull String text) {
        setText2(text);
    }

    @Override
    public void perform(@NotNull DataContext dataContext) {
        JComponent component = dataContext.getComponent();
        TreeTable treeTable = (TreeTable) component;
        treeTable.collapseAll();
    }

    @Override
    public void prepare(@NotNull DataContext dataContext) {
        JComponent component = dataContext.getComponent();
        setEnabled((component instanceof TreeTable) && ((TreeTable) component).hasExpandableRoot());
    }
}
