package com.alvero.actions;

import com.alvero.component.SessionComponent;

import org.jetbrains.annotations.NotNull;

/**
 * Shows or hides the legends of the event timelines.
 */
public final class ShowLegendAction extends ViewToggleAction {
    public ShowLegendAction(@NotNull SessionComponent session) {
        super("Legend{L}", "Show the legends of the timelines", byClassName("com.alvero.ak.alarms.TimelinePanel$LegendPanel"));
    }
}
