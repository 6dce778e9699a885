/*
 * Keeps a check-style toolbar action in step with the collapse flag of a FilterManager: prepare
 * copies the flag into the check mark, and perform flips it and asks the SaveScheduler to save
 * everything, so the toggled choice is stored.
 */
package com.alvero.actions;

import com.alvero.component.SaveScheduler;
import com.alvero.ui.FilterManager;
import com.alvero.ak.actions.ToolbarAction;
import com.alvero.ak.context.DataContext;

import org.jetbrains.annotations.NotNull;

public final class ApplyFiltersAction extends ToolbarAction {
    @NotNull private final FilterManager filterHolder;
    @NotNull private final SaveScheduler filterStore;

    public ApplyFiltersAction(@NotNull FilterManager filterHolder, @NotNull SaveScheduler filterStore) {
        super(ActionType.CHECK);
        this.filterHolder = filterHolder;
        this.filterStore = filterStore;

        setText2("Apply Filters{A}");
        setDescription("Whether successive calls of filtered methods should be hidden");
    }

    public void prepare(@NotNull DataContext context) {
        setChecked(filterHolder.collapse);
    }

    public void perform(@NotNull DataContext context) {
        // The new flag is the inverse of the check mark that prepare copies from the collapse
        // field, and the save call runs only after the flag has changed.
        filterHolder.setCollapse(!isChecked());
        filterStore.saveAll();
    }
}
