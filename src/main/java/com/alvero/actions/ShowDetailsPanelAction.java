package com.alvero.actions;

import com.alvero.ak.ad.graph.DetailPanel;
import com.alvero.component.SessionComponent;

import org.jetbrains.annotations.NotNull;

/**
 * Shows or hides the details panels of the charts.
 */
public final class ShowDetailsPanelAction extends ViewToggleAction {
    public ShowDetailsPanelAction(@NotNull SessionComponent session) {
        super("Details Panel{D}", "Show the details of the selected chart point", byClass(DetailPanel.class));
    }
}
