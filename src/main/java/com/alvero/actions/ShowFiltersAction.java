/*
 * Opens the filters dialog over the session's filter state.
 */
package com.alvero.actions;

import com.alvero.ak.actions.ToolbarAction;
import com.alvero.ak.context.DataContext;
import com.alvero.component.SessionComponent;
import com.alvero.ui.FiltersDialog;

import org.jetbrains.annotations.NotNull;

/**
 * Opens the dialog of the filters that hide library classes and methods in the views.
 */
public final class ShowFiltersAction extends ToolbarAction {
    @NotNull
    private final SessionComponent session;

    public ShowFiltersAction(@NotNull SessionComponent session) {
        this.session = session;
        setText2("Filters...{F}");
        setDescription("Choose the classes and methods to filter out of the views");
    }

    @Override
    public void perform(@NotNull DataContext context) {
        // Each run builds a new dialog from the session's filter manager, save scheduler and
        // settings registry, fetched at that moment rather than when the action was built.
        new FiltersDialog(session.getFilterManager(), session.getSaveScheduler(), session.getSettingsRegistry()).showDialog("Filters");
    }
}
