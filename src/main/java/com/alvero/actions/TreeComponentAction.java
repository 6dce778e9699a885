package com.alvero.actions;

import com.alvero.ak.actions.ToolbarAction;
import com.alvero.ak.context.DataContext;
import com.alvero.ak.table.TreeTable;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;

/**
 * Action with caller-supplied text that expands every node of the TreeTable in the context.
 */
final class TreeComponentAction extends ToolbarAction {
    TreeComponentAction(@NotNull String text) {
        setText2(text);
    }

    @Override
    public void perform(@NotNull DataContext dataContext) {
        // prepare enables the action only for a TreeTable with an expandable root.
        ((TreeTable) dataContext.getComponent()).expandAll();
    }

    @Override
    public void prepare(@NotNull DataContext dataContext) {
        JComponent component = dataContext.getComponent();
        setEnabled((component instanceof TreeTable) && ((TreeTable) component).hasExpandableRoot());
    }
}
