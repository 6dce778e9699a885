package com.alvero.actions;

import com.alvero.ak.table.SortableTableHeader;
import com.alvero.component.SessionComponent;

import org.jetbrains.annotations.NotNull;

/**
 * Shows or hides the column headers of the tables.
 */
public final class ShowColumnsAction extends ViewToggleAction {
    public ShowColumnsAction(@NotNull SessionComponent session) {
        super("Column Headers{C}", "Show the column headers of tables", byClass(SortableTableHeader.class));
    }
}
