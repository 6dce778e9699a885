/*
 * Toggles every TimelineView in the window through ViewToggleAction; byClass matches with
 * isInstance, so subclasses of TimelineView are toggled too.
 */
package com.alvero.actions;

import com.alvero.ak.ad.graph.TimelineView;
import com.alvero.component.SessionComponent;

import org.jetbrains.annotations.NotNull;

/**
 * Shows or hides the timelines of the charts.
 */
public final class ShowTimelineAction extends ViewToggleAction {
    public ShowTimelineAction(@NotNull SessionComponent session) {
        super("Timeline{i}", "Show the timelines of the charts", byClass(TimelineView.class));
    }
}
